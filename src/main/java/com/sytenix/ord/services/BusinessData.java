/*
 * Carries one row of the reconciliation search as private fields behind plain getters and setters;
 * nothing here computes or checks a value, so whoever fills a row must set each amount, Diff and
 * Profit in step, and the getter names drop the trailing underscore of the field names.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.Datetime;

/**
 * One business record of the reconciliation search (a document or a payment of a customer or
 * supplier); its field names are the columns of the search result. Amount1/2: sales and their receipts,
 * Amount3/4: purchases and their payments, Diff: what remains unpaid.
 */
public class BusinessData {
    /**
     * Starts as a new Datetime, which the services use as the current moment, so a row whose date
     * is never set shows when it was built instead of null.
     */
    private Datetime TBDate_ = new Datetime();
    /**
     * Every String field starts as an empty string, so its getter gives "" rather than null unless
     * a setter stores null, which no setter refuses.
     */
    private String TBNo_ = "";
    private String TB_ = "";
    private String TBName_ = "";
    /**
     * Starts at 0, like every double amount below, when no setter is called.
     */
    private int PayType_;
    private String AppUser_ = "";
    private String AppUserName_ = "";
    private String UpdateUser_ = "";
    private String UpdateUserName_ = "";
    private String ObjCode_ = "";
    private String ObjName_ = "";
    private double Amount1_;
    private double Amount2_;
    private double Amount3_;
    private double Amount4_;
    /**
     * Stored as given, not worked out from Amount1 to Amount4, so it holds whatever the filler put
     * in.
     */
    private double Diff_;
    /**
     * Also only stored; no code here ties it to the amounts.
     */
    private double Profit_;

    public Datetime getTbDate() {
        return TBDate_;
    }

    /**
     * Keeps the passed reference itself, so a later change to that Datetime object shows in this
     * row.
     */
    public void setTbDate(Datetime value) {
        this.TBDate_ = value;
    }

    public String getTbNo() {
        return TBNo_;
    }

    public void setTbNo(String value) {
        this.TBNo_ = value;
    }

    public String getTb() {
        return TB_;
    }

    public void setTb(String value) {
        this.TB_ = value;
    }

    public String getTbName() {
        return TBName_;
    }

    public void setTbName(String value) {
        this.TBName_ = value;
    }

    public int getPayType() {
        return PayType_;
    }

    public void setPayType(int value) {
        this.PayType_ = value;
    }

    public String getAppUser() {
        return AppUser_;
    }

    public void setAppUser(String value) {
        this.AppUser_ = value;
    }

    public String getAppUserName() {
        return AppUserName_;
    }

    public void setAppUserName(String value) {
        this.AppUserName_ = value;
    }

    public String getUpdateUser() {
        return UpdateUser_;
    }

    public void setUpdateUser(String value) {
        this.UpdateUser_ = value;
    }

    public String getUpdateUserName() {
        return UpdateUserName_;
    }

    public void setUpdateUserName(String value) {
        this.UpdateUserName_ = value;
    }

    public String getObjCode() {
        return ObjCode_;
    }

    public void setObjCode(String value) {
        this.ObjCode_ = value;
    }

    public String getObjName() {
        return ObjName_;
    }

    public void setObjName(String value) {
        this.ObjName_ = value;
    }

    public double getAmount1() {
        return Amount1_;
    }

    public void setAmount1(double value) {
        this.Amount1_ = value;
    }

    public double getAmount2() {
        return Amount2_;
    }

    public void setAmount2(double value) {
        this.Amount2_ = value;
    }

    public double getAmount3() {
        return Amount3_;
    }

    public void setAmount3(double value) {
        this.Amount3_ = value;
    }

    public double getAmount4() {
        return Amount4_;
    }

    public void setAmount4(double value) {
        this.Amount4_ = value;
    }

    public double getDiff() {
        return Diff_;
    }

    public void setDiff(double value) {
        this.Diff_ = value;
    }

    public double getProfit() {
        return Profit_;
    }

    public void setProfit(double value) {
        this.Profit_ = value;
    }
}
