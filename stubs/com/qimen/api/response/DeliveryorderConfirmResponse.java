// Stand-in for the Taobao Qimen SDK's answer of a delivery confirmation
// (com.qimen.api.response.DeliveryorderConfirmResponse): whether it succeeded and the message.
package com.qimen.api.response;

public class DeliveryorderConfirmResponse {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
