package com.sytenix.api.cainiao.link.print;

import com.google.gson.JsonObject;

/**
 * The print content of a Cainiao waybill for the browser print client.
 */
public class CainiaoLogisticsPrint {

    /**
     * customData is added as a string, so JSON passed in is embedded escaped, not as a nested
     * object.
     */
    public static String buildText(String taskId, String printName, String fastMail, String standard, String custom) {
        JsonObject json = new JsonObject();
        json.addProperty("taskID", taskId);
        json.addProperty("printer", printName);
        json.addProperty("waybillCode", fastMail);
        json.addProperty("templateURL", standard);
        json.addProperty("customData", custom);
        return json.toString();
    }
}
