package site.diteng.common.ord.other;

/**
 * The draft a user is adding products to: its document type, number and number of lines.
 */
public class ShoppingRecord {
    private final String tb;
    private final String tbNo;
    /**
     * The line count when the record was built. It is final, so it does not follow later changes.
     */
    private final int num;

    public ShoppingRecord(String tb, String tbNo, int num) {
        this.tb = tb;
        this.tbNo = tbNo;
        this.num = num;
    }

    /** The document type, e.g. "BE". */
    public String getTb() {
        return tb;
    }

    public String getTbNo() {
        return tbNo;
    }

    public int getNum() {
        return num;
    }
}
