package site.diteng.common.pdm.services.price;

import cn.cerc.db.core.Datetime;

/**
 * The last price a customer paid for a product: unit price and the document it came from.
 */
public class LastUPRecord {
    /**
     * Stays 0 until a price is found.
     */
    private double oriUP;
    private String tbNo = "";
    /**
     * Defaults to the time of creation unless a document date is set.
     */
    private Datetime tbDate = new Datetime();

    public double getOriUP() {
        return oriUP;
    }

    public LastUPRecord setOriUP(double oriUP) {
        this.oriUP = oriUP;
        return this;
    }

    public String getTBNo() {
        return tbNo;
    }

    public LastUPRecord setTBNo(String tbNo) {
        this.tbNo = tbNo;
        return this;
    }

    /**
     * Returns the same value as getTBNo.
     */
    public String getTbNo() {
        return tbNo;
    }

    /** Date of the document the price came from. */
    public Datetime getTbDate() {
        return tbDate;
    }

    public LastUPRecord setTbDate(Datetime tbDate) {
        this.tbDate = tbDate;
        return this;
    }
}
