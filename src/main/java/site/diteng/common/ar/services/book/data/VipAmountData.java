/*
 * Holds one member-card movement, with the customer and currency it belongs to, the amount spent
 * and the amount refunded; the setters return this so a value can be built in one chained
 * expression.
 */
package site.diteng.common.ar.services.book.data;

import cn.cerc.db.core.FastDate;

/** A member's spending and refunds. */
public class VipAmountData {
    /**
     * The card, customer and currency default to empty strings, the date to null and both amounts
     * to 0.
     */
    private String cardNo = "";
    private String cusCode = "";
    private String currency = "";
    private FastDate date;
    private double addAmount;
    /**
     * Kept apart from addAmount; this class does not net the two.
     */
    private double backAmount;

    public String getCardNo() {
        return cardNo;
    }

    public VipAmountData setCardNo(String cardNo) {
        this.cardNo = cardNo;
        return this;
    }

    public String getCusCode() {
        return cusCode;
    }

    public VipAmountData setCusCode(String cusCode) {
        this.cusCode = cusCode;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public VipAmountData setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public FastDate getDate() {
        return date;
    }

    public VipAmountData setDate(FastDate date) {
        this.date = date;
        return this;
    }

    public double getAddAmount() {
        return addAmount;
    }

    public VipAmountData setAddAmount(double addAmount) {
        this.addAmount = addAmount;
        return this;
    }

    public double getBackAmount() {
        return backAmount;
    }

    public VipAmountData setBackAmount(double backAmount) {
        this.backAmount = backAmount;
        return this;
    }
}
