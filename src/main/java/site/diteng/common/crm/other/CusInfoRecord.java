package site.diteng.common.crm.other;

/**
 * A customer in a short list: code and short name.
 */
public class CusInfoRecord {
    /**
     * Both start as "", so a record that was never filled still gives non-null text.
     */
    private String code = "";
    private String shortName = "";

    public String getCode() {
        return code;
    }

    /**
     * Setters return this so that calls can be chained.
     */
    public CusInfoRecord setCode(String code) {
        this.code = code;
        return this;
    }

    public String getShortName() {
        return shortName;
    }

    public CusInfoRecord setShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }
}
