package com.sytenix.ord.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.mis.core.Application;

/** The report pages stream the PDF of a document in the DB, or of the service's message. */
public class ReportPagesTest extends ProgramTest {

    @Test
    public void missingNumberGivesMessagePdf() throws Exception {
        String bc = PrintLayoutsTest.text(getBytes("/forms/FrmBCReport.exportBC02_L1?tbNo=BC-NONE-1"));
        assertFalse(bc.isBlank());
        assertFalse(bc.contains("出货单"), bc);
        String ab = PrintLayoutsTest.text(getBytes("/forms/FrmABReport.exportPDF_AB06_L2?tbNo=AB-NONE-1"));
        assertFalse(ab.isBlank());
        assertFalse(ab.contains("入库单号"), ab);
    }

    /** A sales document in the DB printed by its report page (when the report-data service is in). */
    @Test
    public void salesReportPagePrintsDocument() throws Exception {
        assumeTrue(Application.containsBean("TAppTranBC"));
        String tbNo = "BC-RPT-" + System.currentTimeMillis() % 100000;
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_) values (?,?,?,?) on duplicate key update Name_=Name_",
                CORP_NO, "C-RPT-1", "报表客户", "报表客户");
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,?,?,?,?) on duplicate key update Desc_=Desc_",
                CORP_NO, "P-RPT-1", "报表螺丝", "M4", "个");
        sql("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,TOriAmount_,Final_,Status_) values (?,'BC',?,now(),?,7.5,1,1)",
                CORP_NO, tbNo, "C-RPT-1");
        sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_) values (?,?,1,?,?,?,?,3,2.5,7.5)",
                CORP_NO, tbNo, "P-RPT-1", "报表螺丝", "M4", "个");
        try {
            String text = PrintLayoutsTest.text(getBytes("/forms/FrmBCReport.exportBC02_L1?tbNo=" + tbNo));
            assertTrue(text.contains(tbNo) && text.contains("报表螺丝 M4") && text.contains("7.5"), text);
        } finally {
            sql("delete from TranB1B where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from TranB1H where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
        }
    }
}
