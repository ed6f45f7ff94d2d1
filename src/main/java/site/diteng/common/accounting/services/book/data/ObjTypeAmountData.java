/*
 * Carries one amount posted against an accounting object type: the type, currency, date, an added
 * amount, its tax and a returned amount, each set through a setter that returns the same object so
 * calls can be chained.
 */
package site.diteng.common.accounting.services.book.data;

import cn.cerc.db.core.FastDate;

/** An amount on an accounting object type. */
public class ObjTypeAmountData {
    private String objType = "";
    private String currency = "";
    /**
     * Stays null until setDate is called; objType and currency start as empty strings and the
     * amounts as zero.
     */
    private FastDate date;
    private double addAmount;
    private double taxAmount;

    public String getObjType() {
        return objType;
    }

    /**
     * Each setter returns this, so one chained expression can fill the object, e.g. new
     * ObjTypeAmountData().setObjType(t).setAddAmount(a).
     */
    public ObjTypeAmountData setObjType(String objType) {
        this.objType = objType;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public ObjTypeAmountData setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public FastDate getDate() {
        return date;
    }

    public ObjTypeAmountData setDate(FastDate date) {
        this.date = date;
        return this;
    }

    public double getAddAmount() {
        return addAmount;
    }

    public ObjTypeAmountData setAddAmount(double addAmount) {
        this.addAmount = addAmount;
        return this;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public ObjTypeAmountData setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
        return this;
    }

    private double backAmount;

    /** Amount given back (returns), kept apart from the added amount. */
    public double getBackAmount() {
        return backAmount;
    }

    public ObjTypeAmountData setBackAmount(double backAmount) {
        this.backAmount = backAmount;
        return this;
    }
}
