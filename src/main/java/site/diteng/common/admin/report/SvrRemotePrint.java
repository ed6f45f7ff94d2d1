package site.diteng.common.admin.report;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/**
 * Prints a document on the corp's remote printer: the layout (IRemotePrinter) is looked up by its report
 * class RptClass_, gives the document's data from the head sent (TBNo_ ...), the print job is queued in
 * table print_job for the printer, and the document's print count goes up.
 */
@Component
@Scope("prototype")
@Description("远程打印")
public class SvrRemotePrint extends CustomService {

    public boolean print() throws Exception {
        DataRow headIn = dataIn().head();
        String rptClass = headIn.getString("RptClass_");
        // The first bean whose report class matches wins, so two layouts with one class depend on
        // bean order.
        IRemotePrinter printer = SpringBean.context().getBeansOfType(IRemotePrinter.class).values().stream()
                .filter(item -> item.getRptClass().equals(rptClass))
                .findFirst()
                .orElse(null);
        if (printer == null)
            return fail("找不到报表类别 " + rptClass);
        DataSet data = printer.getPrintData(this, headIn);

        MysqlQuery job = new MysqlQuery(this);
        // "where 1=0" opens no rows but gives the table's columns, just to append the job.
        job.add("select * from %s where 1=0", "print_job");
        job.open();
        job.append();
        job.setValue("CorpNo_", getCorpNo());
        job.setValue("RptClass_", rptClass);
        job.setValue("RptName_", printer.getRptName());
        job.setValue("TBNo_", headIn.getString("TBNo_"));
        job.setValue("Data_", data.json());
        job.setValue("Status_", 0);
        job.setValue("AppUser_", getUserCode());
        job.setValue("AppDate_", new Datetime());
        job.post();

        // Counted when the job is queued, not when the printer prints it. Only for layouts
        // extending UpdateReportPrintTimes and only when a number was sent.
        if (printer instanceof UpdateReportPrintTimes counter && !"".equals(headIn.getString("TBNo_")))
            counter.updatePrintTimes(this, getCorpNo(), headIn.getString("TBNo_"));
        // Records_ is the number of rows sent to the printer.
        dataOut().head().setValue("RptName_", printer.getRptName()).setValue("Records_", data.size());
        return true;
    }
}
