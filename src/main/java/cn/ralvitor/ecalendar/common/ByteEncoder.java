package cn.ralvitor.ecalendar.common;

import android.util.Base64;

/**
 * Encodes the auth_token sent with community and credit requests: the bytes of a small JSON
 * object ({acctk, up, device}) as Base64 text without line breaks.
 */
public class ByteEncoder {
	public static String encode(byte[] data) {
		if (data == null) {
			return "";
		}
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
