package site.diteng.common.pdm.services.price;

/**
 * The last price a customer paid for a product: unit price and the document it came from.
 */
public class LastUPRecord {
    private double oriUP;
    private String tbNo = "";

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
}
