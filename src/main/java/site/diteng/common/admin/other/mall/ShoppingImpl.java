package site.diteng.common.admin.other.mall;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.ord.other.ShoppingRecord;

/**
 * The user's document "cart": for each document type, the draft the user is adding products to and
 * its number of lines, kept in the user's buffer "shopping".
 */
@Component
@Scope("prototype")
public class ShoppingImpl implements IHandle {
    private ISession session;

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    /**
     * Each read and write opens its own buffer for the current user, under the name "shopping",
     * and closes it when its try block ends.
     */
    private MemoryBuffer buffer() {
        return new MemoryBuffer(BufferType.getUserForm, getUserCode(), "shopping");
    }

    /**
     * Keeps the draft under the type's name and its line count under name + "_num", then marks the
     * type as newest. For type "AB" the keys are "AB", "AB_num" and newest = "AB".
     */
    public void write(ITBConfig tb, String tbNo, int num) {
        try (MemoryBuffer buff = buffer()) {
            buff.setValue(tb.name(), tbNo);
            buff.setValue(tb.name() + "_num", num);
            buff.setValue("newest", tb.name());
        }
    }

    /**
     * TBType is used through its ITBConfig side, so both overloads write the same keys.
     */
    public void write(TBType tb, String tbNo, int num) {
        write((ITBConfig) tb, tbNo, num);
    }

    /** The draft of that type, or null when there is none. */
    public ShoppingRecord read(ITBConfig tb) {
        try (MemoryBuffer buff = buffer()) {
            String tbNo = buff.getString(tb.name());
            // A stored "" (what delete leaves) means the type has no draft.
            return "".equals(tbNo) ? null : new ShoppingRecord(tb.name(), tbNo, buff.getInt(tb.name() + "_num"));
        }
    }

    public ShoppingRecord read(TBType tb) {
        return read((ITBConfig) tb);
    }

    /** The draft written last, or null when it is gone. */
    public ShoppingRecord getNewest() {
        String tb;
        try (MemoryBuffer buff = buffer()) {
            tb = buff.getString("newest");
        }
        // The type is rebuilt from its stored name alone. delete does not clear "newest", so this
        // can name a type whose draft is gone, and read then gives null.
        return "".equals(tb) ? null : read(() -> tb);
    }

    /** The page that edits the draft. */
    public String getShopPage(ShoppingRecord record) {
        // For type "AB" and tbNo "X1" this gives "TFrmTranAB.modify?tbNo=X1".
        return String.format("TFrmTran%s.modify?tbNo=%s", record.getTb(), record.getTbNo());
    }

    /** Forgets the draft tbNo (when it is the one kept for that type). */
    public void delete(TBType tb, String tbNo) {
        delete((ITBConfig) tb, tbNo);
    }

    public void delete(ITBConfig tb, String tbNo) {
        try (MemoryBuffer buff = buffer()) {
            // A null tbNo clears whatever draft the type holds. Otherwise the draft is cleared
            // only when it matches, so dropping some other document keeps the current draft.
            if (tbNo == null || tbNo.equals(buff.getString(tb.name()))) {
                buff.setValue(tb.name(), "");
                buff.setValue(tb.name() + "_num", 0);
            }
        }
    }
}
