// Stand-in for the Taobao Qimen SDK's answer of a receiver query
// (com.qimen.api.response.ReceiverinfoQueryResponse): the decrypted receiver.
package com.qimen.api.response;

public class ReceiverinfoQueryResponse {

    public static class ReceiverInfo {
        private String name;
        private String mobile;
        private String province;
        private String detailAddress;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public String getDetailAddress() {
            return detailAddress;
        }

        public void setDetailAddress(String detailAddress) {
            this.detailAddress = detailAddress;
        }
    }
}
