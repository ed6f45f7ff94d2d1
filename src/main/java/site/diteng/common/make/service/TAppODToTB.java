/*
 * The box-line methods each find a t_proday_detail row by its numeric UID_ through openDetail.
 * They call checkDraft on that row's receipt before writing. Saving edits runs in one transaction,
 * while copying and deleting each touch a single row. getDetailOut joins sales lines to their
 * heads for one order line, and update_finish writes Finish_ and FinishDate_ on each named OrdB
 * line. Every method answers an empty OK DataSet, except getDetailOut, which returns rows.
 */
package site.diteng.common.make.service;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/**
 * The service TAppODToTB: the box lines (t_proday_detail) of a purchase receipt kept by TFrmTranAB while
 * the receipt is a draft (save, copy, delete), the sales lines that went out against an order line, and
 * the close-out of the order lines a production order was merged from.
 */
@Component
public class TAppODToTB implements IService {

    /** Saves the edited fields of the box lines of receipt TBNo_ (rows by UID_). */
    public DataSet saveProdayDetail(IHandle handle, DataSet dataIn) throws DataValidateException {
        String tbNo = dataIn.head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("进货单号不允许为空！"), "".equals(tbNo));
        // The draft check runs before the transaction, so a receipt that is not a draft refuses
        // the whole batch before any row is touched.
        checkDraft(handle, tbNo);
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn) {
                MysqlQuery query = openDetail(handle, row.getString("UID_"));
                // Each row must exist and belong to receipt TBNo_, so a box of another receipt
                // cannot be edited through this one. A failure part way through throws out of the
                // transaction before the commit.
                DataValidateException.stopRun(String.format(Lang.as("分箱记录 %s 不存在"), row.getString("UID_")),
                        query.eof() || !tbNo.equals(query.getString("TBNo_")));
                query.edit();
                // Only these fields change, and only when the input row carries them. Other
                // columns, TBNo_ and BoxNo_ among them, keep their values.
                for (String field : new String[] { "EnDesc_", "LotNo_", "Num_", "Remark_", "RC_", "FK_", "FAW_",
                        "JTS_", "GrossWeight_", "NetWeight_" }) {
                    if (row.exists(field))
                        query.setValue(field, row.getValue(field));
                }
                query.setValue("UpdateUser_", handle.getUserCode());
                query.setValue("UpdateDate_", new Datetime());
                query.post();
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /** Copies the box line UID_ into a new box of the same receipt, numbered after its last box. */
    public DataSet copyProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery source = openDetail(handle, headIn.getString("UID_"));
        DataValidateException.stopRun(Lang.as("分箱记录不存在"), source.eof());
        String tbNo = source.getString("TBNo_");
        checkDraft(handle, tbNo);

        MysqlQuery max = new MysqlQuery(handle);
        max.add("select max(BoxNo_) as BoxNo_ from %s", "t_proday_detail");
        max.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        max.openReadonly();
        // The leading "0" makes an empty maximum parse as 0. For example, a maximum of 007 gives
        // 008, and a receipt with no boxes gives 001. Numbers past 999 grow beyond three digits.
        String boxNo = String.format("%03d", Integer.parseInt("0" + max.getString("BoxNo_").trim()) + 1);
        String oldBoxNo = source.getString("BoxNo_");
        String lotNo = source.getString("LotNo_");
        // A lot number that ends in the old box number gets the new box number in its place. For
        // example, LotNo_ L24-003 with BoxNo_ 003 and a new box 008 becomes L24-008. Any other lot
        // number is copied unchanged.
        if (!"".equals(oldBoxNo) && lotNo.endsWith(oldBoxNo))
            lotNo = lotNo.substring(0, lotNo.length() - oldBoxNo.length()) + boxNo;

        DataRow copy = source.current();
        MysqlQuery target = new MysqlQuery(handle);
        target.add("select * from %s", "t_proday_detail");
        // A maximum of 0 opens the table with no rows loaded, only to append the new row.
        target.setMaximum(0);
        target.open();
        target.append();
        // UID_ is left out, so the copy does not reuse the source key. Every other column, TBNo_
        // included, comes from the source.
        for (String field : copy.fields().names()) {
            if (!"UID_".equals(field))
                target.setValue(field, copy.getValue(field));
        }
        target.setValue("BoxNo_", boxNo);
        target.setValue("LotNo_", lotNo);
        target.setValue("AppUser_", handle.getUserCode());
        target.setValue("AppDate_", new Datetime());
        target.setValue("UpdateUser_", handle.getUserCode());
        target.setValue("UpdateDate_", new Datetime());
        target.post();
        return new DataSet().setOk();
    }

    /** Deletes the box line UID_ of a draft receipt. */
    public DataSet deleteProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = openDetail(handle, headIn.getString("UID_"));
        DataValidateException.stopRun(Lang.as("分箱记录不存在"), query.eof());
        checkDraft(handle, query.getString("TBNo_"));
        query.delete();
        return new DataSet().setOk();
    }

    /** The effective sales lines (TranB1B) shipped against order line OrdNo_-OrdIt_. */
    public DataSet getDetailOut(IHandle handle, DataRow headIn) throws DataValidateException {
        String ordNo = headIn.getString("OrdNo_");
        DataValidateException.stopRun(Lang.as("订单号不允许为空！"), "".equals(ordNo));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_,h.TBDate_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,h.ManageNo_,b.Remark_");
        query.add("from %s b", "TranB1B");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        // h.Status_ 1 keeps only effective sales documents.
        query.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.OrdNo_", ordNo).eq("b.OrdIt_", headIn.getInt("OrdIt_"))
                .eq("h.Status_", 1).build();
        query.add("order by h.TBDate_,b.TBNo_,b.It_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /** Closes the order lines of dataIn (TBNo_, It_) with the close-out type Value (2: by production). */
    public DataSet update_finish(IHandle handle, DataSet dataIn) throws DataValidateException {
        for (DataRow row : dataIn) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "OrdB");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", row.getString("TBNo_"))
                    .eq("It_", row.getInt("It_")).build();
            // Opened with open rather than openReadonly so the row can be edited.
            query.open();
            DataValidateException.stopRun(
                    String.format(Lang.as("订单 %s-%s 不存在"), row.getString("TBNo_"), row.getInt("It_")), query.eof());
            // Value 2 stamps today's date in FinishDate_. Any other value, for example 0, clears
            // the date.
            int finish = row.getInt("Value");
            query.edit();
            query.setValue("Finish_", finish);
            query.setValue("FinishDate_", finish == 2 ? new FastDate() : null);
            query.post();
        }
        return new DataSet().setOk();
    }

    private static MysqlQuery openDetail(IHandle handle, String uid) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_proday_detail");
        // An empty UID_ becomes -1 instead of reaching Long.parseLong. A non-numeric value makes
        // parseLong throw NumberFormatException.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UID_", "".equals(uid) ? -1 : Long.parseLong(uid))
                .build();
        // Opened for update so callers can edit or delete the returned row.
        query.open();
        return query;
    }

    /** The box lines may be changed only while the receipt is a draft. */
    private static void checkDraft(IHandle handle, String tbNo) throws DataValidateException {
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select Status_ from %s", "TranA2H");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.openReadonly();
        // Only a head that is found with Status_ other than 0 refuses. A number with no TranA2H
        // row passes.
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 不是草稿状态，不允许修改分箱数据！"), tbNo),
                !head.eof() && head.getInt("Status_") != 0);
    }
}
