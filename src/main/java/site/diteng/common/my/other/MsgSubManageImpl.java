package site.diteng.common.my.other;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import site.diteng.common.admin.entity.HistoryLevel;

/** Messages users subscribed to for document events (e.g. "finalOD"): send() records the event of the document. */
@Component
@Scope("prototype")
public class MsgSubManageImpl extends Handle {
    private String tbNo = "";

    /**
     * Returns this, so the document number can be set and send() called in one chain.
     */
    public MsgSubManageImpl setTbNo(String tbNo) {
        this.tbNo = tbNo;
        return this;
    }

    /**
     * Writes the event and number to the three-month history; an empty tbNo leaves the event with
     * a trailing space.
     */
    public void send(String event) {
        HistoryLevel.Month3.append(this, String.format("%s %s", event, tbNo));
    }
}
