/*
 * Builds a URL query string from key/value pairs, with the values UTF-8 encoded and the keys left
 * as given.
 */
package cn.ralvitor.ecalendar.manager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;


public class UrlParamBuilder {
    private StringBuffer buffer;
    int count = 0;

    public UrlParamBuilder() {
        buffer = new StringBuffer();
    }

    public String build() {
        return buffer.toString();
    }

    public void addParam(String key, String value) {
        // The first pair gets no separator. Example: adding ("a", "b c") then ("d", "e") builds
        // "a=b+c&d=e".
        if (count != 0) {
            buffer.append("&");
        }
        try {
            buffer.append(key+"="+URLEncoder.encode(value, "utf-8"));
      
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        count++;
    }
}
