/*
 * Null-tolerant string checks in which null, the empty string and, for isEmptyOrNull, the literal
 * text null all count as empty.
 */
package cn.ralvitor.ecalendar.common.util;

public class StringUtils {

    public static boolean isEmpty(CharSequence str) {
        if (str == null || str.length() == 0)
            return true;
        else
            return false;
    }

    public static boolean isEqual(CharSequence a, CharSequence b) {
        if (a == b) return true;
        // null 与空串视为相等
        if ((a == null || isEmpty(a)) && isEmpty(b)) return true;
        int length;
        // A non-String CharSequence is compared char by char, so a StringBuilder holding "ab"
        // equals the String "ab".
        if (a != null && b != null && (length = a.length()) == b.length()) {
            if (a instanceof String && b instanceof String) {
                return a.equals(b);
            } else {
                for (int i = 0; i < length; i++) {
                    if (a.charAt(i) != b.charAt(i)) return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 判断字符串是否为Null或空
     *
     * @return boolean
     */
    public static boolean isEmptyOrNull(String src) {
        // The text null in any case, with surrounding whitespace, counts as empty, so " NULL "
        // gives true, but a blank string such as "  " does not.
        return (src == null || src.length() == 0 || src.trim().equalsIgnoreCase("null"));
    }

    /**
     * 判断两个字符串a、b，是否a包含b
     *
     * @param a a
     * @param b b
     * @return 包含返回true
     */
    public static boolean containsSubstring(String a, String b) {
        // As a result, searching for "null" or for an empty string always gives false.
        if (isEmptyOrNull(a) || isEmptyOrNull(b)) return false;
        return a.contains(b);
    }
}
