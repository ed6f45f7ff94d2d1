package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;

/**
 * Lot numbers of the lines of a sales document: the page choosing them (see LotNoPage).
 */
@Component
@Scope("prototype")
public class LotNo_BC extends Handle {
    /**
     * Defaults to false until setAppointLotNo is called.
     */
    private boolean appointLotNo;

    /** Whether the user picks the lots himself (otherwise the oldest lots are taken). */
    public LotNo_BC setAppointLotNo(boolean appointLotNo) {
        this.appointLotNo = appointLotNo;
        return this;
    }

    public IPage selectLotNo(AbstractForm form, String tbNo, int status) {
        // The lines come from TranB1B.
        return LotNoPage.show(form, "TranB1B", tbNo, status, "销售单批号");
    }

    /** Whether the product is managed by lot (PartInfo.UseLotNo_). */
    public boolean isUseLotNo(IHandle handle, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UseLotNo_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        query.openReadonly();
        // An unknown product answers false.
        return !query.eof() && query.getBoolean("UseLotNo_");
    }

    /** Moves the stock of the lots the sale took (key "lotNo`partCode`num") by sign * num. */
    public void updateNum_Status(String tbNo, String key, int sign) {
        String[] items = key.split("`");
        if (items.length < 3)
            return;
        // Num_ is reduced by sign times the key's number. For example, with key "L01`P001`5" and
        // sign 1, Num_ of L01/P001 drops by 5, and with sign -1 it rises by 5. A key with fewer
        // than three parts changes nothing.
        MysqlServer.execute("update t_lotno_detail set Num_=Num_-? where CorpNo_=? and LotNo_=? and PartCode_=?",
                sign * Double.parseDouble(items[2]), getCorpNo(), items[0], items[1]);
    }

    /** Forgets the lots chosen for the sale. */
    public void delete(IHandle handle, String tbNo) {
        // Only the lots chosen, in t_lotno_out, are removed.
        MysqlServer.execute("delete from t_lotno_out where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
    }

    /** Whether the lots chosen for the product on the sale cover num. */
    public boolean checkLotNo(IHandle handle, String tbNo, String partCode, Double num) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(Num_) as Num_ from %s", "t_lotno_out");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("PartCode_", partCode).build();
        query.openReadonly();
        // A null num counts as covered, whatever lots were chosen.
        return num == null || query.getDouble("Num_") >= num;
    }
}
