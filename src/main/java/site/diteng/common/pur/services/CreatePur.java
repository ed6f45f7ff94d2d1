/*
 * Writes a new draft purchase order row by row through MysqlQuery objects that the caller opens.
 * appendPurH appends and posts one PurH head. appendPurB looks up the product in PartInfo and
 * posts one PurB line, numbered after the highest It_ already loaded in the body query. The corp
 * and user come from the handle given at construction.
 */
package site.diteng.common.pur.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.accounting.services.book.UpdateManager;

/** Fills the head and lines of a new draft purchase order (PurH / PurB). */
public class CreatePur {
    private final IHandle handle;

    public CreatePur(IHandle handle) {
        this.handle = handle;
    }

    /** Appends and writes the head: supplier, the source order (ManageNo_) and the warehouse. */
    public void appendPurH(MysqlQuery head, String tbNo, String supCode, String manageNo, String whCode) {
        head.append();
        head.setValue("CorpNo_", handle.getCorpNo());
        // TB_ is the first two characters of tbNo, so tbNo must have at least two characters or
        // substring throws; a number starting with AB gets TB_ AB.
        head.setValue("TB_", tbNo.substring(0, 2));
        head.setValue("TBNo_", tbNo);
        // TBDate_ and ReceiveDate_ both get today's date; a different receive date has to be set
        // after this call.
        head.setValue("TBDate_", new FastDate());
        head.setValue("SupCode_", supCode);
        head.setValue("ManageNo_", manageNo);
        head.setValue("WHCode_", whCode);
        head.setValue("ReceiveDate_", new FastDate());
        // Every head written here is in CNY at exchange rate 1.
        head.setValue("Currency_", "CNY");
        head.setValue("ExRate_", 1);
        // Status_ 0 together with Final_ false leaves the order as an open draft.
        head.setValue("Status_", 0);
        head.setValue("Final_", false);
        // Each call puts a fresh GUID into UpdateKey_.
        head.setValue("UpdateKey_", Utils.newGuid());
        head.setValue("AppUser_", handle.getUserCode());
        head.setValue("AppDate_", new Datetime());
        head.setValue("UpdateUser_", handle.getUserCode());
        head.setValue("UpdateDate_", new Datetime());
        head.post();
    }

    /** Appends and writes a line of the product for the sales order line it supplies. */
    public void appendPurB(MysqlQuery body, UpdateManager um, String tbNo, String partCode, double num, double inUP,
            boolean isFree, FastDate receiveDate, String remark, String cwCode, String ordNo, int ordIt,
            boolean spare) {
        MysqlQuery part = new MysqlQuery(handle);
        // Only Desc_, Spec_ and Unit_ are read, filtered by the handle's corp and Code_ equal to
        // partCode.
        part.add("select Desc_,Spec_,Unit_ from %s", "PartInfo");
        part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        part.openReadonly();
        int it = 0;
        for (var row : body.records())
            it = Math.max(it, row.getInt("It_"));
        body.append();
        body.setValue("CorpNo_", handle.getCorpNo());
        body.setValue("TBNo_", tbNo);
        body.setValue("It_", it + 1);
        body.setValue("PartCode_", partCode);
        body.setValue("Desc_", part.getString("Desc_"));
        body.setValue("Spec_", part.getString("Spec_"));
        body.setValue("Unit_", part.getString("Unit_"));
        // Rate1_ is fixed at 1, so Num1_ is always equal to Num_.
        body.setValue("Rate1_", 1);
        body.setValue("Num_", num);
        body.setValue("Num1_", num);
        // SpareNum_ is the whole num for a spare or free line and 0 otherwise; num 10 with isFree
        // gives SpareNum_ 10.
        body.setValue("SpareNum_", spare || isFree ? num : 0);
        // A free line keeps GoodUP_ at inUP but gets OriUP_ 0.
        body.setValue("OriUP_", isFree ? 0 : inUP);
        body.setValue("GoodUP_", inUP);
        body.setValue("Discount_", 1);
        // OriAmount_ is num × inUP passed through Utils.roundTo with -2, and it is 0 on a free
        // line whatever inUP is.
        body.setValue("OriAmount_", isFree ? 0 : Utils.roundTo(num * inUP, -2));
        body.setValue("ReceiveDate_", receiveDate);
        body.setValue("Remark_", remark);
        body.setValue("CWCode_", cwCode);
        body.setValue("OrdNo_", ordNo);
        body.setValue("OrdIt_", ordIt);
        body.setValue("Final_", false);
        body.post();
    }
}
