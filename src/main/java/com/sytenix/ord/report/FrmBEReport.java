/*
 * Web form whose execute returns no page; _call hands funcId to callDefault. Each export method
 * reads tbNo and reportRptHead from the request and runs a local TradeServices call. On success it
 * writes a report PDF to the response; on failure it writes the service message as a PDF through
 * ExportPdf instead. A non-empty reportRptHead replaces CorpName_ in the result head before
 * export.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "零售单打印报表", group = MenuGroupEnum.管理报表)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmBEReport extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        return null;
    }

    public void exportBE10_L2() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranBE10_L2_Report(getResponse());
            // Null fails the null check and an empty string fails the equals check, so only real
            // header text overrides the company name.
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportBE17_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranBE17_A4_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportBE05() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.GetPrintReport1.id());
        // Unlike the other two exports, this one uses the print-report service and passes the
        // current corp number along with TBNo_.
        if (svr.exec("CorpNo_", this.getCorpNo(), "TBNo_", tbNo)) {
            var export = new TranBE05_Report(getResponse(), this.getCorpNo());
            DataSet dataOut = svr.dataOut();
            DataRow headOut = dataOut.head();
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                headOut.setValue("CorpName_", reportRptHead);
            }
            double tNum = 0; //总数量
            double originalAccounts = 0; //原始总金额
            // fetch walks every row: tNum sums Num_, and originalAccounts sums Num_ × GoodUP_. For
            // example, rows (2, 10.0) and (3, 5.0) give tNum 5 and originalAccounts 35.
            while (dataOut.fetch()) {
                double num = dataOut.getDouble("Num_");
                originalAccounts+= num * dataOut.getDouble("GoodUP_");
                tNum += num;
            }
            // 总数量
            dataOut.head().setValue("TNum_", tNum);
            // 总金额
            double tOriAmount = headOut.getDouble("TOriAmount_");
            dataOut.head().setValue("TOriAmount_", tOriAmount);
            // 优惠金额
            dataOut.head().setValue("DiscountAmount_", originalAccounts - tOriAmount);
            // The fetch loop moved the cursor, so it is rewound to the first row before the data
            // set goes to the exporter.
            dataOut.first();
            export.export(dataOut);
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
