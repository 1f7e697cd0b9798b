package cn.ralvitor.ecalendar.common;

import android.content.Context;

import cn.ralvitor.ecalendar.common.libs.EcalendarLib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class LegacyFileUtil {
	
	/**
	 * 读取加密文件并返回解密内容
	 * @throws Exception 关闭文件失败时抛出
	 */
	public static String readDecryptedFile(File file, Context mContext) throws Exception{
		String everything = null;
		FileReader prefReader = null;
		BufferedReader prefBufferReader = null;
		try {
			 prefReader = new FileReader(file);
			 prefBufferReader = new BufferedReader(prefReader);
			String line;
			while ((line = prefBufferReader.readLine()) != null) {
				if (everything == null) {
					everything = "";
				}
				everything += EcalendarLib.getInstance().doTheSecrypt(line, 1) + "\r\n";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (prefBufferReader != null) {
				prefBufferReader.close();
			}
			if (prefReader != null) {
				prefReader.close();
			}
		}
		return everything;
	}

	public static void migrateLegacyFiles(Context mContext) {
		String oldDateDecString = null;
		String oldGroupDataDecString = null;
		// 把老的数据文件解密后另存一份
		try {
			oldDateDecString = readDecryptedFile(new File(AppConstants.backupDir + "wnl_olddate.txt"), mContext);
			oldGroupDataDecString = readDecryptedFile(new File(AppConstants.backupDir + "wnl_oldgroupdata.txt"), mContext);
			writeFile(AppConstants.backupDir + "wnl_olddate_doSecrypt.txt", oldDateDecString, mContext);
			writeFile(AppConstants.backupDir + "wnl_oldgroupdata_doSecrypt.txt", oldGroupDataDecString, mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeFile(String path, String content, Context mContext) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileWriter fwt = new FileWriter(file);
			BufferedWriter wt = new BufferedWriter(fwt);
			try {
				wt.write(content);
			} finally {
				wt.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
