package site.diteng.common.pur.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.cache.BufferType;

/**
 * The user's clipboard of documents: a ticket saved under the user's buffer "ticket", pasted into
 * another document by that document's copy service.
 */
public class TicketFactory {

    public static CredentialTicket create(String tb) {
        return new CredentialTicket(tb);
    }

    /** Puts the document on the user's clipboard. */
    public static void save(IHandle handle, String tb, String tbNo) {
        // There is one ticket per user, so saving a document replaces the one copied before.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), "ticket")) {
            buff.setValue("tb", tb);
            buff.setValue("tbNo", tbNo);
        }
    }

    /** The ticket on the user's clipboard, or null when there is none. */
    public static CredentialTicket load(IHandle handle) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), "ticket")) {
            String tb = buff.getString("tb");
            // An empty type means nothing has been copied.
            if ("".equals(tb))
                return null;
            return new CredentialTicket(tb).setTBNo(buff.getString("tbNo"));
        }
    }

    /**
     * Pastes the clipboard document into the document targetNo (of type targetTB) with the copy
     * service given; throws when there is nothing to paste or the service refuses.
     */
    public static void copyTicket(IHandle handle, String corpNo, String service, String targetTB, String targetNo) {
        CredentialTicket ticket = load(handle);
        if (ticket == null)
            throw new IllegalStateException("剪贴板中没有单据，请先复制单据");
        // corpNo is passed as CorpNo_ and can differ from the handle's corp.
        DataRow headIn = DataRow.of("srcTB", ticket.getTB(), "srcTBNo", ticket.getTBNo(), "targetTB", targetTB,
                "targetTBNo", targetNo, "CorpNo_", corpNo);
        // elseThrow throws when the copy service fails, so a refused paste does not pass silently.
        new ServiceSign(service).callLocal(handle, headIn).elseThrow();
    }
}
