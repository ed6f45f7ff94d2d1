/*
 * Carries signed changes to a product's planning numbers: StockTotalBook adds each nonzero number
 * to its PartStock column (OrdNum_, PurNum_, MakeNum_, PlanNum_, SurNum_) and skips zeros, so a
 * number left at 0 leaves its column untouched.
 */
package site.diteng.common.stock.bo;

import cn.cerc.db.core.FastDate;

/** A change of the planning numbers of a product: ordered (to ship), to purchase, to make, planned, surplus. */
public class MrpNumStockData {
    private FastDate date;
    /**
     * Codes default to empty rather than null; StockTotalBook keys PartStock by partCode only, so
     * cwCode and date do not reach it.
     */
    private String partCode = "";
    private String cwCode = "";
    /**
     * Each number is a delta, not a total: 5 raises OrdNum_ by 5, and -5 lowers it by 5.
     */
    private double ordNum;
    private double purNum;
    private double makeNum;
    private double planNum;
    private double surNum;

    public FastDate getDate() {
        return date;
    }

    public void setDate(FastDate date) {
        this.date = date;
    }

    /**
     * Stores the Datetime converted to FastDate, in the same field as the other setter.
     */
    public void setDate(cn.cerc.db.core.Datetime date) {
        this.date = date.toFastDate();
    }

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public String getCwCode() {
        return cwCode;
    }

    public void setCwCode(String cwCode) {
        this.cwCode = cwCode;
    }

    public double getOrdNum() {
        return ordNum;
    }

    public void setOrdNum(double ordNum) {
        this.ordNum = ordNum;
    }

    public double getPurNum() {
        return purNum;
    }

    public void setPurNum(double purNum) {
        this.purNum = purNum;
    }

    public double getMakeNum() {
        return makeNum;
    }

    public void setMakeNum(double makeNum) {
        this.makeNum = makeNum;
    }

    public double getPlanNum() {
        return planNum;
    }

    public void setPlanNum(double planNum) {
        this.planNum = planNum;
    }

    public double getSurNum() {
        return surNum;
    }

    public void setSurNum(double surNum) {
        this.surNum = surNum;
    }
}
