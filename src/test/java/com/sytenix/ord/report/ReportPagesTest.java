package com.sytenix.ord.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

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
}
