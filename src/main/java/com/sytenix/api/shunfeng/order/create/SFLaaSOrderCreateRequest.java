/*
 * Models the contact part of an SF Express order. ContactInfo carries the company, person, phone
 * and address of one side, with the address split into province, city, county and street.
 * SFLaaSLogisticsPrint.callCloudPrint takes one ContactInfo for the sender and one for the
 * recipient.
 */
package com.sytenix.api.shunfeng.order.create;

/**
 * The order create request of SF Express (顺丰) LaaS: the parts the pages fill.
 */
public class SFLaaSOrderCreateRequest {

    /** A sender or recipient. */
    public static class ContactInfo {
        /**
         * Every field starts null, and the plain setters store whatever they are given with no
         * null-to-empty step, so readers must cope with null parts of a contact.
         */
        private String company;
        private String contact;
        private String tel;
        /**
         * The address runs from the largest level to the smallest: province, city, county, then
         * the street address in address.
         */
        private String province;
        private String city;
        private String county;
        private String address;

        public String getCompany() {
            return company;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public String getContact() {
            return contact;
        }

        public void setContact(String contact) {
            this.contact = contact;
        }

        public String getTel() {
            return tel;
        }

        public void setTel(String tel) {
            this.tel = tel;
        }

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getCounty() {
            return county;
        }

        public void setCounty(String county) {
            this.county = county;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }
}
