package site.diteng.common.my.other.sms;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlServer;

/** Text message telling a customer that its goods left (sale tbNo, waybill fastMail); kept in table sms_outbox. */
public class NotifyTranBC {
    private final String text;

    public NotifyTranBC(String cusName, String contact, String shortName, String tbNo, String fastMail) {
        // The waybill part is left out when fastMail is null or empty; otherwise "，运单号 " and the
        // number end the sentence.
        this.text = String.format("%s %s：您好，%s 的销售单 %s 已发货%s。", cusName, contact, shortName, tbNo,
                fastMail == null || fastMail.isEmpty() ? "" : "，运单号 " + fastMail);
    }

    public String getTemplateText() {
        return text;
    }

    /** Queues the message to the mobile; false when there is no number. */
    public boolean send(String corpNo, String mobile) {
        if (mobile == null || mobile.isEmpty())
            return false;
        // The row only queues the text; AppDate_ is the moment it was queued.
        MysqlServer.execute("insert into sms_outbox (CorpNo_,Mobile_,Text_,AppDate_) values (?,?,?,?)", corpNo, mobile,
                text, new Datetime().asTimestamp());
        return true;
    }
}
