/*
 * Checks that a remote print request finds a registered layout by its report class, queues a print
 * job carrying the layout's data, and raises the document's print count. TestPrinterOC is a Spring
 * component, so the print service can find it by the class name the test sends. The test inserts a
 * bare online-order header, prints it, checks the job and the count with a single join, then
 * checks that an unknown class is refused. The job and the header are deleted in a finally block.
 */
package com.sytenix.ord.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.stereotype.Component;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;

/** A document printed remotely by the report class of its layout: a print job, and its print count up. */
public class RemotePrintTest extends ProgramTest {

    /** A layout printing the head of an online order (TranOCH). */
    @Component
    public static class TestPrinterOC extends UpdateReportPrintTimes implements IRemotePrinter {

        /**
         * Reads the document's number from the layout's table for the handle's corp, using the
         * TBNo_ of the given head. The query is returned as the print data, and the test expects
         * this TBNo_ inside the job's Data_ JSON.
         */
        @Override
        public DataSet getPrintData(IHandle handle, DataRow head) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select TBNo_ from %s", getTable());
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", head.getString("TBNo_")).build();
            query.openReadonly();
            return query;
        }

        /**
         * The test selects this layout by sending this exact value as RptClass_.
         */
        public String getRptClass() {
            return "TRptTestOC";
        }

        /**
         * The service returns this name as RptName_.
         */
        public String getRptName() {
            return "测试网单";
        }

        /**
         * The same table is read by getPrintData, and the test checks its PrintTimes_.
         */
        public String getTable() {
            return "TranOCH";
        }
    }

    @Test
    public void printQueuesJobAndCountsPrint() throws Exception {
        // The last five digits of the clock keep the number short and vary it between runs.
        String tbNo = "OC-PRT-" + System.currentTimeMillis() % 100000;
        sql("insert into TranOCH (CorpNo_,TBNo_) values (?,?)", CORP_NO, tbNo);
        try {
            DataSet in = new DataSet();
            in.head().setValue("RptClass_", "TRptTestOC").setValue("TBNo_", tbNo);
            DataSet out = service("SvrRemotePrint.print", in);
            assertEquals("测试网单", out.head().getString("RptName_"), out.json());
            MysqlQuery query = new MysqlQuery(handle());
            // The join only yields a row when a job exists for the header, so the reads below also
            // prove the job was queued.
            query.add("select h.PrintTimes_,j.Data_ from TranOCH h join print_job j on j.CorpNo_=h.CorpNo_ and j.TBNo_=h.TBNo_");
            query.add("where h.CorpNo_='%s' and h.TBNo_='%s'", CORP_NO, tbNo);
            query.openReadonly();
            // One print raises the count to exactly 1 on a new header.
            assertEquals(1, query.getInt("PrintTimes_"));
            assertEquals(tbNo, new DataSet().setJson(query.getString("Data_")).getString("TBNo_"));

            // The same input with an unregistered class name must make the service fail.
            in.head().setValue("RptClass_", "TRptNone");
            assertEquals(false, service("SvrRemotePrint.print", in).isOk());
        } finally {
            sql("delete from print_job where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from TranOCH where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
        }
    }
}
