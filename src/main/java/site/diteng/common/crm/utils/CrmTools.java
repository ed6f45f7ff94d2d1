package site.diteng.common.crm.utils;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

/** Records on member cards (table vip_card_record). */
public class CrmTools {

    /** Records what the document did on the member card: amount spent (negative: refunded) and cash worth. */
    public static void vipCardAppendRecord(IHandle handle, String cardNo, String tbNo, String cusCode, String tb,
            String remark, double amount, double worthCash, int status) {
        // A document with no card (null or empty) records nothing.
        if (cardNo == null || cardNo.isEmpty())
            return;
        // AppUser_ and AppDate_ are the handle's user and the moment of the insert, not the
        // document's.
        MysqlServer.execute("insert into vip_card_record (CorpNo_,CardNo_,TBNo_,CusCode_,TB_,Remark_,Amount_,WorthCash_,"
                + "Status_,AppUser_,AppDate_) values (?,?,?,?,?,?,?,?,?,?,?)", handle.getCorpNo(), cardNo, tbNo, cusCode,
                tb, remark, amount, worthCash, status, handle.getUserCode(), new Datetime().asTimestamp());
    }

    /** Forgets the records of the document. */
    public static void vipCardDeleteRecord(IHandle handle, String tbNo) {
        // Removes every record of tbNo in this corp, whatever card it was on.
        MysqlServer.execute("delete from vip_card_record where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
    }
}
