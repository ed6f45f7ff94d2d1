/*
 * Holds one picked product for a document: code, quantity and gift flag fixed at construction, and
 * price and remark set later through chained setters.
 */
package site.diteng.common.ord.other;

/**
 * One product a person picked to add to a document: code, quantity, gift flag, price and remark.
 */
public class ShopRecord {
    private final String partCode;
    private final double num;
    private final boolean spare;
    /**
     * oriup is 0 until setOriup is called.
     */
    private double oriup;
    private String remark = "";

    public ShopRecord(String partCode, double num, boolean spare) {
        // A null code becomes "", so getPartCode never returns null.
        this.partCode = partCode == null ? "" : partCode;
        this.num = num;
        this.spare = spare;
    }

    public String getPartCode() {
        return partCode;
    }

    public double getNum() {
        return num;
    }

    public boolean isSpare() {
        return spare;
    }

    public double getOriup() {
        return oriup;
    }

    public ShopRecord setOriup(double oriup) {
        this.oriup = oriup;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public ShopRecord setRemark(String remark) {
        // A null remark becomes "", keeping getRemark non-null.
        this.remark = remark == null ? "" : remark;
        return this;
    }
}
