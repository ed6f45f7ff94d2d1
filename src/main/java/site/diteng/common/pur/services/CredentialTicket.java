package site.diteng.common.pur.services;

import java.util.Objects;

/**
 * A document put on the user's clipboard ("复制此单到内存"): its type and number.
 */
public class CredentialTicket {
    private final String tb;
    /**
     * tbNo starts as "" so equals and hashCode never meet a null.
     */
    private String tbNo = "";

    public CredentialTicket(String tb) {
        // A null type becomes "", so equals and hashCode never meet a null.
        this.tb = tb == null ? "" : tb;
    }

    public CredentialTicket(site.diteng.common.admin.other.TBType tb) {
        this(tb == null ? "" : tb.name());
    }

    public String getTB() {
        return tb;
    }

    public String getTBNo() {
        return tbNo;
    }

    public CredentialTicket setTBNo(String tbNo) {
        this.tbNo = tbNo == null ? "" : tbNo;
        return this;
    }

    /** The page that pastes this ticket into the document tbNo (page?tbNo=..&ticket=1). */
    public String getPasteUrl(String page, String tbNo) {
        // The tbNo argument is the target document; this ticket's own tbNo is not put in the URL.
        return new cn.cerc.ui.core.UrlRecord().setSite(page).putParam("tbNo", tbNo).putParam("ticket", "1").getUrl();
    }

    @Override
    public boolean equals(Object obj) {
        // Two tickets are equal only when both type and number match; hashCode uses the same two
        // fields.
        return obj instanceof CredentialTicket other && tb.equals(other.tb) && tbNo.equals(other.tbNo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tb, tbNo);
    }
}
