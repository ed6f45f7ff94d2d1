// Stand-in for the Taobao Qimen SDK's delivery confirmation request
// (com.qimen.api.request.DeliveryorderConfirmRequest): the order of the owner that was shipped, with the
// carrier and its waybill number.
package com.qimen.api.request;

import com.qimen.api.QimenRequest;
import com.qimen.api.response.DeliveryorderConfirmResponse;

public class DeliveryorderConfirmRequest implements QimenRequest<DeliveryorderConfirmResponse> {
    private String ownerCode;
    private String deliveryOrderCode;
    private String logisticsName;
    private String expressCode;

    @Override
    public String getApiMethodName() {
        return "taobao.qimen.deliveryorder.confirm";
    }

    public String getOwnerCode() {
        return ownerCode;
    }

    public void setOwnerCode(String ownerCode) {
        this.ownerCode = ownerCode;
    }

    public String getDeliveryOrderCode() {
        return deliveryOrderCode;
    }

    public void setDeliveryOrderCode(String deliveryOrderCode) {
        this.deliveryOrderCode = deliveryOrderCode;
    }

    public String getLogisticsName() {
        return logisticsName;
    }

    public void setLogisticsName(String logisticsName) {
        this.logisticsName = logisticsName;
    }

    public String getExpressCode() {
        return expressCode;
    }

    public void setExpressCode(String expressCode) {
        this.expressCode = expressCode;
    }
}
