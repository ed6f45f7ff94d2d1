/*
 * Holds the five text values of one product line (it, code, desc, location, num) for a waybill's
 * custom area. The class has no setters, so the nested Builder is the only way to fill it. When a
 * product is added to a CloudCustomData and turned into JSON by CloudPrintContent, Gson names each
 * key after these fields.
 */
package com.sytenix.api.cainiao.link.print.custom;

/**
 * A product line printed on a Cainiao waybill's custom area.
 */
public class CloudPrintProduct {
    private String it;
    private String code;
    private String desc;
    private String location;
    private String num;

    public String getIt() {
        return it;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getLocation() {
        return location;
    }

    public String getNum() {
        return num;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The builder fills this one instance in place, so build() returns the same object every
         * time, and later builder calls still change an object already built.
         */
        private final CloudPrintProduct item = new CloudPrintProduct();

        public Builder it(String it) {
            item.it = it;
            return this;
        }

        public Builder code(String code) {
            item.code = code;
            return this;
        }

        public Builder desc(String desc) {
            item.desc = desc;
            return this;
        }

        public Builder location(String location) {
            item.location = location;
            return this;
        }

        public Builder num(String num) {
            item.num = num;
            return this;
        }

        public CloudPrintProduct build() {
            return item;
        }
    }
}
