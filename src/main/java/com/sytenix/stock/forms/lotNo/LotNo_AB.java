package com.sytenix.stock.forms.lotNo;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.core.FastDate;
import site.diteng.common.stock.lotNo.LotNoManager;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.pdm.other.PartNotFindException;

/**
 * Lot numbers of the lines of a purchase receipt.
 */
@Component
@Scope("prototype")
public class LotNo_AB extends Handle implements LotNoManager {

    /** Whether the product is managed by lot (PartInfo.UseLotNo_); PartNotFindException when unknown. */
    public boolean isUseLotNo(IHandle handle, String partCode) throws PartNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UseLotNo_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        query.openReadonly();
        // Unlike LotNoBase, an unknown product is an error here, not false.
        if (query.eof())
            throw new PartNotFindException(partCode);
        return query.getBoolean("UseLotNo_");
    }

    /** Moves the stock of the lot of the receipt's product by sign * num (table t_lotno_detail). */
    public void updateNum_Status(String tbNo, String lotNo, String partCode, double num, int sign) {
        // Only rows brought in by this receipt are matched, since TBNo_ is part of the condition.
        // For example, with num 5 and sign -1, Num_ drops by 5.
        MysqlServer.execute("update t_lotno_detail set Num_=Num_+? where CorpNo_=? and TBNo_=? and LotNo_=? and PartCode_=?",
                sign * num, getCorpNo(), tbNo, lotNo, partCode);
    }

    /** Removes the lots the receipt brought in. */
    public void delete(IHandle handle, String tbNo) {
        // Only t_lotno_detail is cleared, because a receipt brings lots in and takes none.
        MysqlServer.execute("delete from t_lotno_detail where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
    }

    /** Records the lot received, with the date it was produced (kept as the lot's date when given). */
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
            String srcNo, FastDate productionDate) {
        // A production date that is null or empty falls back to the document date tbDate.
        save(tbNo, lotNo, productionDate != null && !productionDate.isEmpty() ? productionDate : tbDate, partCode,
                num, cwCode, srcNo);
    }
}
