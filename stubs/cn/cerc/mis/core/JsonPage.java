// Stand-in for the framework's JSON page (cn.cerc.mis.core.JsonPage): writes either the object given to
// setData, or the items put (result, message, ...), as JSON.
package cn.cerc.mis.core;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

public class JsonPage implements IPage {
    private static final Gson gson = new GsonBuilder().serializeNulls().create();
    private final IForm form;
    private final Map<String, Object> items = new LinkedHashMap<>();
    private Object data;

    public JsonPage(IForm form) {
        this.form = form;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public JsonPage setData(Object data) {
        this.data = data;
        return this;
    }

    public JsonPage put(String key, Object value) {
        items.put(key, value);
        return this;
    }

    public JsonPage setResultMessage(boolean result, String message) {
        items.put("result", result);
        items.put("message", message);
        return this;
    }

    /** JSON of value; DataSet and DataRow (also inside maps and lists) as their own json(). */
    public static String toJson(Object value) {
        return gson.toJson(toElement(value));
    }

    private static JsonElement toElement(Object value) {
        if (value == null)
            return JsonNull.INSTANCE;
        if (value instanceof DataSet dataSet)
            return JsonParser.parseString(dataSet.json());
        if (value instanceof DataRow row)
            return JsonParser.parseString(row.json());
        if (value instanceof Map<?, ?> map) {
            JsonObject result = new JsonObject();
            map.forEach((key, item) -> result.add(String.valueOf(key), toElement(item)));
            return result;
        }
        if (value instanceof Iterable<?> list) {
            JsonArray result = new JsonArray();
            list.forEach(item -> result.add(toElement(item)));
            return result;
        }
        return gson.toJsonTree(value);
    }

    @Override
    public String execute() throws IOException {
        var response = form.getResponse();
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().print(toJson(data != null ? data : items));
        return null;
    }
}
