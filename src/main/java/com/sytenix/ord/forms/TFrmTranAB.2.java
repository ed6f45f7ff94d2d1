package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableLotNoCanModify;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormSearch;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.ord.forms.BarcodeScan;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.utils.TradeTools;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    public interface Plugin_TFrmTranAB_prodayDetail extends Plugin {

        void prodayDetail_attachSearch(IForm form, UIFormSearch uiSearch);

        List<AbstractField[]> prodayDetail_attachGrid(DataGrid dataGrid, int status);
    }

    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private TradeTools tradeTools;

    public IPage prodayDetail() {
        var page = new UICustomPage(this);

        var toolbar = page.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("维护批号产品分箱数据信息"));

        // All pages of this form share the "TFrmTranAB.modify" buffer for each user. tbNo, status
        // and title must already be stored there by the modify page, or this page shows only an
        // error message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            var tbNo = page.getValue(buff, "tbNo");
            var value = page.getValue(buff, "status");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage(Lang.as("缓存异常，单号为空，请重新进入此页面！"));
                return page;
            }
            if (Utils.isEmpty(value)) {
                page.setMessage(Lang.as("缓存异常，单据状态为空，请重新进入此页面！"));
                return page;
            }
            // parseInt throws if the buffered status is not numeric; only status 0 makes the
            // detail lines editable and adds the save, submit, copy and delete actions.
            var status = Integer.parseInt(value);
            var footer = page.getFooter();
            if (status == 0) {
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton(Lang.as("保存"),
                        "javascript:updateData('TFrmTranAB.saveProdayDetail')");
                footer.addButton(Lang.as("生效"), "TFrmTranAB.prodayDetail?submit1=true");

                // 产品条码扫码框
                var bs = new BarcodeScan();
                bs.setOwner(footer);
                // The script selects the scan box text on load and on click, so each new scan
                // replaces the previous code, and auto-save posts to saveProdayDetail.
                page.addScriptCode(html -> {
                    html.print("$('#%s').select();", bs.getId());
                    html.print(
                            "$('#%s').click(function(){$(this).select();});",
                            bs.getId());
                    html.println(
                            "initAutoSave('TFrmTranAB.saveProdayDetail');");
                });
            }
            var header = page.getHeader();
            header.addLeftMenu("TFrmTranAB.modify?tbNo=" + tbNo,
                    Lang.as("修改进货单"));
            var title = page.getValue(buff, "title");
            header.setPageTitle(
                    Utils.isEmpty(title) ? Lang.as("分箱数据维护") : title);

            var section2 = new UISheetUrl(toolbar);
            var url1 = section2.addUrl();
            url1.setName(Lang.as("打印标签"));
            url1.setSite("javascript:submitForm('form2')");

            // 送检
            section2.addUrl().setSite("TFrmTranAB.submission")
                    .setName(Lang.as("送检")).putParam("tbNo", tbNo);

            page.addScriptFile("js/base/product/FrmPartDayTarget.js");
            page.addScriptCode((html) -> html.print("trCheck();"));

            //插件
            var plugins = PluginFactory.getPlugins(this, Plugin_TFrmTranAB_prodayDetail.class);


            var search = page.createSearch(buff);
            var fdTBNo = new StringField(search, Lang.as("进货单号"), "TBNo_");
            fdTBNo.setReadonly(true);
            search.current().setValue("TBNo_", tbNo);

            plugins.forEach(d -> d.prodayDetail_attachSearch(this, search));

            // Submitting sets the document status to 1. On failure it goes back to this page with
            // the message; on success it returns to the modify page of the same document.
            var submit = getRequest().getParameter("submit1");
            if (submit != null && "true".equals(submit)) {
                var headIn = new DataRow();
                headIn.setValue("TBNo_", tbNo).setValue("Status_", 1);
                var svr = StockServices.TAppTranAB.update_status.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmTranAB.prodayDetail");
                } else {
                    buff.setValue("msg", Lang.as("单据生效成功！"));
                    return new RedirectPage(this, "TFrmTranAB.modify").put("tbNo", tbNo);
                }
            }

            var headIn = search.current();
            var svr = StockServices.TAppTranAB.searchProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            var dataOut = svr.dataOut();

            var form2 = new UIForm(page.getContent());
            form2.setId("form2");
            form2.addHidden("tbNo", tbNo);
            form2.setAction("TFrmTranAB.sendPrint");
            form2.addHidden("status", "0");
            form2.addHidden("class", "TExportTranOP");
            form2.addHidden("printClassName", "TRptTranOPDetail");
            var grid = page.createGrid(form2, dataOut);

            // 选择
            var select = new CustomField(grid, Lang.as("选择"), 2);
            select.setAlign("center").setShortName("");
            select.createText((row, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>",
                        row.getString("UID_"));
            });

            new StringField(grid, Lang.as("商品编号"), "PartCode_", 0);
            new StringField(grid, "UID_", "UID_", 0);

            var it = new ItField(grid);
            // 品名规格
            var fdPartCode = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            fdPartCode.setShortName("").setWidth(10);
            // 描述
            var fdEnDesc = new StringField(grid, Lang.as("描述"), "EnDesc_", 8);
            fdEnDesc.setReadonly(status != 0);
            // 批号
            var fdLotNo = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
            fdLotNo.setReadonly(!EnableLotNoCanModify.isOn(this));
            // 数量
            var fdNum = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            fdNum.setReadonly(status != 0);

            // 采购单号
            var fdOrdNo = new TBLinkField(grid, Lang.as("采购单号"), "OrdNo_",
                    "OrdIt_");

            List<AbstractField[]> colList = new ArrayList<AbstractField[]>();
            // Plugin columns are collected here but are laid out only in the phone layout below;
            // on desktop the column layout loaded from storage decides what is shown.
            plugins.forEach(d -> colList.addAll(d.prodayDetail_attachGrid(grid, status)));

            // 备注
            var fdRemark = new StringField(grid, Lang.as("备注"), "Remark_", 9);
            fdRemark.setReadonly(status != 0);
            // 复制
            OperaField opera1 = null;
            // 删除
            OperaField opera2 = null;
            if (status == 0) {
                opera1 = new OperaField(grid);
                opera1.setValue(Lang.as("复制")).setShortName("");
                opera1.createUrl((row, url) -> {
                    url.setSite("TFrmTranAB.copyDetailItem");
                    url.putParam("uid", row.getString("UID_"));
                });

                opera2 = new OperaField(grid);
                opera2.setField("fdDelete").setValue(Lang.as("删除")).setShortName(
                        "");
                opera2.createUrl((row, url) -> {
                    url.setSite("TFrmTranAB.deleteDetailItem");
                    url.putParam("uid", row.getString("UID_"));
                });
            }

            if (getClient().isPhone()) {
                // opera1 and opera2 are null when the document is not editable; addItem receives
                // them as they are.
                grid.addLine().addItem(select, it, fdPartCode, opera1, opera2);
                grid.addLine().addItem(fdEnDesc, fdLotNo).setTable(true);
                grid.addLine().addItem(fdNum, fdOrdNo).setTable(true);
                colList.forEach(d -> grid.addLine().addItem(d));
                grid.addLine().addItem(fdRemark).setTable(true);
            } else {
                var gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmTranAB.prodayDetail", null, true);
            }

            var section3 = new UISheetUrl(toolbar);
            // 表格自定义
            section3.addUrl().setName(Lang.as("表格自定义"))
                    .setSite("TFrmTranAB.setExecuteProdayDetail");

            // The message is cleared after it is shown once, so a message set before a redirect
            // appears on exactly one page load.
            var msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    public void saveProdayDetail() throws IOException {
        var result = new ResultMessage();

        var val = getRequest().getParameter("data");
        var dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty or missing data payload is rejected before the buffer is opened, so nothing is
        // sent to the save service.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            var tbNo = buff.getString("tbNo");
            var dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            // Client rows are copied in full under a head that carries the buffered tbNo, not a
            // document number sent by the client.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            var svr = ManufactureServices.TAppODToTB.saveProdayDetail.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        getResponse().getWriter().print(result);
    }

    public IPage copyDetailItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            var uid = getRequest().getParameter("uid");
            var headIn = new DataRow();
            headIn.setValue("UID_", uid);
            var svr = ManufactureServices.TAppODToTB.copyProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("复制成功！"));
            }
            // Copy and delete both send the result back through the buffer and redirect, so the
            // message appears on the reloaded list.
            return new RedirectPage(this, "TFrmTranAB.prodayDetail");
        }
    }

    public IPage deleteDetailItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            var uid = getRequest().getParameter("uid");
            var headIn = new DataRow();
            headIn.setValue("UID_", uid);
            var svr = ManufactureServices.TAppODToTB.deleteProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "TFrmTranAB.prodayDetail");
        }
    }

    // 保存单据修改
    public Object saveData() throws IOException {
        var rm = new ResultMessage();
        // 获取前端传递来的data参数
        var val = getRequest().getParameter("data");
        var dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            var tbNo = dataSet.head().getString("TBNo_");
            // Only an empty string is rejected here; any other number that does not exist is
            // stopped by the download service below.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // 读取原单据资料
            var svr1 = new LocalService(this,
                    StockServices.TAppTranAB.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            var dataOut = svr1.dataOut();
            var isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            var currency = dataOut.head().getString("Currency_");
            // 表头数据复制
            dataOut.head().copyValues(dataSet.head());
            // 准备要复制的字段
            var cwctrl = EnableTranDetailCW.isOn(this);
            var multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AB);
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Num1_", "QCRetNum_", "Quality_", "Discount_",
                    "OriUP_", "OriAmount_", "Remark_", "IsFree_", "BoxOriUP_", "ProductionDate_",
                    "RDCode_", "DefaultCW_")) {
                defs.add(code);
            }
            // 按序号定位原记录并复制数据
            dataSet.first();
            while (dataSet.fetch()) {
                // Rows are checked one at a time, so an invalid row stops the save after earlier
                // rows were already copied into dataOut in memory; nothing is sent to the modify
                // service until every row passes.
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(
                            String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString("Num_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(
                            String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString("OriUP_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Rows are matched to the stored document by It_, not by position, so the client
                // may send any subset of rows in any order; an It_ missing from the stored lines
                // rejects the whole save.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Lines added by barcode scan are refused here before any of their fields are
                // copied, so such a line keeps its stored values.
                if (tradeTools.verifyScanAB(this, dataOut.getString("PurNo_"),
                        dataOut.getString("PurIt_"), tbNo)) {
                    rm.setMessage(
                            Lang.as("该项是通过扫描条码添加，不允许手动修改，请通过扫描方式操作！"));
                    rm.setResult(false);
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Only the fields listed in defs are taken from the client row; other columns of
                // the stored line, such as PurNo_ and PurIt_, keep their downloaded values.
                dataOut.copyRecord(dataSet.current(), defs);
                if (cwctrl && dataSet.fields().exists("CWCode_"))
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                // roundTo takes a negative digit count, so oriUPPoint 4 rounds to four decimals,
                // for example 1.234567 becomes 1.2346. Prices are rounded before the amounts below
                // use them, so each amount matches the stored price.
                dataOut.setValue("OriUP_",
                        Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                dataOut.setValue("BoxOriUP_",
                        Utils.roundTo(dataOut.getDouble("BoxOriUP_"), -oriUPPoint));
                // 如果是赠品数量所有的数量都会变成赠量
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                    // 保存分箱的金额
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    // SpareNum_ is reset here so a line that is switched off free does not keep
                    // the spare quantity from before.
                    dataOut.setValue("SpareNum_", 0);
                    // 更新金额
                    if (isOrderMenu) {
                        // Under these two corporate conditions OriAmount_ is not recalculated and
                        // keeps whatever value was copied from the client or stored before.
                        if (!"224005".equals(getCorpNo()) && !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                    dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                        // The box amount is recalculated only when multi-unit quoting is on;
                        // otherwise BoxOriAmount_ keeps its copied value.
                        if (multiQuote)
                            // 保存分箱的金额
                            dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                    dataOut.getDouble("BoxOriUP_") * dataOut.getDouble("Num1_")));
                    } else {
                        // Without the currency menu the amount is rounded to a fixed two decimals,
                        // for example 3 × 1.235 = 3.705 becomes 3.71 (subject to double rounding),
                        // instead of being formatted by currency.
                        if (!"224005".equals(getCorpNo()) && !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                            dataOut.setValue("OriAmount_",
                                    Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                        if (multiQuote)
                            // 保存分箱的金额
                            dataOut.setValue("BoxOriAmount_",
                                    Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                    }
                }
            }
            var svr = StockServices.TAppTranAB.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            // WHCode_ is stored in the buffer even when the save fails, so other pages of this
            // form see the warehouse that was submitted.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return new JsonPage(this).setData(rm);
        }
    }
}
