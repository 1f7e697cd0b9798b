/*
 * Writes decrypted plaintext copies of two legacy data files kept in the backup directory.
 * migrateLegacyFiles reads each file through readDecryptedFile and saves the result under a
 * _doSecrypt name via writeFile.
 */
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
		// Stays null when the file has no lines or cannot be opened. Read errors are printed and
		// the lines gathered so far are returned; only close failures propagate.
		String content = null;
		FileReader fileReader = null;
		BufferedReader reader = null;
		try {
			 fileReader = new FileReader(file);
			 reader = new BufferedReader(fileReader);
			String line;
			while ((line = reader.readLine()) != null) {
				if (content == null) {
					content = "";
				}
				// Each line is decrypted on its own with mode 1 and rejoined with CRLF.
				content += EcalendarLib.getInstance().doTheSecrypt(line, 1) + "\r\n";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				reader.close();
			}
			if (fileReader != null) {
				fileReader.close();
			}
		}
		return content;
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

	/**
	 * FileWriter without append truncates any existing file, and closing in finally flushes the
	 * buffer. Errors, including a null content, are printed, not thrown.
	 */
	public static void writeFile(String path, String content, Context mContext) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileWriter fileWriter = new FileWriter(file);
			BufferedWriter writer = new BufferedWriter(fileWriter);
			try {
				writer.write(content);
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
