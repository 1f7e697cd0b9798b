/*
 * Deserializes JSON with a new Gson for each call, in a raw-typed and a generic-typed form.
 */
package cn.ralvitor.ecalendar.common.util;

import com.google.gson.Gson;

public class GsonUtils {

    public static Object fromJson(String jsonData, Class type) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(jsonData, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception from Gson is printed and mapped to null, so callers cannot tell bad input
        // from a JSON null.
        return null;
    }

    public static <T> T fromJsonGeneric(String jsonData, Class<T> classT) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(jsonData, classT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
