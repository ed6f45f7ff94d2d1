/*
 * Produces PDF printouts of one document, chosen by the request's tbNo parameter, in ten layouts.
 * Each export method loads the document through TradeServices.TAppTranAG.getDetailData as a local
 * service and, on success, passes the data set to its layout class, which writes to the HTTP
 * response. On failure, the service message is written as a PDF with ExportPdf. Only
 * exportPdf_AG29_L2 changes the data first, by negating OriAmount_ on the rows it fetches, and
 * only it passes the corporation number to its report.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.TranAGReport_131043;
import com.sytenix.ord.report.TranAGReport_AG02_L1;
import com.sytenix.ord.report.TranAGReport_AG11_L2;
import com.sytenix.ord.report.TranAGReport_AG27;
import com.sytenix.ord.report.TranAGReport_AG28_L2;
import com.sytenix.ord.report.TranAGReport_AG29_L2;
import com.sytenix.ord.report.TranAGReport_AG30_L2;
import com.sytenix.ord.report.TranAGReport_AG31_L2;
import com.sytenix.ord.report.TranAGReport_AG33_L3;
import com.sytenix.ord.report.TranAGReport_AG34_L3;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售退货单打印报表", group = MenuGroupEnum.管理报表)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
public class FrmAGReport extends CustomForm {

    @Override
    public IPage execute() {
        return  null;
    }

    /**
     * Data from getDetailData goes unchanged to TranAGReport_AG27.
     */
    public void exportPdf_AG27() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_AG27 export = new TranAGReport_AG27(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * The only layout here that edits the data before printing and the only one whose report is
     * given getCorpNo().
     */
    public void exportPdf_AG29_L2() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            // The exporter is created before the amounts are negated, but it receives dataOut only
            // at export, so it prints the negated values.
            TranAGReport_AG29_L2 export = new TranAGReport_AG29_L2(this.getResponse(), this.getCorpNo());
            DataSet dataOut = svr.dataOut();
            // 退货金额取负数输出
            while (dataOut.fetch()) {
                // Flips the sign of each fetched row: for example, 120.50 becomes -120.50. Running
                // this twice on the same data would restore the original sign.
                dataOut.setValue("OriAmount_", dataOut.getBigDecimal("OriAmount_").negate());
            }
            // Moves the cursor back to the first record after the fetch loop, so the exporter
            // starts reading from the top of the data set.
            dataOut.first();
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Unmodified getDetailData output, rendered by TranAGReport_AG30_L2.
     */
    public void exportPdf_AG30_L2() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_AG30_L2 export = new TranAGReport_AG30_L2(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Spells PDF in capitals, unlike the other methods here; anything invoking it by name must use
     * this exact case. The data passes unmodified to TranAGReport_AG11_L2.
     */
    public void exportPDF_AG11_L2() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_AG11_L2 export = new TranAGReport_AG11_L2(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Unmodified getDetailData output, rendered by TranAGReport_AG31_L2.
     */
    public void exportPdf_AG31_L2() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_AG31_L2 export = new TranAGReport_AG31_L2(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Same load-and-export flow, rendered by TranAGReport_131043.
     */
    public void exportPdf_131043() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_131043 export = new TranAGReport_131043(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Unmodified getDetailData output, rendered by TranAGReport_AG28_L2.
     */
    public void exportPdf_AG28_L2() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_AG28_L2 export = new TranAGReport_AG28_L2(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Unmodified getDetailData output, rendered by TranAGReport_AG33_L3.
     */
    public void exportPdf_AG33_L3() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_AG33_L3 export = new TranAGReport_AG33_L3(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Unmodified getDetailData output, rendered by TranAGReport_AG02_L1.
     */
    public void exportPdf_AG02_L1() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_AG02_L1 export = new TranAGReport_AG02_L1(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Unmodified getDetailData output, rendered by TranAGReport_AG34_L3. On failure, as in every
     * method here, only the service message reaches the response.
     */
    public void exportPdf_AG34_L3() throws IOException, DocumentException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_AG34_L3 export = new TranAGReport_AG34_L3(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * No local dispatch: every function id goes straight to the inherited callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
