/*
 * Carries one document's receivable figures to ARAmountBook, which adds the added and given-back
 * amounts to the month's row and moves the end amount by their difference. The setters return
 * this, so a value can be built in a single chained expression.
 */
package site.diteng.common.ar.services.book.data;

import cn.cerc.db.core.FastDate;

/** An amount a customer owes (receivables). */
public class ARAmountData {
    /**
     * Defaults to an empty string rather than null, as the currency does.
     */
    private String cusCode = "";
    private FastDate date;
    private String currency = "";
    /**
     * ARAmountBook adds this to AddAmount_ and to the end amount of the month and of every later
     * month.
     */
    private double addAmount;
    /**
     * Added to TaxAmount_ only; the end amount does not include it.
     */
    private double taxAmount;

    public String getCusCode() {
        return cusCode;
    }

    public ARAmountData setCusCode(String cusCode) {
        this.cusCode = cusCode;
        return this;
    }

    public FastDate getDate() {
        return date;
    }

    public ARAmountData setDate(FastDate date) {
        this.date = date;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public ARAmountData setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public double getAddAmount() {
        return addAmount;
    }

    public ARAmountData setAddAmount(double addAmount) {
        this.addAmount = addAmount;
        return this;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public ARAmountData setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
        return this;
    }

    /**
     * ARAmountBook subtracts this from the end amount, so returns are carried here as positive
     * values.
     */
    private double backAmount;

    /** Amount given back (returns), kept apart from the added amount. */
    public double getBackAmount() {
        return backAmount;
    }

    public ARAmountData setBackAmount(double backAmount) {
        this.backAmount = backAmount;
        return this;
    }
}
