package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import site.diteng.common.stock.lotNo.LotNoManager;

/**
 * Lot numbers of the lines of a document type (beans LotNo_XX): products managed by lot
 * (PartInfo.UseLotNo_), lots brought in (t_lotno_detail) and lots taken by the document (t_lotno_out).
 */
public abstract class LotNoBase extends Handle implements LotNoManager {

    public boolean isUseLotNo(IHandle handle, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UseLotNo_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        query.openReadonly();
        // An unknown product answers false rather than raising an exception.
        return !query.eof() && query.getBoolean("UseLotNo_");
    }

    /** Whether the lots taken for the product on the document cover num. */
    public boolean checkLotNo(IHandle handle, String tbNo, String partCode, Double num) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(Num_) as Num_ from %s", "t_lotno_out");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("PartCode_", partCode).build();
        query.openReadonly();
        // A null num counts as covered, whatever lots were taken.
        return num == null || query.getDouble("Num_") >= num;
    }

    /** Moves the stock of the lot taken (key "lotNo`partCode`num") back (sign -1) or out again (1). */
    public void updateNum_Status(String tbNo, String key, int sign) {
        // For example, with key "L01`P001`5" and sign -1, UsedNum_ of lot L01 of P001 drops by 5.
        // A key with fewer than three parts changes nothing, and a non-numeric third part throws
        // NumberFormatException.
        String[] items = key.split("`");
        if (items.length < 3)
            return;
        MysqlServer.execute("update t_lotno_detail set UsedNum_=UsedNum_+? where CorpNo_=? and LotNo_=? and PartCode_=?",
                sign * Double.parseDouble(items[2]), getCorpNo(), items[0], items[1]);
    }

    /** Forgets the lots the document brought in and took. */
    public void delete(IHandle handle, String tbNo) {
        // Both the lots brought in and the lots taken are removed.
        MysqlServer.execute("delete from t_lotno_detail where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        MysqlServer.execute("delete from t_lotno_out where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
    }

    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, Double num, String cwCode,
            String srcNo) {
        // A null num is saved as 0.
        LotNoManager.super.save(tbNo, lotNo, tbDate, partCode, num == null ? 0 : num, cwCode, srcNo);
    }
}
