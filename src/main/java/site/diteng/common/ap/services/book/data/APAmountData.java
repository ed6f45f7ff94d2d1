/*
 * Carries one document's payable figures for a supplier, with chained setters that each return the
 * same instance for fluent building.
 */
package site.diteng.common.ap.services.book.data;

import cn.cerc.db.core.FastDate;

/** An amount owed to a supplier (payables). */
public class APAmountData {
    /**
     * Code and currency start as empty strings, and the date stays null until set.
     */
    private String objCode = "";
    private FastDate date;
    private String currency = "";
    /**
     * Amounts start at 0; tax is held apart from the added amount.
     */
    private double addAmount;
    private double taxAmount;

    public String getObjCode() {
        return objCode;
    }

    public APAmountData setObjCode(String objCode) {
        this.objCode = objCode;
        return this;
    }

    public FastDate getDate() {
        return date;
    }

    public APAmountData setDate(FastDate date) {
        this.date = date;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public APAmountData setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public double getAddAmount() {
        return addAmount;
    }

    public APAmountData setAddAmount(double addAmount) {
        this.addAmount = addAmount;
        return this;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public APAmountData setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
        return this;
    }

    private double backAmount;

    /** Amount given back (returns), kept apart from the added amount. */
    public double getBackAmount() {
        return backAmount;
    }

    public APAmountData setBackAmount(double backAmount) {
        this.backAmount = backAmount;
        return this;
    }
}
