package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;

/**
 * Base of the converters that turn an online order (网单: TranOCH/TranOCB, number TBNo_ in the head of
 * dataIn) into another document through that document's own service. The new document keeps the order
 * number as its ManageNo_; the result's head holds its TBNo_ and TB_.
 */
abstract class TranOCDocument {
    protected final IHandle handle;
    protected MysqlQuery cdsTranH;
    protected MysqlQuery cdsTranB;

    protected TranOCDocument(IHandle handle) {
        this.handle = handle;
    }

    /** Reads the order's head and lines (with the parts' purchase price InUP_). */
    protected String open(DataSet dataIn) throws DataValidateException {
        String tbNo = dataIn.head().getString("TBNo_");
        // A blank number stops the run before any query.
        DataValidateException.stopRun(Lang.as("调用错误，网单单号不允许为空"), "".equals(tbNo));
        cdsTranH = new MysqlQuery(handle);
        cdsTranH.add("select * from %s", "TranOCH");
        cdsTranH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        DataValidateException.stopRun(String.format(Lang.as("网单 %s 不存在"), tbNo), cdsTranH.eof());
        cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select b.*,pi.InUP_ from %s b", "TranOCB");
        // Because of the inner join, a line whose part is missing from PartInfo is left out. If
        // every line is left out, the check below stops the run as if the order had no lines.
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTranB.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", tbNo).build();
        cdsTranB.add("order by b.It_");
        cdsTranB.open();
        DataValidateException.stopRun(String.format(Lang.as("网单 %s 没有商品明细"), tbNo), cdsTranB.eof());
        return tbNo;
    }

    /**
     * The new document's data: head with ManageNo_ = the order, today's date and the warehouse; one
     * line per order line, free lines (IsFree_) as spare quantity without amount. upField names the
     * price of the line (OriUP_ the order's price, InUP_ the part's purchase price).
     */
    protected DataSet build(String tbNo, String upField) {
        // The warehouse comes from the line cdsTranB stands on before the loop rewinds it. The
        // head and every line use it, and an empty one falls back to the company default.
        String whCode = cdsTranB.getString("CWCode_");
        if ("".equals(whCode))
            whCode = DefaultCWCode.getString(handle);
        DataSet dataIn = new DataSet();
        DataRow head = dataIn.head();
        // The number is left empty here. save() takes the new number from the service's answer.
        head.setValue("TBNo_", "");
        head.setValue("TBDate_", new FastDate());
        head.setValue("ManageNo_", tbNo);
        head.setValue("SalesCode_", cdsTranH.getString("SalesCode_"));
        head.setValue("WHCode_", whCode);
        head.setValue("Currency_", "CNY");
        head.setValue("ExRate_", 1);
        head.setValue("Remark_", String.format(Lang.as("由网单 %s 生成"), tbNo));
        double total = 0;
        // Rewinds so the fetch loop reads every line once from the start.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            boolean free = cdsTranB.getBoolean("IsFree_");
            double num = cdsTranB.getDouble("Num_");
            double up = cdsTranB.getDouble(upField);
            // A free line keeps its quantity and price but adds nothing to the total: 3 × 12.5
            // gives 37.5, or 0 when free.
            double amount = free ? 0 : num * up;
            total += amount;
            dataIn.append();
            // Lines are numbered 1, 2, 3… in the order they are appended, not copied from the
            // order's It_.
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("PartCode_", cdsTranB.getString("PartCode_"));
            dataIn.setValue("Desc_", cdsTranB.getString("Desc_"));
            dataIn.setValue("Spec_", cdsTranB.getString("Spec_"));
            dataIn.setValue("Unit_", cdsTranB.getString("Unit_"));
            dataIn.setValue("Num_", num);
            dataIn.setValue("SpareNum_", free ? num : 0);
            dataIn.setValue("IsFree_", free);
            dataIn.setValue("OriUP_", up);
            dataIn.setValue("GoodUP_", up);
            // Discount_ 1 keeps GoodUP_ equal to OriUP_.
            dataIn.setValue("Discount_", 1);
            dataIn.setValue("OriAmount_", amount);
            dataIn.setValue("CWCode_", whCode);
            dataIn.setValue("Remark_", cdsTranB.getString("Remark_"));
        }
        // The sum is not rounded here. TOriAmount_ and Amount_ are the same value in CNY at rate
        // 1.
        head.setValue("TOriAmount_", total);
        head.setValue("Amount_", total);
        return dataIn;
    }

    /**
     * Calls the document's service; on success marks the order (tossField: TossSal_, TossPur_ or
     * TossAcc_) and answers the new document's number and type.
     */
    protected DataSet save(ServiceSign sign, DataSet dataIn, String tb, String tossField) throws DataValidateException {
        ServiceSign svr = sign.callLocal(handle, dataIn);
        // On failure the order is left unmarked and the service's message is thrown.
        if (svr.isFail())
            throw new DataValidateException(svr.message());
        String newTbNo = svr.dataOut().head().getString("TBNo_");
        // The order is marked only after the new document exists. cdsTranH still holds the head
        // read by open().
        cdsTranH.edit();
        cdsTranH.setValue(tossField, true);
        cdsTranH.post();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", newTbNo).setValue("TB_", tb);
        return dataOut.setOk();
    }
}
