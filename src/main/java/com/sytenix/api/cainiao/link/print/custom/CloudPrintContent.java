package com.sytenix.api.cainiao.link.print.custom;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * The custom-area content of a Cainiao cloud print: the template url and its data as JSON.
 */
public class CloudPrintContent {

    public static String buildData(String templateUrl, CloudCustomData<?> data) {
        JsonObject json = new JsonObject();
        json.addProperty("templateURL", templateUrl);
        // A default Gson leaves out null fields, so an unset product field is absent from data.
        json.add("data", new Gson().toJsonTree(data));
        return json.toString();
    }
}
