// Stand-in for the framework's JSON helper (cn.cerc.db.tool.JsonTool), on gson; Datetime values are
// written as their text.
package cn.cerc.db.tool;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cn.cerc.db.core.DataSet;

public class JsonTool {
    private static final Gson gson = DataSet.gsonBuilder().create();

    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    /** For generic types: fromJson(json, ArrayList.class, String.class) reads an ArrayList<String>. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, Class<?> rawType, Class<?>... typeArguments) {
        return (T) gson.fromJson(json, TypeToken.getParameterized(rawType, typeArguments).getType());
    }
}
