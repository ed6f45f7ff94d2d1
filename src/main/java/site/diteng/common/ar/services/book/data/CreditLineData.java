/*
 * Carries one credit movement of a customer, with its time, to CreditLineBook, which adds the
 * amount to that customer's total; the setters return this for chaining.
 */
package site.diteng.common.ar.services.book.data;

import cn.cerc.db.core.Datetime;

/** Credit a customer uses (unpaid sales). */
public class CreditLineData {
    /**
     * Defaults to an empty string rather than null; the date stays null until it is set.
     */
    private String cusCode = "";
    private Datetime date;
    private double amount;

    public String getCusCode() {
        return cusCode;
    }

    public CreditLineData setCusCode(String cusCode) {
        this.cusCode = cusCode;
        return this;
    }

    public Datetime getDate() {
        return date;
    }

    public CreditLineData setDate(Datetime date) {
        this.date = date;
        return this;
    }

    public double getAmount() {
        return amount;
    }

    public CreditLineData setAmount(double amount) {
        this.amount = amount;
        return this;
    }
}
