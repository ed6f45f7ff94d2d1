/*
 * Produces a printable PDF for the single document whose number arrives in the tbNo request
 * parameter. Each export method follows the same path: it calls a detail-data local service keyed
 * by TBNo_, and on success passes the returned dataset to one layout-specific report writer bound
 * to the HTTP response. If the service call fails, the service message is written to the response
 * as a PDF instead. Four variants use the TAppTranBG detail service and the 234015 variant uses
 * SvrTranIG. Only the BG11, BG12_L3 and BG10_L2 variants let the caller replace the header company
 * name.
 */
package com.sytenix.ord.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;
import com.sytenix.ord.forms.export.TranBGReport_234015;
import com.sytenix.ord.forms.export.TranBGReport_BG10_L2;
import com.sytenix.ord.forms.export.TranBGReport_BG11;
import com.sytenix.ord.forms.export.TranBGReport_BG12_L3;
import com.sytenix.ord.forms.export.TranBGReport_BG13_L1;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TPur", name = "进货退回单打印报表", group = MenuGroupEnum.管理报表)
@Permission("purchase.stock.return")
@Component
@Scope("prototype")
public class FrmBGReport extends CustomForm {

    @Override
    public IPage execute() {
        // Returns no page, because this form's output comes from the export methods, which write
        // straight to the response.
        return null;
    }

    /**
     * Prints with the BG11 layout, and the optional reportRptHead parameter overrides the header
     * company name.
     */
    public void exportPdf_BG11() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBG.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBGReport_BG11 export = new TranBGReport_BG11(this.getResponse());
            // Only a non-null, non-empty reportRptHead replaces CorpName_ in the service output
            // head, before export reads it. For example, when the parameter is absent, the company
            // name the service returned is printed.
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            // On failure no report writer is built, and the service's message text goes through
            // the generic PDF exporter, so the caller still receives a PDF response.
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_BG12_L3() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBG.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBGReport_BG12_L3 export = new TranBGReport_BG12_L3(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_BG10_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBG.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBGReport_BG10_L2 export = new TranBGReport_BG10_L2(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Follows the same flow as the other layouts but has no reportRptHead override, so the header
     * keeps the company name from the service output.
     */
    public void exportPdf_BG13_L1() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBG.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBGReport_BG13_L1 export = new TranBGReport_BG13_L1(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_234015() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // Unlike the other methods, this one loads data from the SvrTranIG detail service, still
        // keyed by TBNo_, and it also has no header override.
        LocalService svr = new LocalService(this, CsmServices.SvrTranIG.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBGReport_234015 export = new TranBGReport_234015(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
