/*
 * Describes one stock movement of a product in a warehouse for the books. StockDetailBook and
 * StockTotalBook read only partCode, cwCode and stock, and the in/out quantities and amounts are
 * set through chained setters. A stock of 0 makes both books skip the item.
 */
package site.diteng.common.stock.bo;

import cn.cerc.db.core.FastDate;

/** A stock movement of a product in a warehouse: Stock_ changes by stock; the other numbers are statistics. */
public class StockData {
    private FastDate date;
    private String partCode = "";
    /**
     * Together with partCode, this picks the StockNum rows that StockDetailBook changes; the
     * PartStock totals ignore it.
     */
    private String cwCode = "";
    /**
     * A signed delta. StockDetailBook adds it to the booking month's StockNum row and every later
     * month, so 10 booked in March raises March, April and any later rows by 10; StockTotalBook
     * adds it to PartStock.Stock_.
     */
    private double stock;
    private double inUP;
    private double inNum;
    private double inAmount;
    private double outNum;
    private double outAmount;
    private double outRetNum;
    private double outRetAmount;

    public FastDate getDate() {
        return date;
    }

    /**
     * Setters return this, so a movement can be built in one expression.
     */
    public StockData setDate(FastDate date) {
        this.date = date;
        return this;
    }

    public String getPartCode() {
        return partCode;
    }

    public StockData setPartCode(String partCode) {
        this.partCode = partCode;
        return this;
    }

    public String getCwCode() {
        return cwCode;
    }

    public StockData setCwCode(String cwCode) {
        this.cwCode = cwCode;
        return this;
    }

    public double getStock() {
        return stock;
    }

    public StockData setStock(double stock) {
        this.stock = stock;
        return this;
    }

    public StockData setInUP(double inUP) {
        this.inUP = inUP;
        return this;
    }

    public StockData setInNum(double inNum) {
        this.inNum = inNum;
        return this;
    }

    public StockData setInAmount(double inAmount) {
        this.inAmount = inAmount;
        return this;
    }

    public StockData setOutNum(double outNum) {
        this.outNum = outNum;
        return this;
    }

    public StockData setOutAmount(double outAmount) {
        this.outAmount = outAmount;
        return this;
    }

    public StockData setOutRetNum(double outRetNum) {
        this.outRetNum = outRetNum;
        return this;
    }

    public StockData setOutRetAmount(double outRetAmount) {
        this.outRetAmount = outRetAmount;
        return this;
    }

    /**
     * Stores the Datetime as a FastDate in the same field as the other setter.
     */
    public StockData setDate(cn.cerc.db.core.Datetime date) {
        this.date = date.toFastDate();
        return this;
    }

    private double inRetNum;
    private double inRetAmount;

    /** Quantity returned to suppliers (negative). */
    public StockData setInRetNum(double inRetNum) {
        this.inRetNum = inRetNum;
        return this;
    }

    public StockData setInRetAmount(double inRetAmount) {
        this.inRetAmount = inRetAmount;
        return this;
    }
}
