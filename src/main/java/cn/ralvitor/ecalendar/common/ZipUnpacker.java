/*
 * Extracts a zip stream into a directory and unpacks a bundled database archive into rootDir. Each
 * entry's canonical path is checked against the target directory and skipped when it falls
 * outside; directory entries are created and file entries are copied in 1 KB chunks. The static
 * isIdle flag is false while unzip runs.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUnpacker {
	public static boolean isIdle  =true;
    public static void unzip(InputStream inputStream,String unzipDir) throws Exception {
    	// Set back to true only after the loop finishes; when unzip throws, the caller must reset
    	// it.
    	isIdle  =false;
        ZipEntry zipEntry = null;
        int count = -1;
        String zipEntryName = "";
        String outPathString = "";
        FileOutputStream fileOut = null;
        BufferedOutputStream out = null;
        File file = null;
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        byte[] buffer = new byte[1024];
        
        File targetDir =new File(unzipDir);
        targetDir.mkdirs();//创建文件夹
        //读出压缩包中的每一个文件
        while((zipEntry = zipInputStream.getNextEntry()) != null){
            zipEntryName = zipEntry.getName();
            if(zipEntry.isDirectory()){
                // 在解压的地方创建一个与压缩包中一样的文件夹
               file = new File(unzipDir, zipEntry.getName());// 创建该文件夹
                // Skipped entries are closed so getNextEntry moves on to the next one.
                if (!isInsideDir(targetDir, file)) {
                    zipInputStream.closeEntry();
                    continue;
                }
                if (!file.exists() && !file.mkdirs()) {
                    throw new IOException("Cannot create directory " + file.getPath());
                }
                zipInputStream.closeEntry();
            }
            if(!zipEntry.isDirectory()) {
                file = new File(zipEntryName);
                // The output path is unzipDir and the entry path joined as plain strings, with no
                // separator added.
                File outFile = new File(unzipDir + file.getPath());
                if (!isInsideDir(targetDir, outFile)) {
                    zipInputStream.closeEntry();
                    continue;
                }
                // FileOutputStream does not create folders, so the parent must already exist, as
                // targetDir or from an earlier directory entry; otherwise this throws.
                fileOut = new FileOutputStream(outFile);//将数据放在该文件夹
                out     = new BufferedOutputStream(fileOut);
                try {
                    while((count = zipInputStream.read(buffer)) != -1){
                        out.write(buffer, 0, count);
                    }
                    out.flush();
                } catch (Exception e) {
                    // On a write error the whole zip stream is closed before rethrowing, so no
                    // later entries are read.
                    try {
                        zipInputStream.close();
                    } catch (IOException ignored) {
                    }
                    throw e;
                } finally {
                    // Closing out flushes into fileOut; the nested finally still closes fileOut if
                    // that fails.
                    try {
                        out.close();
                    } finally {
                        fileOut.close();
                    }
                }
                zipInputStream.closeEntry();//完整解压完成 开始解析下一层的文件
            }
        }
        isIdle  =true;

    }

    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator keeps a sibling such as /data/app2 from passing for base
        // /data/app, and canonical paths resolve .. segments first, so an entry named ../x fails.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }
    public static boolean hasEcalendarDb(){
    	boolean ret = false;
    	// Only existence is checked, not size or contents.
    	File file = new File(AppConstants.rootDir+"etouch_ecalendar.db");
    	if(file.exists()){
    		ret = true;
    	}
    	return ret;
    }


    public static boolean hasHuangliDb(){
    	boolean ret = false;
    	File file = new File(AppConstants.rootDir+"huangdaxianqian.db");
    	if(file.exists()){
    		ret = true;
    	}
    	return ret;
    }

    /**
     * Unpacks the bundled archive assets/databases.zip (etouch_ecalendar.db and
     * huangdaxianqian.db) into rootDir when either database is missing there. A failure leaves
     * isIdle true again, so readers simply find no database.
     */
    public static synchronized void unpackDatabases(Context context) {
    	// Returns without reading when both files exist; if only one is missing, the whole archive
    	// is extracted again, rewriting every file it holds.
    	if (hasEcalendarDb() && hasHuangliDb())
    		return;
    	InputStream in = null;
    	try {
    		in = context.getAssets().open("databases.zip");
    		unzip(in, AppConstants.rootDir);
    	} catch (Exception e) {
    		isIdle = true;
    		// Both files are removed on failure, since the presence checks above test existence
    		// only and a partly written file would count as present.
    		new File(AppConstants.rootDir+"etouch_ecalendar.db").delete();
    		new File(AppConstants.rootDir+"huangdaxianqian.db").delete();
    		e.printStackTrace();
    	} finally {
    		if (in != null) {
    			try {
    				in.close();
    			} catch (IOException e) {
    			}
    		}
    	}
    }
 
}
