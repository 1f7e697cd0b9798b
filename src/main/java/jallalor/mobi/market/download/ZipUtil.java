package jallalor.mobi.market.download;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a downloaded zip. DownloadThread hands it the task's unzipDir, which its only
 * caller (SkinSettingFragment, a widget skin) fills with the folder the skin belongs in: the
 * entries are written there, and that folder is the new path.
 */
public class ZipUtil {

    /** Unpacks zipPath into target (a folder; a relative target is taken beside the zip). */
    public static String unzip(String zipPath, String target) throws IOException {
        File zip = new File(zipPath);
        File dir = new File(target);
        if (!dir.isAbsolute()) {
            dir = new File(zip.getParentFile(), target);
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String root = dir.getCanonicalPath() + File.separator;
        InputStream in = new java.io.FileInputStream(zip);
        ZipInputStream zin = new ZipInputStream(in);
        try {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // An entry may not leave the target folder.
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("bad entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                try {
                    int n;
                    while ((n = zin.read(buf)) != -1) {
                        os.write(buf, 0, n);
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            zin.close();
        }
        return dir.getAbsolutePath();
    }
}
