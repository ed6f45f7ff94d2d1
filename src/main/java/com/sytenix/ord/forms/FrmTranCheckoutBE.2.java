package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import com.sytenix.stock.forms.lotNo.LotNo_BE;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.mqtt.MqttReportTopic;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.LinkBothField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.ord.forms.BarcodeScan;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.utils.TradeTools;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

/**
 * A prototype scope gives each request its own form instance.
 */
@Component
@Scope("prototype")
@Permission("sell.stock.out.retail")
@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {

    @Autowired
    private TradeTools tradeTools;

    private void initBottom(UICustomPage page, DataSet dataOut, ExportFile export) {
        int status = dataOut.head().getInt("Status_");
        String tbNo = dataOut.head().getString("TBNo_");
        UIFooter footer = page.getFooter();

        // 确认按钮的状态
        boolean readonly = (status != 0);

        UrlRecord printer = new UrlRecord();
		printer.setSite("FrmTranCheckoutBE.sendPrint");
		printer.putParam("service", export.getService());
		printer.putParam("key", export.getKey());
		printer.putParam("tbNo", tbNo);
		printer.putParam("class", "TExportTranBE");
		printer.putParam("printClassName", "TRptTranBE");
		printer.putParam("type", "TranBE");
        printer.setId("print");

        String forcePrint = UrlRecord.builder("FrmTranCheckoutBE.forcePrint")
                .put("tbNo", tbNo)
                .build().getUrl();

        // A draft order (status 0) prints through forcePrint. Any other status goes straight to
        // the export print URL.
        String printSite = status == 0 ? forcePrint : printer.getUrl();

        footer.addButton(Lang.as("F1 增加"), "FrmTranCheckoutBE.appendStep1");
        footer.addButton(Lang.as("F2 结账"), "FrmTranCheckoutBE.checkout").setReadonly(readonly);
        footer.addButton(Lang.as("F3 会员"), "FrmTranCheckoutBE.searchVipInfo").setReadonly(readonly);
        footer.addButton(Lang.as("F4 收款"), "FrmTranCheckoutBE.accounts").setReadonly(readonly);
        footer.addButton(Lang.as("F5 刷新"), "javascript:location.reload()");
        footer.addButton(Lang.as("F6 打印"), String.format("javascript:print('%s', %s);", printSite, status));
        UrlRecord cleaner = new UrlRecord();
        cleaner.setSite("FrmTranCheckoutBE.deleteAllBody").putParam("tbNo", tbNo);
        String delBodyUrl = String.format("javascript:showHrefConfirm('%s','%s','%s')",
                Lang.as("再次确认"), Lang.as("您确定清空购物车吗？"), cleaner.getUrl());
        footer.addButton(Lang.as("F8 清空"), delBodyUrl).setReadonly(readonly);

        // The pending-order count is read for every render of the footer.
        try (Redis redis = new Redis()) {
            int size = redis.hkeys(buildPendingOrderKey()).size();
            // 仅在单据为空时显示"取单"按钮
            if (dataOut.size() == 0 && size > 0) {
                footer.addButton(String.format("%s(<span style='color:red'>%s</span>)", Lang.as("F9 取单"), size),
                        "javascript:$('.stretch').click()").setReadonly(readonly);
            } else {
                UrlRecord pendingOrderUrl = new UrlRecord();
                pendingOrderUrl.setSite("FrmTranCheckoutBE.setPendingOrder").putParam("tbNo", tbNo);
                footer.addButton(Lang.as("F9 挂单"), pendingOrderUrl.getUrl()).setReadonly(readonly);
            }
        }
        footer.addButton(Lang.as("F11 全屏"), "javascript:setFullScreenTips();");
        // The barcode input is added only while the order is editable. The script selects its text
        // on load and on click, so the next scan replaces the old one.
        if (!readonly) {
            BarcodeScan bs = new BarcodeScan();
            bs.setWidth(6.5);
            bs.setOwner(footer);
            bs.setAction("FrmTranCheckoutBE.inputFromBarcode");
            page.addScriptCode((html -> {
                html.print("$('#%s').select();", bs.getId());
                html.print("$('#%s').click(function(){$(this).select();});", bs.getId());
            }));
        }
    }
    
    public IPage selectCus() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/checkoutBE/FrmTranCheckoutBE_selectCus.js");
        page.addScriptCode(html -> html.print("initTrEvent();"));
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE.searchVipInfo", Lang.as("选择会员卡号"));
        header.setPageTitle(Lang.as("选择客户"));

        DataRow headIn = new DataRow();

        // Downloads customers with disable 0 and fnl 1.
        headIn.setValue("disable", 0);
        headIn.setValue("fnl", 1);

        var svr = CrmServices.TAppCusInfo1.Download.callLocal(this, headIn);
        if (svr.isFail()) {
            page.setMessage(svr.dataOut().message());
            return page;
        }

        DataSet dataOut = svr.dataOut();

        UIForm form2 = new UIForm(page.getContent());
        form2.setId("form2");
        form2.addHidden("newStatus", "0");

        form2.addHidden("categoryTag", "cus1");
        var grid = page.createGrid(form2, dataOut);
        var it = new ItField(grid);

        LinkBothField col1 = new LinkBothField(grid, Lang.as("客户简称"), "ShortName_", "VineCorp_");
        col1.setShortName("");
        col1.createUrl((record, url) -> {
            url.setSite("CusInfo");
            url.putParam("code", record.getString("Code_"));
            url.putParam("url", this.getClass().getSimpleName());
        });

        RadioField col3 = new RadioField(grid, Lang.as("取价设置"), "OutUPLevel_", 6);
        col3.setAlign("center");
        col3.add(Lang.as("出厂价"), Lang.as("批发价"), Lang.as("零售价"), Lang.as("进货价"), Lang.as("会员价"));
        
        new StringField(grid, Lang.as("主责业务"), "SalesName_", 6);
        new DoubleField(grid, Lang.as("折扣率"), "Discount_", 4);
        DoubleField col6 = new DoubleField(grid, Lang.as("应收账款"), "ARAmount", 4);

        StringField col7 = new StringField(grid, Lang.as("状态"), "Final_", 3);
        col7.createText((record, html) -> {
            if (record.getBoolean("Final_"))
                html.print(Lang.as("已生效"));
            else
                html.print(Lang.as("未生效"));

        });

        DoubleField col8 = new DoubleField(grid, Lang.as("会员数量"), "CardNum_");

        OperaField opera2 = new OperaField(grid, Lang.as("选择"), 4);
        opera2.setShortName("");
        opera2.setValue(Lang.as("选择"));
        opera2.createUrl((rs, url) -> {
            url.setSite("TFrmVipCard.append");
            url.putParam("cusCode", rs.getString("Code_"));
            url.putParam("sourcePage", "FrmTranCheckoutBE.searchVipInfo");
        });

        // On phones the grid is laid out as three lines. Other clients use the default column
        // layout.
        if (getClient().isPhone()) {
            var line = grid.addLine();
            line.addItem(it, col1, opera2);
            var line2 = grid.addLine();
            line2.addItem(col3, col6).setTable(true);
            var line3 = grid.addLine();
            line3.addItem(col7, col8).setTable(true);
        }

        return page;
    }

    public IPage selectLotNo() {
        // A missing or non-numeric status parameter throws NumberFormatException.
        var status = Integer.parseInt(getRequest().getParameter("status"));
        var tbNo = getRequest().getParameter("tbNo");
        var page = Application.getBean(this, LotNo_BE.class);
        return page.selectLotNo(this, tbNo, status);
    }

    // 挂单
    public IPage setPendingOrder() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("零售单号为空，挂单失败！"));
                return new RedirectPage(this).setUrl("FrmTranCheckoutBE");
            }

            var downloadSvr = site.diteng.common.sign.TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (downloadSvr.isFail()) {
                buff.setValue("msg", downloadSvr.message());
                return new RedirectPage(this).setUrl("FrmTranCheckoutBE");
            }

            try (Redis redis = new Redis()) {
                String key = buildPendingOrderKey();
                // 最多缓存 10 单
                if (redis.hkeys(key).size() >= 10) {
                    buff.setValue("msg", Lang.as("挂起的单据不能超过10单"));
                    return new RedirectPage(this).setUrl("FrmTranCheckoutBE");
                }
                // The hash field is the order number, so holding the same order twice only updates
                // its time.
                redis.hset(key, tbNo, new Datetime().toString());
                // Each new hold resets the 24-hour expiry on the user's whole hash, which also
                // extends older holds.
                redis.expire(key, TimeUnit.HOURS.toSeconds(24));
            }
            buff.setValue("msg", String.format(Lang.as("%s 零售单已挂起，若需要继续操作，请点击取单！"), tbNo));
            return new RedirectPage(this).setUrl("FrmTranCheckoutBE.appendStep1");
        }
    }

    // 挂单在 redis 中的键名
    public String buildPendingOrderKey() {
        // The key is scoped to the user, e.g. FrmTranCheckoutBE.U001.pendingOrder, so each user
        // sees only their own held orders.
        return String.join(".", FrmTranCheckoutBE.class.getSimpleName(), getUserCode(), "pendingOrder");
    }

    public IPage delPendingOrder() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("零售单号为空，取单失败！ "));
                return new RedirectPage(this).setUrl("FrmTranCheckoutBE");
            }
            try (Redis redis = new Redis()) {
                // Retrieving an order removes it from the held list, then reopens the form on that
                // order number.
                redis.hdel(buildPendingOrderKey(), tbNo);
            }
            return new RedirectPage(this).setUrl("FrmTranCheckoutBE").put("tbNo", tbNo);
        }
    }

    // 获取 redis 中挂单
    public DataSet getPendingOrder() {
        DataSet dataSet = new DataSet();
        try (Redis redis = new Redis()) {
            Map<String, String> map = redis.hgetAll(buildPendingOrderKey());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // The row is appended before the download. If a download fails, the result ends
                // with a blank last row and the message, and no sort is applied.
                dataSet.append();
                var downloadSvr = site.diteng.common.sign.TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", entry.getKey()));
                if (downloadSvr.isFail()) {
                    return dataSet.setMessage(downloadSvr.message());
                }
                DataSet dataOut = downloadSvr.dataOut();
                dataSet.current().copyValues(dataOut.head());
                dataSet.setValue("suspend_time", entry.getValue());
                dataSet.setValue("body_size", dataOut.size());
            }
        }
        // Sorting is done on the stored time string, so its text order must match the time order.
        dataSet.setSort("suspend_time");
        return dataSet.setOk();
    }
    
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // Only an empty string is rejected here. A TBNo_ that is missing from the JSON is
            // passed on to the download service.
            if (("").equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            
            // When coming from easyEnrollBE with status 1, a pending buffered message stops the
            // save and is returned in its place.
            if (getRequest().getParameter("status") != null && "1".equals(getRequest().getParameter("status"))
                    && ("easyEnrollBE").equals(buff.getString("source")) && !("").equals(buff.getString("msg"))) {
				rm.setMessage(buff.getString("msg"));
				getResponse().getWriter().print(rm);
				return null;
			}
            var svr1 = site.diteng.common.sign.TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Head values sent by the client overwrite the downloaded head before the modify call.
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Discount_", "OriUP_", "OriAmount_", "IsFree_")) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                String[] row = new String[]{"Num_", "Discount_", "OriUP_"};
                for (String field : row) {
                    // All three numeric fields are checked before the line is touched. The first
                    // bad value ends the request, so nothing is saved.
                    if (Utils.isNotNumeric(dataSet.getString(field))) {
                        rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString(field)));
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                }
                
                // These checks apply only to lines already saved on the order. A line whose It_ is
                // not found is copied in below without the price or scan checks.
                if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                    // 不允许修改价格
                    if (dataOut.getInt("AllowDiscount_") == 0 && dataOut.getDouble("OriUP_") != dataSet.getDouble("OriUP_")) {
                        rm.setMessage(
                                String.format(Lang.as("商品【%s,%s】不允许修改单价！"), dataOut.getString("Desc_"), dataOut.getString("Spec_")));
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                    // 不允许修改数量: 该项是通过扫描添加的
                    if (dataOut.getDouble("Num_") != dataSet.getDouble("Num_") 
                        && tradeTools.verifyScanBE(this, tbNo, dataOut.getString("It_"))) {
                        rm.setMessage(Lang.as("该项是通过扫描条码添加，不允许手动修改数量，请通过扫描方式操作！"));
                        rm.setResult(false);
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                }

                // Only the six fields in defs are taken from the client. Every other column of the
                // line keeps the value downloaded from the service.
                dataOut.copyRecord(dataSet.current(), defs);
                // Only a zero Rate1_ is replaced, always with 1, so the division below never
                // divides by zero. The inner "> 0" test cannot be true for a value that just
                // equalled zero, so the else branch is the one that runs.
                if (dataOut.getDouble("Rate1_") == 0) {
                    if (dataOut.getDouble("Rate1_") > 0)
                        dataOut.setValue("Rate1_", dataOut.getDouble("Rate1_"));
                    else
                        dataOut.setValue("Rate1_", 1);
                }
                // Converts the base quantity into the secondary unit, e.g. Num_ 12 with Rate1_ 6
                // gives Num1_ 2. It relies on the guard above, so Rate1_ is at least non-zero
                // here.
                dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                // 赠品时金额改为零
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);
                    // Rounded to two decimals, e.g. 3 × 1.335 = 4.005 becomes about 4.01 (or 4.00,
                    // depending on how the double is stored).
                    dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                }
            }
            var svr = site.diteng.common.sign.TradeServices.TAppTranBE.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // The warehouse code is buffered even when the modify call failed.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    // 删除单身record
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
                TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsBE = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    // Numbers not present on the order are skipped without error.
                    if (dsBE.locate("It_", it)) {
                        // 用于安全产品联动
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(
                                    this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BC.name())
                            ).isOkElseThrow();
                        }
                        // Returning here means obj.modify is never called, so lines already
                        // deleted in this loop are not saved.
                        if (tradeTools.verifyScanBE(this, tbNo, it)) {
                            rm.setMessage(Lang.as("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式操作！"));
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                        dsBE.delete();
                    }
                }
            }
            // rm.setResult(true) runs even when the modify call fails. The failure shows only in
            // the message.
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else
                rm.setMessage(Lang.as("删除成功！"));
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        
        // 灭灯
        { 
            // Sends the display-off message only when a machine code is present, and does so
            // whether the deletion succeeded or not.
            getMachineCode().ifPresent(machineCode -> {
                String topic = MqttReportTopic.display(getCorpNo(), getUserCode(), machineCode);
                MqttReportTopic.publish(topic, MqttReportTopic.Display.灭灯.payload(0.0));
            });
        }
        return null;
    }
}
