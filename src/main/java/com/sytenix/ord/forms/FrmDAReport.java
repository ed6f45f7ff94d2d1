/*
 * Serves purchase-order print requests, with each public export method writing one order as a PDF
 * into the HTTP response in its own layout. Every method except exportPdf_DA35_A4 follows the same
 * path: it reads the order number from the tbNo parameter, runs the GetDetailData service with it
 * as TBNo_, and on success hands the service's DataSet to a layout-specific exporter. On failure
 * it prints the service message through ExportPdf instead. Several methods first let the optional
 * reportRptHead parameter overwrite OurCorpName_ in the result head. The CW and YM layouts split
 * the detail rows into groups of three, DA34 rewrites rows and adds two blank lines, and DA35
 * builds one DataSet per ticked BOM line.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;
import com.sytenix.ord.custom.TranDAReport_CW;
import com.sytenix.ord.custom.TranDAReport_DA25;
import com.sytenix.ord.custom.TranDAReport_YM;
import com.sytenix.ord.custom.TranReportDA15_A4;
import com.sytenix.ord.forms.export.TranDA04_A4_Report;
import com.sytenix.ord.forms.export.TranDA26_A4_Report;
import com.sytenix.ord.forms.export.TranDA27_A4_Report;
import com.sytenix.ord.forms.export.TranDAReport_184013_Image;
import com.sytenix.ord.forms.export.TranDAReport_DA10_A4;
import com.sytenix.ord.forms.export.TranDAReport_DA13_L2;
import com.sytenix.ord.forms.export.TranDAReport_DA17_A4;
import com.sytenix.ord.forms.export.TranDAReport_DA18_A4;
import com.sytenix.ord.forms.export.TranDAReport_DA22_A4;
import com.sytenix.ord.forms.export.TranDAReport_DA28_A4;
import com.sytenix.ord.forms.export.TranReportDA11_L2;
import com.sytenix.ord.forms.export.TranReportDA19_A4;
import com.sytenix.ord.forms.export.TranReportDA20_A4;
import com.sytenix.ord.forms.export.TranReportDA21_A4;
import com.sytenix.ord.forms.export.TranReportDA31_A4;
import com.sytenix.ord.forms.export.TranReportDA32_A4;
import com.sytenix.ord.forms.export.TranReportDA33_A4;
import com.sytenix.ord.forms.export.TranReportDA34_A4;
import com.sytenix.ord.forms.export.TranReportDA35_A4;
import com.sytenix.ord.forms.export.Tran_DA16_L2_Report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes Spring create a new instance on each lookup, so the request and response
 * one caller works with are not shared with another.
 */
@Webform(module = "TPur", name = "采购订单打印报表", group = MenuGroupEnum.日常操作)
@Permission("purchase.order")
@Component
@Scope("prototype")
public class FrmDAReport extends CustomForm {

    /**
     * Returns null because this form builds no page; its output is the PDF that the export methods
     * write to the response.
     */
    @Override
    public IPage execute() throws Exception {
        return null;
    }

    /**
     * Renders the CW layout. The detail rows are cut into DataSets of at most three rows, each
     * carrying a copy of the order head. The exporter receives the whole list plus the first group
     * as its starting data.
     */
    public void exportPdf_CW() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        String reportRptHead = getRequest().getParameter("reportRptHead");
        // exec returns false when the service fails; the else branch then prints svr.message() as
        // a PDF, so the caller still receives a document.
        if (svr.exec("TBNo_", tbNo)) {
            TranDAReport_CW export = new TranDAReport_CW(getResponse());

            List<DataSet> list = new LinkedList<>();
            DataSet dataOut = svr.dataOut();
            DataSet data = new DataSet();
            while (dataOut.fetch()) {
                // A new group opens at records 1, 4, 7 and so on; for example, 7 detail rows give
                // groups of rows 1-3, 4-6 and 7.
                if ((dataOut.recNo() - 1) % 3 == 0) {
                    // The eof check keeps a set with no rows out of the list, which matters at
                    // record 1 when the initial set is still empty.
                    if (!data.eof()) {
                        list.add(data);
                    }
                    data = new DataSet();
                }
                DataRow head = dataOut.head();
                // A null or empty reportRptHead leaves OurCorpName_ as the service returned it.
                // Otherwise the printed company name is replaced, and the change lands on
                // dataOut's own head.
                if (!"".equals(reportRptHead) && reportRptHead != null)
                    head.setValue("OurCorpName_", reportRptHead);
                // Copying the head on every row gives each group the full order heading, whichever
                // row opened it.
                data.head().copyValues(head);
                data.append().copyRecord(dataOut.current());
            }
            // The last group holds the remaining one to three rows and is never added inside the
            // loop, so it must be flushed here or those rows would be lost.
            if (!data.eof()) {
                list.add(data);
            }
            export.setList(list);
            // The exporter already holds all groups through setList; list.get(0) is the first
            // three-row group.
            export.export(list.get(0));
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Uses the same three-row grouping and head override as exportPdf_CW but renders through the
     * YM exporter, so changes to the grouping rule must be made in both methods.
     */
    public void exportPdf_YM() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        String reportRptHead = getRequest().getParameter("reportRptHead");
        if (svr.exec("TBNo_", tbNo)) {
            TranDAReport_YM export = new TranDAReport_YM(getResponse());

            List<DataSet> list = new LinkedList<>();
            DataSet dataOut = svr.dataOut();
            DataSet data = new DataSet();
            while (dataOut.fetch()) {
                if ((dataOut.recNo() - 1) % 3 == 0) {
                    if (!data.eof()) {
                        list.add(data);
                    }
                    data = new DataSet();
                }
                DataRow head = dataOut.head();
                if (!"".equals(reportRptHead) && reportRptHead != null)
                    head.setValue("OurCorpName_", reportRptHead);
                data.head().copyValues(head);
                data.append().copyRecord(dataOut.current());
            }
            if (!data.eof()) {
                list.add(data);
            }
            export.setList(list);
            export.export(list.get(0));
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Passes the service result to the image layout unchanged; reportRptHead is not read, so the
     * company name stays as the service returned it.
     */
    public void exportPDF184013_DA_Image() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDAReport_184013_Image export = new TranDAReport_184013_Image(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA17 A4 layout. When reportRptHead is non-empty, it replaces OurCorpName_ in the head before
     * the whole result set is exported.
     */
    public void exportPDF_DA17_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranDAReport_DA17_A4(getResponse());
            // The override is written into svr.dataOut()'s head, which is the same DataSet passed
            // to export below.
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA25 layout with the service data unchanged and no company-name override.
     */
    public void exportPdf_DA25() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDAReport_DA25 export = new TranDAReport_DA25(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA04 A4 layout, with the optional reportRptHead override applied to the head before export.
     */
    public void exportDA04_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDA04_A4_Report export = new TranDA04_A4_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA10 A4 layout, with the optional reportRptHead override applied to the head before export.
     */
    public void exportPdf_DA10_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDAReport_DA10_A4 export = new TranDAReport_DA10_A4(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA13 L2 layout. The exporter also receives the current corporation number from getCorpNo(),
     * besides the optional head override.
     */
    public void exportPdf_DA13_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDAReport_DA13_L2 export = new TranDAReport_DA13_L2(getResponse(), getCorpNo());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA18 A4 layout, with the optional reportRptHead override applied to the head before export.
     */
    public void exportPdf_DA18_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDAReport_DA18_A4 export = new TranDAReport_DA18_A4(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA27 A4 layout, with the optional reportRptHead override applied to the head before export.
     */
    public void exportDA27_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDA27_A4_Report export = new TranDA27_A4_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA26 A4 layout, with the optional reportRptHead override applied to the head before export.
     */
    public void exportDA26_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDA26_A4_Report export = new TranDA26_A4_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA16 L2 layout with the service data unchanged and no company-name override.
     */
    public void exportPdf_DA16_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            Tran_DA16_L2_Report export = new Tran_DA16_L2_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA22 A4 layout with the service data unchanged and no company-name override.
     */
    public void exportPdf_DA22_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDAReport_DA22_A4 export = new TranDAReport_DA22_A4(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA11 L2 layout. Like DA13 L2, it passes getCorpNo() to the exporter and applies the optional
     * head override.
     */
    public void exportPdf_DA11_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        String reportRptHead = getRequest().getParameter("reportRptHead");
        if (svr.exec("TBNo_", tbNo)) {
            TranReportDA11_L2 export = new TranReportDA11_L2(getResponse(), getCorpNo());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA15 A4 layout, with the optional reportRptHead override applied to the head before export.
     */
    public void exportPdf_DA15_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranReportDA15_A4 export = new TranReportDA15_A4(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA19 A4 layout with the service data unchanged and no company-name override.
     */
    public void exportDA19_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranReportDA19_A4 export = new TranReportDA19_A4(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA20 A4 layout with the service data unchanged and no company-name override.
     */
    public void exportPdf_DA20_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranReportDA20_A4 export = new TranReportDA20_A4(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA21 A4 layout with the service data unchanged and no company-name override.
     */
    public void exportPdf_DA21_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranReportDA21_A4 export = new TranReportDA21_A4(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA28 A4 layout with the service data unchanged and no company-name override.
     */
    public void exportPdf_DA28_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDAReport_DA28_A4 export = new TranDAReport_DA28_A4(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA31 A4 layout, with the optional reportRptHead override applied to the head before export.
     */
    public void exportPdf_DA31_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranReportDA31_A4 export = new TranReportDA31_A4(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA32 A4 layout, with the optional reportRptHead override applied to the head before export.
     */
    public void exportPdf_DA32_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranReportDA32_A4 export = new TranReportDA32_A4(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA33 A4 layout with the service data unchanged and no company-name override.
     */
    public void exportPdf_DA33_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranReportDA33_A4 export = new TranReportDA33_A4(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA34 A4 layout. Before export, the detail rows are edited in place, two blank rows are
     * appended, and the optional company-name override is applied.
     */
    public void exportPdf_DA34_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            DataSet dataOut = svr.dataOut();
            // Each fetched row is rewritten in place. For example, OriUP_ 12 with Volume_ 0.5
            // gives AreaOriUP 24 before rounding by Utils.roundTo at -4.
            while (dataOut.fetch()) {
                // 成品类使用英文描述
                if (Lang.as("成品类").equals(dataOut.getString("Class1_"))) {
                    dataOut.setValue("Desc_", dataOut.getString("EnDesc_"));
                }
                // 按体积折算单价，体积为0时记为0
                dataOut.setValue("AreaOriUP", dataOut.getDouble("Volume_") == 0 ? 0 : Utils.roundTo(dataOut.getDouble("OriUP_") / dataOut.getDouble("Volume_"), -4));
            }
            // Positions on the last record so that recNo, read right after each append, continues
            // the existing numbering.
            dataOut.last();
            // 末尾追加2个空行
            for (int i = 0; i < 2; i++) {
                dataOut.append();
                // It_ takes the new row's record number, so an order with 5 detail rows gets
                // padding rows numbered 6 and 7.
                dataOut.setValue("It_", dataOut.recNo());
                dataOut.setValue("Desc_", "").setValue("Spec_", "");
                dataOut.setValue("Num1_", 0).setValue("OriUP", 0).setValue("OriAmount_", 0);
                // ShowNull is set only on these appended rows, which marks them apart from the
                // real detail rows.
                dataOut.setValue("Remark_", "").setValue("ShowNull", true);
            }
            TranReportDA34_A4 export = new TranReportDA34_A4(getResponse());
            // The override comes after padding and touches only the head, so the appended rows are
            // unaffected.
            if (!Utils.isEmpty(reportRptHead))
                dataOut.head().setValue("OurCorpName_", reportRptHead);
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Prints BOM details for ticked order lines instead of a whole order. Each line gets its own
     * DataSet with a rebuilt head, and the exporter receives the full list.
     */
    public void exportPdf_DA35_A4() throws DocumentException, IOException, DataValidateException, WorkingException {
        // With no ticked checkbox the parameter array is null, and a validation error is raised
        // before any service call.
        String[] checkboxNames = getRequest().getParameterValues("checkboxName");
        if (checkboxNames == null)
            throw new DataValidateException(Lang.as("请先勾选需要打印的明细！"));
        List<DataSet> list = new ArrayList<>();
        ReportOptions app = new ReportOptions(this);
        UserList userList = SpringBean.get(UserList.class);
        // Lines are taken in request order; with 7 ticked lines, indexes 0 to 4 are printed and 5
        // and 6 are ignored.
        for (int i = 0; i < checkboxNames.length; i++) {
            // 最多打印5条明细
            if (i == 5)
                break;
            // Each value joins order number and line number with a backtick, for example DA001`3
            // gives tbNo DA001 and It_ 3.
            String[] vars = checkboxNames[i].split("`");
            String tbNo = vars[0];
            String it = vars[1];
            // Each line runs getBomDetail on a fresh service. Any failure aborts the whole export
            // with the service message, and since export is only called after the loop, nothing is
            // written for the earlier lines.
            LocalService svr = new LocalService(this, TradeServices.TAppTranDA.getBomDetail);
            if (!svr.exec(this, DataRow.of("TBNo_", tbNo, "It_", it)).isOk())
                throw new WorkingException(svr.message());
            DataSet dataOut = svr.dataOut();
            DataRow dataRow = dataOut.head();
            // The new head takes selected fields from the service head, plus the company name from
            // ReportOptions and the printing user's name from UserList. All BOM rows from the
            // service are then appended below it.
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("TBDate_", dataRow.getFastDate("TBDate_"));
            dataSet.head().setValue("TBNo_", tbNo);
            dataSet.head().setValue("Num_", dataRow.getDouble("Num_"));
            dataSet.head().setValue("PartCode_", dataRow.getString("PartCode_"));
            dataSet.head().setValue("Desc_", dataRow.getString("Desc_"));
            dataSet.head().setValue("Spec_", dataRow.getString("Spec_"));
            dataSet.head().setValue("CorpName_", app.getCorpName());
            dataSet.head().setValue("PrintUser_", userList.getName(getUserCode()));
            dataSet.head().setValue("ImageUrl_", dataRow.getString("ImageUrl_"));
            dataSet.appendDataSet(dataOut);
            list.add(dataSet);
        }
        TranReportDA35_A4 export = new TranReportDA35_A4(getResponse());
        export.setList(list);
        // The two secondary datasets are loaded from JSON held by the first item: field Out1 of
        // its first record and Out2 of its second record.
        export.dataOutL1().setJson(list.get(0).records().get(0).getString("Out1"));
        export.dataOutL2().setJson(list.get(0).records().get(1).getString("Out2"));
        // The exporter holds every item through setList and receives the first one as its main
        // data.
        export.export(list.get(0));
    }

    /**
     * Leaves handling of funcCode to the inherited callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
