/*
 * Builds a PDF for one document, identified by the request's tbNo parameter.
 * exportPdf_STD_AA24_A4_01 loads the document's detail through a local service call, writes the
 * company's short name into the head, and sends the report to the HTTP response. If the call
 * fails, it writes the service's failure message as a PDF instead. execute returns no page, and
 * _call passes function ids to the inherited callDefault.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.TranSTD_AA24_A4_01_Report;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TOut", name = "委外入库单", group = MenuGroupEnum.管理报表)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class FrmAAReport extends CustomForm {

    /**
     * Injected lookup, used here only to turn the current corporation number into its short name
     * for the report head.
     */
    @Autowired
    private OurInfoList ourInfoList;

    @Override
    public IPage execute() {
        return null;
    }

    public void exportPdf_STD_AA24_A4_01() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        ServiceSign svr = ManufactureServices.TAppTranAA.GetDetailData1.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (!svr.isFail()) {
            DataSet dataOut = svr.dataOut();
            // CorpName_ is set after the call succeeds, so the report prints the short name for
            // getCorpNo(). This replaces any CorpName_ the service had already placed in the head.
            dataOut.head().setValue("CorpName_", ourInfoList.getShortName(this.getCorpNo()));
            TranSTD_AA24_A4_01_Report export = new TranSTD_AA24_A4_01_Report(this.getResponse());
            export.export(dataOut);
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
