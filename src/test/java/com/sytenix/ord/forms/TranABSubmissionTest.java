package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.make.entity.QCType;

/** 送检 of a 进货单 (TFrmTranAB.submission): a check registration for each line whose product needs checking. */
class TranABSubmissionTest extends TranPageTest {
    private final TranDocumentFlow flow = new TranDocumentFlow("TFrmTranAB");

    @Test
    void submissionRegistersTheLinesToCheckOnce() throws Exception {
        // The full time in base 36, so no product from an earlier run shares the code.
        String checked = "Q" + Long.toString(System.nanoTime(), 36).toUpperCase();
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_,OutUP_) values (?,?,?,?,?,?,?)", CORP_NO,
                checked, "送检商品", "规格", "PCS", 5, 10);
        // Only this product has a check standard. The part(1) line is never registered.
        sql("insert into QCStandard (CorpNo_,PartCode_,QCType_) values (?,?,?)", CORP_NO, checked,
                QCType.全检.ordinal());
        String tbNo = flow.create(sup());
        flow.addLines(checked, part(1));
        DataSet lines = flow.lines(tbNo, "TAppTranAB.download");
        TranDocumentFlow.assertSaved(flow.save(tbNo, lines, 2, 3));
        lines = flow.lines(tbNo, "TAppTranAB.download"); // saving numbers the lines anew
        lines.locate("PartCode_", checked);
        // Read as text, to match src_it_ as stored.
        String it = lines.getString("It_");

        TranDocumentFlow.assertShows(get("/forms/TFrmTranAB.submission?tbNo=" + tbNo), "送检单已生成");
        MysqlQuery rows = new MysqlQuery(handle());
        rows.add("select src_it_,status_ from qc_check_registerh where corp_no_='%s' and src_no_='%s'", CORP_NO, tbNo);
        rows.openReadonly();
        assertEquals(1, rows.size());
        assertEquals(it, rows.getString("src_it_"));
        // A new registration starts at status 0.
        assertEquals(0, rows.getInt("status_"));
        // a second 送检 finds nothing left to register
        TranDocumentFlow.assertShows(get("/forms/TFrmTranAB.submission?tbNo=" + tbNo), "的商品已全部送检");
        // an unknown document is refused (its page cannot open, so asked of the service)
        DataSet unknown = new DataSet();
        // A number that has no document.
        unknown.head().setValue("TBNo_", "AB000").setValue("FormId_", "TFrmTranAB");
        assertEquals("单号：AB000 不存在，请确认", service("SvrTranQC.createByTB", unknown).message());
    }
}
