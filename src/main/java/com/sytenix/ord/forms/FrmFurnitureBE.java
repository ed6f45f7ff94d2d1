/*
 * Runs a phone-only shipment scan for furniture retail orders, with a PC entry that only tells the
 * user to switch to a phone. execute_phone takes an order number, checks it with the checkTBNo
 * service, then redirects to scan with the number as tbNo. scan sends each submitted serial number
 * to the scan service, then loads the order lines with download and splits them into a pending
 * grid and a scanned grid. The delete link on each scanned row calls deleteScan, which stores the
 * outcome under "msg" in the same "FrmFurnitureBE.scan" buffer and redirects back to scan, which
 * shows that message once.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.phone.Block104;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "出货扫描(家具)", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmFurnitureBE extends CustomForm {

    /**
     * Desktop entry point: it builds no form and only shows the phone-only notice, both in the
     * toolbar help and as the page message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("出货扫描(家具)"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("出货扫描(家具)暂不支持在电脑上使用，请使用手机操作！"));

        jspPage.setMessage(Lang.as("出货扫描(家具)暂不支持在电脑上使用，请使用手机操作！"));
        return jspPage;
    }

    /**
     * Phone entry point: it renders the order-number form and, once the search button is pressed,
     * validates the number before moving on to scan.
     */
    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("出货扫描(家具)"));
        // The buffer is scoped to the current user and this form name and goes to getValue below;
        // try-with-resources closes it on every early return as well.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmFurnitureBE")) {
            jspPage.addScriptFile("js/retail/FrmFurnitureBE.js");
            jspPage.addCssFile("css/TFrmProSearch-phone-1.css");
            // page_init is not defined here, so this call relies on the script file added just
            // above.
            jspPage.addScriptCode((html) -> {
                html.print("page_init();");
            });

            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            UIForm acform = new UIForm(box1);
            acform.setAction("FrmFurnitureBE");
            acform.setId("form1");
            String tbNo = jspPage.getValue(buff, "TBNo_");

            Block104 line1 = new Block104(acform);
            line1.getInput().setId("TBNo_");
            line1.getInput().setName("TBNo_");
            line1.getInput().setValue(tbNo);
            line1.getInput().setAutofocus(true);
            line1.getInput().setPlaceholder(Lang.as("请输入零售单号"));
            line1.getSubmit().setName("submit");
            line1.getSubmit().setValue("search");

            Block901 card2 = new Block901(box1);
            card2.addLine(Lang.as("请您先输入零售单号点击搜索，或点击输入框前方的扫一扫图标，打开相机扫零售单的条码"));
            card2.addLine(Lang.as("注意："));
            card2.addLine(Lang.as("1、扫描仅允许检查生效的零售单，不支持草稿单扫描"));
            card2.addLine(Lang.as("2、撤销已经生效的零售单，系统将清空该零售单的扫描记录"));

            // A missing submit parameter means the page was opened rather than posted, so the bare
            // form is returned without checking the order number.
            String submit = getRequest().getParameter("submit");
            if (submit == null) {
                return jspPage;
            }

            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("零售单号不允许为空"));
                return jspPage;
            }

            // The order is checked on the server before leaving this page, so a failing number
            // keeps the user on the form with the service's message.
            ServiceSign svr = TradeServices.SvrFurnitureBE.checkTBNo.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // The number travels in the query string as tbNo, which is the key scan reads it from.
            return new RedirectPage(this, "FrmFurnitureBE.scan?tbNo=" + tbNo);
        }
    }

    /**
     * Scan page: it records one serial number per submit, then always redraws both grids from
     * fresh download data.
     */
    public IPage scan() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmFurnitureBE", Lang.as("出货扫描(家具)"));
        header.setPageTitle(Lang.as("扫描明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可点击搜索框输入商品序列号进行查询"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("扫描"), "javascript:scanBarcode()");
        // The buffer name matches the one deleteScan writes its "msg" into, which is how the
        // delete result reaches this page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmFurnitureBE.scan")) {
            jspPage.addScriptFile("js/retail/FrmFurnitureBE.js");
            jspPage.addCssFile("css/TFrmProSearch-phone-1.css");

            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            UIForm acform = new UIForm(box1);
            acform.setAction("FrmFurnitureBE.scan");
            acform.setId("form1");
            String tbNo = jspPage.getValue(buff, "tbNo");
            String serialNumber = jspPage.getValue(buff, "SerialNumber_");

            Block104 line1 = new Block104(acform);
            line1.getInput().setId("SerialNumber_");
            line1.getInput().setName("SerialNumber_");
            line1.getInput().setValue(serialNumber);
            line1.getInput().setAutofocus(true);
            line1.getInput().setPlaceholder(Lang.as("请扫描或输入商品序列号"));
            line1.getSubmit().setName("submit");
            line1.getSubmit().setValue("search");
            line1.getSubmit().setText(Lang.as("确定"));

            // A scan is recorded only when the form was posted; a plain visit or the redirect from
            // deleteScan goes straight to the download below.
            String submit = getRequest().getParameter("submit");
            if (submit != null) {
                ServiceSign svr = TradeServices.SvrFurnitureBE.scan.callLocal(this,
                        DataRow.of("SerialNumber_", serialNumber, "TBNo_", tbNo));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    // playWarnVoice and playSuccessVoice come from the same script file, giving
                    // audible feedback to a user scanning without watching the screen.
                    jspPage.addScriptCode((html) -> {
                        html.print("playWarnVoice();");
                    });
                } else {
                    jspPage.setMessage(Lang.as("扫描成功！"));
                    jspPage.addScriptCode((html) -> {
                        html.print("playSuccessVoice();");
                    });
                    buff.setValue("success", false);
                }
            }

            // The download runs after any scan, so the counts include the item just scanned; on
            // failure the page returns with no grids and its message replaces any scan result.
            ServiceSign svr = TradeServices.SvrFurnitureBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                jspPage.addScriptCode((html) -> {
                    html.print("playWarnVoice();");
                });
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataSet dataSet1 = new DataSet(); // 待扫描的商品
            DataSet dataSet2 = new DataSet(); // 已扫描的商品
            dataOut.first();
            while (dataOut.fetch()) {
                // A line may land in both grids: with Num_ 3 and CheckNum 1 it is pending and also
                // scanned, with CheckNum 3 only scanned, and with CheckNum 0 only pending.
                if (dataOut.getDouble("CheckNum") < dataOut.getDouble("Num_")) {
                    dataSet1.append().copyRecord(dataOut.current());

                    // 已经扫描的数量>0,就插入到已经扫描的dataSet中
                    if (dataOut.getDouble("CheckNum") > 0) {
                        dataSet2.append().copyRecord(dataOut.current());
                    }
                } else {
                    dataSet2.append().copyRecord(dataOut.current());
                }
            }

            UILabel lb1 = new UILabel(jspPage.getContent());
            lb1.setText(String.format("<b>%s</b>", Lang.as("待扫描商品：")));
            DataGrid grid1 = new DataGrid(jspPage.getContent());
            grid1.setDataSet(dataSet1);

            ItField it = new ItField(grid1);
            DescSpecField col1 = new DescSpecField(grid1, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid1, Lang.as("单位"), "Unit_", 4);
            DoubleField col3 = new DoubleField(grid1, Lang.as("总数量"), "Num_");
            // NotFNum_ is shown as the download service returns it and is not computed from Num_
            // and CheckNum here.
            DoubleField col4 = new DoubleField(grid1, Lang.as("未扫数量"), "NotFNum_");

            grid1.addLine().addItem(it, col1, col2);
            grid1.addLine().addItem(col3, col4).setTable(true);

            UILabel lb2 = new UILabel(jspPage.getContent());
            lb2.setText(String.format("<b>%s</b>", Lang.as("已扫描商品：")));
            DataGrid grid2 = new DataGrid(jspPage.getContent());
            grid2.setDataSet(dataSet2);

            ItField it2 = new ItField(grid2);
            DescSpecField col5 = new DescSpecField(grid2, Lang.as("品名规格"), "PartCode_");
            col5.setShortName("");
            StringField col6 = new StringField(grid2, Lang.as("单位"), "Unit_", 4);
            DoubleField col7 = new DoubleField(grid2, Lang.as("总数量"), "Num_");
            DoubleField col8 = new DoubleField(grid2, Lang.as("已扫数量"), "CheckNum");

            OperaField opera = new OperaField(grid2);
            opera.setShortName("");
            opera.setValue(Lang.as("删除扫描"));
            // The link is built for each scanned row, sending the order number as beNo and that
            // row's PartCode_ as partCode, the two parameters deleteScan reads.
            opera.createUrl((rs, ur) -> {
                ur.setSite("FrmFurnitureBE.deleteScan");
                ur.putParam("beNo", tbNo);
                ur.putParam("partCode", rs.getString("PartCode_"));
            });

            grid2.addLine().addItem(it2, col5, col6, opera);
            grid2.addLine().addItem(col7, col8).setTable(true);

            // This message is written by deleteScan and is shown after any scan message; it is
            // reset to empty right away, so it appears only on the first load after the redirect.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Delete handler for one scanned product: it passes the order and part code to the service and
     * leaves the result for scan to show.
     */
    public IPage deleteScan() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmFurnitureBE.scan")) {
            String partCode = getRequest().getParameter("partCode");
            String beNo = getRequest().getParameter("beNo");
            ServiceSign svr = TradeServices.SvrFurnitureBE.deleteScan.callLocal(this,
                    DataRow.of("BENo_", beNo, "PartCode_", partCode));
            buff.setValue("msg", svr.isOk() ? Lang.as("删除成功！") : svr.message());

            // The redirect carries no tbNo parameter, so scan has to obtain the order number
            // through getValue with its buffer.
            return new RedirectPage(this, "FrmFurnitureBE.scan");
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
