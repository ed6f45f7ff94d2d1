/*
 * Carries the outcome of a Kdniao waybill request: a success flag set by the caller, a reason, a
 * print template and an Order holding the waybill number; printTemplate and logisticCode start
 * empty and have no setter here.
 */
package com.sytenix.ord.custom;

/**
 * The answer of the Kdniao electronic waybill service.
 */
public class KdElectronicReturn {
    private boolean success;
    private String reason = "";
    private String printTemplate = "";
    private final Order order = new Order();

    public boolean getSuccess() {
        return success;
    }

    public KdElectronicReturn setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    /**
     * Derived from the flag alone: true gives "100" and false gives "105", so the failed answer of
     * KdApiEOrderDemo.setData reports "105".
     */
    public String getResultCode() {
        return success ? "100" : "105";
    }

    public String getReason() {
        return reason;
    }

    public KdElectronicReturn setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public String getPrintTemplate() {
        return printTemplate;
    }

    public Order getOrder() {
        return order;
    }

    public static class Order {
        private String logisticCode = "";

        public String getLogisticCode() {
            return logisticCode;
        }
    }
}
