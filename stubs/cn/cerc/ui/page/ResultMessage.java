// Stand-in for the framework's ResultMessage (cn.cerc.ui.page.ResultMessage): the answer of a page call
// made by script, printed as JSON {"result":..,"message":..[,"url":..][,"data":..]}.
package cn.cerc.ui.page;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class ResultMessage {
    private boolean result;
    private String message = "";
    private Object data;

    public boolean getResult() {
        return result;
    }

    private String url;

    public String getUrl() {
        return url;
    }

    public ResultMessage setUrl(String url) {
        this.url = url;
        return this;
    }

    public ResultMessage setResult(boolean result) {
        this.result = result;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ResultMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public Object getData() {
        return data;
    }

    public ResultMessage setData(Object data) {
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        json.addProperty("message", message);
        if (url != null)
            json.addProperty("url", url);
        if (data != null)
            json.add("data", gson.toJsonTree(data));
        return json.toString();
    }
}
