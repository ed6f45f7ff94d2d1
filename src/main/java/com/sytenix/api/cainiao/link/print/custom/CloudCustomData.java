package com.sytenix.api.cainiao.link.print.custom;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a Cainiao waybill's custom area: the lines printed there and a message.
 */
public class CloudCustomData<T> {
    /**
     * Gson writes fields by name: items, message, remark and cus_remark are the keys of the data,
     * so renaming a field changes the JSON.
     */
    private final List<T> items = new ArrayList<>();
    private String message = "";

    public List<T> getItems() {
        return items;
    }

    public CloudCustomData<T> add(T item) {
        items.add(item);
        return this;
    }

    /**
     * Without getters, these two reach the output only through Gson's field serialization.
     */
    private String remark = "";
    private String cus_remark = "";

    /** The delivery remark. */
    public CloudCustomData<T> setRemark(String remark) {
        // Null becomes "", so the key is always written; Gson leaves null fields out.
        this.remark = remark == null ? "" : remark;
        return this;
    }

    /** The buyer's message. */
    public CloudCustomData<T> setCus_remark(String cusRemark) {
        this.cus_remark = cusRemark == null ? "" : cusRemark;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public CloudCustomData<T> setMessage(String message) {
        this.message = message == null ? "" : message;
        return this;
    }
}
