/*
 * Builds a scan page that adds items to the user's newest draft document by barcode, or by lot
 * number for one customer plugin. execute reads the request, loads customer, warehouse and
 * document number from the per-user memory buffer for that document type, and resolves the scanned
 * code through PartStockSessionCache. When exactly one product matches, appendBody loads its
 * warehouse stock and adds it through TWebShopping.addDetail, and the page shows a quantity form
 * and product card. When the match is not unique, a selection grid is drawn instead. The
 * ScanBarcode holder carries barcode, quantity, matches and warn/success flags from the lookup
 * step to the rendering step.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.FormQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.entity.PartStockEntityCache;
import site.diteng.common.stock.entity.PartStockSessionCache;

/**
 * Scan form for retail stock-out. It is a Spring prototype bean, so each lookup gets a fresh
 * instance.
 */
@Webform(module = "TOrd", name = "条码扫描", group = MenuGroupEnum.其它工具)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TWebScanBarcode extends CustomForm {

    /**
     * Builds and returns the page in one pass. Request parsing and the item lookup always run
     * before any form or grid is rendered, because the rendering reads the ScanBarcode state that
     * the lookup fills in. Caught business exceptions become a page message plus the warn flag
     * rather than an error.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TWebScanBarcode.css");
        jspPage.addScriptFile("js/TWebScanBarcode.js");
        // Starts the client-side handling of form1 once the page loads; the function itself is
        // defined in the included script file.
        jspPage.addScriptCode(html -> {
            html.println("asyncSacn('content #form1');");
        });

        // 标题
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine(Lang.as("条码扫描"));

        // 请求数据
        var headIn = new DataRow();
        // A missing or unparsable num falls back to a quantity of 1. For example, num=abc gives
        // 1.0.
        headIn.setValue("num", Utils.strToDoubleDef(this.getRequest().getParameter("num"), 1));
        headIn.setValue("barcode", this.getRequest().getParameter("barcode"));
        headIn.setValue("barcode1", this.getRequest().getParameter("barcode1"));
        headIn.setValue("partCode", this.getRequest().getParameter("partCode"));
        // Boolean.parseBoolean returns false for null, so a missing checkbox or show flag reads as
        // false.
        headIn.setValue("spareStatus", Boolean.parseBoolean(this.getRequest().getParameter("spareStatus")));
        headIn.setValue("show", Boolean.parseBoolean(this.getRequest().getParameter("show")));

        ScanBarcode scanBarcode = new ScanBarcode();
        scanBarcode.setNum(headIn.getDouble("num"));
        scanBarcode.setBarcode(headIn.getString("barcode"));
        scanBarcode.setPartCode(headIn.getString("partCode"));

        // scanBarcode1 holds only the lot-number input (barcode1), which is used only when the
        // customer plugin and show=true are both active.
        ScanBarcode scanBarcode1 = new ScanBarcode();
        scanBarcode1.setBarcode(headIn.getString("barcode1"));

        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        ShoppingRecord sr = shop.getNewest();
        // Scanning needs an existing draft to write into. With none, the page returns with only a
        // message and no scan form.
        if (sr == null) {
            jspPage.setMessage(Lang.as("请先确定草稿订单，再执行条码扫描"));
            return jspPage;
        }

        var tb = sr.getTb();
        String cwCode; // 当前用户选定的预设仓库
        String tbNo;
        // The buffer key depends on the document type; tb=AE gives "TFrmTranAE.modify". appendBody
        // opens the same key again to read tbNo. try-with-resources closes the buffer after the
        // values are read.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                String.format("TFrmTran%s.modify", tb))) {
            scanBarcode.setCusCode(jspPage.getValue(buff, "cusCode"));
            cwCode = jspPage.getValue(buff, "cwCode");
            tbNo = jspPage.getValue(buff, "tbNo");

            var msg = jspPage.getValue(buff, "msg");
            // Shows a stored message only once: it is cleared in the buffer right after it is put
            // on the page.
            if (!"".equals(msg)) { // 如果有异常讯息，则显示并清空
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        var barcode = scanBarcode.getBarcode();
        var partCode = scanBarcode.getPartCode();
        var cusCode = scanBarcode.getCusCode();
        try {
            // A partCode in the request comes from a selection link or the quantity form, so it
            // skips the barcode search. isScan is true only when no num parameter was sent. The
            // quantity form posts num, so a save from it is not treated as a fresh scan.
            if (!Utils.isEmpty(partCode)) {
                PartStockEntityCache part = Application.getBean(PartStockSessionCache.class).getByPartCode(this, cusCode, partCode);
                appendBody(jspPage, part, tb, cwCode, Utils.isEmpty(getRequest().getParameter("num")), scanBarcode);
            } else if (getRequest().getParameter("submit") != null) {

                // The combined barcode / lot-number mode needs both the customer plugin and
                // show=true. Any other case falls through to the plain barcode branch further
                // down.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && headIn.getBoolean("show")) {
                    // In this mode the barcode field takes priority. The lot-number field is read
                    // only when the barcode is empty.
                    if (!Utils.isEmpty(scanBarcode.getBarcode())) {
                        PartStockSessionCache list = Application.getBean(PartStockSessionCache.class);
                        List<PartStockEntityCache> items = list.getByBarcode(this, cusCode, barcode);

                        // 多个商品 suggests
                        if (items.isEmpty()) {
                            jspPage.setMessage(String.format(Lang.as("商品条码%s不存在！"), barcode));
                            scanBarcode.setWarn(true);
                        }
                        if (items.size() == 1) {
                            PartStockEntityCache part = items.get(0);
                            // A match on the box code means a whole box was scanned, so the
                            // quantity becomes the box content. For example, BoxNum_ 12 sets num
                            // to 12 instead of the requested value.
                            if (part.BoxCode_.equals(barcode)) {
                                scanBarcode.setNum(part.BoxNum_);
                            }
                            appendBody(jspPage, part, tb, cwCode, true, scanBarcode);
                        } else {
                            // Several matches are turned into records for selection, and
                            // appendBody is not called, so nothing is added yet.
                            List<PartStockEntityCache.PartStockRecord> items1 = items.stream().map(PartStockEntityCache::asPartInfoRecord).collect(Collectors.toList());
                            scanBarcode.setItems(items1);

                        }
                        // 返回物料列表到前端
                        DataSet dataSet = new DataSet();
                        // The raw matches are also copied into a DataSet, which the selection grid
                        // below uses as its data source.
                        items.forEach(item -> {
                            dataSet.createDataRow().loadFromEntity(item);
                        });

                        scanBarcode.setDataSet(dataSet);
                    } else {
                        if (!Utils.isEmpty(scanBarcode1.getBarcode())) {
                            String barcode1 = scanBarcode1.getBarcode();
                            String lotNo = "";
                            // A scanned URL must contain lotNoInfo; the lot number is everything
                            // after its first '='. For example, text ending in "?lot=L01" with no
                            // earlier '=' gives L01. Plain text is taken as the lot number itself.
                            if (barcode1.contains("http")) {
                                if (barcode1.indexOf("lotNoInfo") == -1) {
                                    jspPage.setMessage(Lang.as("您扫描的二维码不是批号二维码，请重新扫描"));
                                    return jspPage;
                                }
                                lotNo = barcode1.substring(barcode1.indexOf('=') + 1, barcode1.length());
                            } else {
                                lotNo = barcode1;
                            }
                            // 调用进出库以批号取出库中商品信息
                            DataRow param = DataRow.of("LotNo_", lotNo, "TBNo_", tbNo);
                            // The lot number is resolved by the stock service against the current
                            // draft number. The service adds the matching lines itself, so this
                            // form only reports the result.
                            ServiceSign svr = StockServices.SvrLotNo.appendBodyAndLotNoDetail.callLocal(this, param);
                            if (svr.isFail()) {
                                jspPage.setMessage(svr.dataOut().message());
                            } else {
                                jspPage.setMessage(Lang.as("添加批号商品成功！"));
                                // On success the shopping record is written with type AH, the
                                // draft number and the count of returned rows.
                                shop.write(TBType.AH, tbNo, svr.dataOut().size());
                            }
                        } else {
                            scanBarcode.setWarn(true);
                            jspPage.setMessage(Lang.as("条码不允许为空！"));
                        }
                    }
                } else {
                    // The plain branch checks for the empty string only; a missing barcode
                    // parameter (null) passes this test.
                    if ("".equals(scanBarcode.getBarcode())) {
                        scanBarcode.setWarn(true);
                        jspPage.setMessage(Lang.as("条码不允许为空！"));
                    } else {
                        PartStockSessionCache list = Application.getBean(PartStockSessionCache.class);
                        List<PartStockEntityCache> items = list.getByBarcode(this, cusCode, barcode);
                        // 多个商品(扫周转箱 循环添加商品) suggests
                        if (items.isEmpty()) {
                            jspPage.setMessage(String.format(Lang.as("商品条码%s不存在！"), barcode));
                            scanBarcode.setWarn(true);
                        }

                        if (items.size() == 1) {
                            PartStockEntityCache part = items.get(0);
                            if (part.BoxCode_.equals(barcode)) {
                                scanBarcode.setNum(part.BoxNum_);
                            }
                            appendBody(jspPage, part, tb, cwCode, true, scanBarcode);
                        } else {
                            List<PartStockEntityCache.PartStockRecord> items1 = items.stream().map(PartStockEntityCache::asPartInfoRecord).collect(Collectors.toList());
                            scanBarcode.setItems(items1);
                        }
                        // 返回物料列表到前端
                        DataSet dataSet = new DataSet();
                        items.forEach(item -> {
                            dataSet.createDataRow().loadFromEntity(item);
                        });

                        scanBarcode.setDataSet(dataSet);
                    }
                }
            }
        } catch (CusNotFindException | DataValidateException | WorkingException e) {
            jspPage.setMessage(e.getMessage());
            scanBarcode.setWarn(true);
        }

        UIDiv scanBox = new UIDiv(jspPage.getContent());
        scanBox.setCssClass("scanBox");

        UIForm form = new UIForm(scanBox);
        form.setId("form1");
        // The action keeps show=true so a resubmission stays in the combined mode; without it the
        // next post would fall back to the plain branch.
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && headIn.getBoolean("show")) {
            form.setAction("TWebScanBarcode?show=true");
        } else {
            form.setAction("TWebScanBarcode");
        }
        // tb goes back as a hidden field so the document type travels with the next submission.
        form.addHidden("tb", tb);

        UIDiv barcodeDiv = new UIDiv(form);
        new UILabel(barcodeDiv).setFor("barcode").setText(Lang.as("条码："));
        UIInput barcodeInput = new UIInput(barcodeDiv);
        barcodeInput.setValue(scanBarcode.getBarcode()).setInputType("search");
        barcodeInput.setName("barcode").setPlaceholder(Lang.as("仅支持条码扫描"));
        barcodeInput.setCssClass("barcode").setId("barcode").setCssProperty("autocomplete", "off").setCssProperty("onclick", "select()");

        // 叠加批号输入框
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && headIn.getBoolean("show")) {
            UIDiv barcodeDiv1 = new UIDiv(form);
            new UILabel(barcodeDiv1).setFor("barcode").setText(Lang.as("批号："));
            UIInput barcodeInput1 = new UIInput(barcodeDiv1);
            barcodeInput1.setValue(scanBarcode1.getBarcode()).setInputType("search");
            barcodeInput1.setName("barcode1").setPlaceholder(Lang.as("仅支持批号条码扫描"));
            barcodeInput1.setCssClass("barcode").setId("barcode1").setCssProperty("autocomplete", "off").setCssProperty("onclick", "select()");
        }

        UIDiv free = new UIDiv(form);
        free.setCssClass("free");
        new UILabel(free).setFor("spare").setText(Lang.as("赠品："));
        UISpan switchSpan = new UISpan(free);
        switchSpan.setCssClass("switch");
        UIInput spareInput = new UIInput(switchSpan);
        spareInput.setName("spareStatus").setInputType("checkbox");
        spareInput.setValue("true").setId("spare");
        // The gift switch is re-checked from the previous request, so it stays on across
        // consecutive scans.
        if (headIn.getBoolean("spareStatus")) {
            spareInput.setChecked(true);
        }
        new UILabel(switchSpan).setFor("spare").setText("<span></span>");

        new UIButton(form).setName("submit").setText(Lang.as("确定")).setValue("submit").setCssClass("submit");

        String device = getClient().getDevice();

        // The quantity form and product card appear only after appendBody has set a single item
        // and no candidate list exists.
        if (scanBarcode.getItems() == null && scanBarcode.getItem() != null) {
            // 只有当唯一商品被扫出才会有这个form，当多个商品的时候不允许出现这个div
            UIDiv footerForm = new UIDiv(scanBox);
            footerForm.setCssClass("footer-form");

            UIForm form2 = new UIForm(footerForm);
            form2.setId("form2");
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && headIn.getBoolean("show")) {
                form2.setAction("TWebScanBarcode?show=true");
            } else {
                form2.setAction("TWebScanBarcode");
            }

            // partCode and barcode are posted back, so a save takes the partCode branch of
            // execute. modifyNum is sent along with them.
            form2.addHidden("partCode", scanBarcode.getPartCode());
            form2.addHidden("barcode", scanBarcode.getBarcode());
            form2.addHidden("spareStatus", headIn.getString("spareStatus"));
            form2.addHidden("modifyNum", "true");

            UIDiv remarkDiv = new UIDiv(form2);
            new UISpan(remarkDiv).setText(Lang.as("备注："));
            new UIInput(remarkDiv).setName("remark");

            new UISpan(form2).setText(Lang.as("数量："));
            new UISpan(form2).setText("<a id='reduce' style='width: 3em'>-</a>").setCssClass("reducelabel");
            UIInput numInput = new UIInput(form2);
            // The current quantity prefills the field. For a box scan this is BoxNum_, and for an
            // AE draft on a scan it is the stock of the preset warehouse.
            numInput.setValue(String.valueOf(scanBarcode.getNum())).setName("num").setId("num").setCssProperty("required", "required");
            new UISpan(form2).setText("<a id='add' style='width: 3em'>+</a>").setCssClass("reducelabel");

            new UIButton(form2).setText(Lang.as("保存"));
            // The change link is offered only for BE documents.
            if (TBType.BE.name().equals(tb)) {
                new UIUrl(form2).setSite(String.format("TWebShopping.updateDetail?code=%s", tb)).setText(Lang.as("变更"))
                        .setCssProperty("style", "float: left;");
            }

            UIGroupBox component1 = new UIGroupBox(jspPage.getContent());
            component1.setId("component1");

            UIDiv cardInfo = new UIDiv(component1);
            cardInfo.setCssClass("cardInfo");
            new UILabel(cardInfo).setText(Lang.as("商品信息"));
            PartStockEntityCache.PartStockRecord partInfo = scanBarcode.getItem();
            new UIDiv(cardInfo).setText(String.format(Lang.as("品名规格：%s"), partInfo.getDescSpec()))
                    .setCssProperty("role", "line");
            new UIDiv(cardInfo).setText(String.format(Lang.as("价格：%s"), partInfo.getListUP()))
                    .setCssProperty("role", "line");
            new UIDiv(cardInfo).setText(String.format(Lang.as("单位：%s"), partInfo.getUnit()))
                    .setCssProperty("role", "line");

            UIDiv cardInfo2 = new UIDiv(component1);
            cardInfo2.setCssClass("cardInfo");
            DataSet cwCode_list = scanBarcode.getCWCode_list();
            // Returns at once when there is no warehouse stock data to list.
            if (cwCode_list == null || cwCode_list.eof()) {
                return jspPage;
            }
            for (DataRow record : cwCode_list.records()) {
                // Default_ holds the text "true" for the main warehouse, which gets the (主仓)
                // label.
                if ("true".equals(record.getString("Default_"))) {
                    new UIDiv(cardInfo2).setText(String.format(Lang.as("%s(主仓)：%s"), record.getString("CWCode_"),
                            record.getString("Stock_")));
                } else {
                    new UIDiv(cardInfo2)
                            .setText(String.format("%s：%s", record.getString("CWCode_"), record.getString("Stock_")));
                }
            }
        } else if (scanBarcode.getItems() != null && scanBarcode.getItem() == null) {
            // Candidate grid used when several products share the code. Its rows come from the
            // DataSet filled during the lookup.
            DataGrid grid = new DataGrid(jspPage.getContent());
            DataSet gridDs = scanBarcode.dataSet();
            grid.setDataSet(gridDs);

            StringField col = new StringField(grid, Lang.as("选择"), "chkPartCode", 2);
            col.setShortName("");
            col.setAlign("center");
            col.createText((ds, html) -> {
                html.println("<input type='checkbox' name='chkPartCode' value='%s'/>", ds.getString("Code_"));
            });
            new ItField(grid);
            StringField descCol = new StringField(grid, Lang.as("品名规格"), "Code_", 4);
            descCol.setAlign("center");
            descCol.createText((ds, html) -> {
                String descSpec = "";
                String spec = ds.getString("Spec_");
                String desc = ds.getString("Desc_");
                // Spec_ is appended only when it has non-blank text. For example, desc "Bolt" with
                // spec "M6" shows "Bolt，M6", and with a blank spec only "Bolt".
                if (spec.trim().isEmpty()) {
                    descSpec = desc;
                } else
                    descSpec = desc + "，" + spec;
                html.println("<a href='PartInfo?code=%s'>%s</a>", ds.getString("Code_"), descSpec);
            });
            col = new StringField(grid, Lang.as("价格"), "Code_", 2);
            col.setAlign("right");
            col.createText((ds, html) -> {
                html.println("<fmt:formatNumber pattern='#,##0.##'>%s</fmt:formatNumber>", ds.getDouble("OriUP_"));
            });

            StringField fd = new StringField(grid, Lang.as("商品单位"), "Unit_", 2);
            fd.setAlign("center");
            DoubleField col1 = new DoubleField(grid, Lang.as("账面库存"), "Stock_", 2);
            col1.createText((ds, html) -> {
                html.println("<fmt:formatNumber pattern='#,##0.##'>%s</fmt:formatNumber>", ds.getDouble("Stock_"));
            });

            col = new StringField(grid, Lang.as("操作"), "Code_", 2);
            col.setAlign("center");
            col.createText((ds, html) -> {
                // In the combined mode the select link also passes the show flag, so the following
                // request keeps that mode.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && headIn.getBoolean("show")) {
                    html.println("<a href='javascript:selectPart(\"%s\",\"%s\")'>选择</a>", ds.getString("Code_"),
                            headIn.getBoolean("show"));
                } else {
                    html.println("<a href='javascript:selectPart(\"%s\",\"\")'>%s</a>", ds.getString("Code_"),
                            Lang.as("选择"));
                }
            });

            // Phones get an extra compact two-line layout per row that reuses the checkbox,
            // description and stock columns. Other clients call initTable() from the script file
            // instead.
            if (this.getClient().isPhone()) {
                StringField priceCol = new StringField(grid, Lang.as("价格"), "Code_", 2);
                priceCol.setShortName("");
                priceCol.createText((ds, html) -> {
                    html.println("%s：<span class='formatNum'>%s</span>/%s", Lang.as("价格"), ds.getDouble("OriUP_"),
                            ds.getString("Unit_"));
                });
                descCol.setShortName("");
                col = new StringField(grid, Lang.as("选择"), "chkPartCode", 2);
                col.setShortName("");
                col.setAlign("center");
                col.createText((ds, html) -> {
                    html.println("<input type='checkbox' name='chkPartCode' value='%s'/>", ds.getString("Code_"));
                });

                StringField opCol = new StringField(grid, Lang.as("操作"), "Code_", 2);
                opCol.setShortName("");
                opCol.createText((ds, html) -> {
                    if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && headIn.getBoolean("show")) {
                        html.println("<a href='javascript:selectPart(\"%s\",\"%s\")'>选择</a>", ds.getString("Code_"),
                                headIn.getBoolean("show"));
                    } else {
                        html.println("<a href='javascript:selectPart(\"%s\",\"\")'>%s</a>", ds.getString("Code_"),
                                Lang.as("选择"));
                    }
                });
                opCol.setAlign("right");
                grid.addLine().addItem(col, descCol);
                grid.addLine().addItem(priceCol, col1, opCol).setTable(true);
            } else {
                jspPage.addScriptCode(html -> {
                    html.println("initTable();");
                });
            }

            UIDiv operaBottom = new UIDiv(scanBox);
            operaBottom.setCssClass("opera-bottom");
            // The select-all box toggles every chkPartCode checkbox. addShopping receives tb so
            // the checked items go into the same document type.
            UIInput selectAll = new UIInput(operaBottom);
            selectAll.setValue("").setId("selectAll").setCssProperty("onclick", "selectItems(\"chkPartCode\")");
            selectAll.setInputType("checkbox");
            new UILabel(operaBottom).setFor("selectAll").setText(Lang.as("全选"));
            new UIUrl(operaBottom).setSite(String.format("javascript:addShopping('%s')", tb)).setText(Lang.as("加入单据明细"));
        }

        // Android clients get a script warning with the page message. The phone, iphone and weixin
        // device types get a hidden autoplay warning sound instead.
        if (scanBarcode.getWarn()) {
            if ("android".equals(device)) {
                jspPage.addScriptCode(html -> {
                    html.println("showWarning(Application.message);");
                });
            }
            if ("phone".equals(device) || "iphone".equals(device) || "weixin".equals(device)) {
                new UIDiv(jspPage.getContent()).setText(
                        "<audio controls='controls' autoplay='autoplay' hidden='true'>"
                                + "<source src='music/warn.mp3' type='audio/mpeg'>" + "</audio>");
            }
        }
        // success is set only by appendBody after addDetail ran, so the success sound plays only
        // when an item was actually added.
        if (scanBarcode.getSuccess()) {
            jspPage.addScriptCode(html -> {
                html.print("playSuccessVoice();");
            });
        }

        return jspPage;
    }

    /**
     * Adds one product to the draft and records its data in scanBarcode. It first publishes the
     * item record as a request attribute and loads per-warehouse stock. For AE drafts on a scan,
     * an item already in the draft is not added again: its quantity is shown instead. Otherwise
     * TWebShopping.addDetail is called in-process and the quantity is taken from its result. The
     * stock service failing throws WorkingException to the caller; IOException is caught here as a
     * warning.
     */
    private void appendBody(UICustomPage jspPage, PartStockEntityCache part, String tb, String cwCode,
                            boolean isScan, ScanBarcode scanBarcode) throws Exception {
        try {
            // Stays empty unless the draft details are loaded below, so the later repeat check
            // only matters for AE drafts on a scan.
            DataSet dataSetAE = new DataSet(); // 当前草稿单据的明细，用于判断新添加的商品是否已存在
            PartStockEntityCache.PartStockRecord item = part.asPartInfoRecord();
            this.getRequest().setAttribute("item", item);

            scanBarcode.setPartCode(part.Code_);
            scanBarcode.setItem(item);

            jspPage.put("partCode", part.Code_);
            jspPage.put("num", scanBarcode.getNum());

            // Draft details are fetched only for AE documents and only on a real scan. tbNo is
            // read from the same buffer key that execute used.
            if (TBType.AE.name().equals(tb) && isScan) {
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        String.format("TFrmTran%s.modify", tb))) {
                    String tbNo = buff.getString("tbNo");
                    // 查找草稿单据
                    dataSetAE = checkRepeat(tbNo);
                }
            }

            DataRow param = DataRow.of("PartCode_", part.Code_);
            ServiceSign svr = StockServices.TAppStockCW.Display.callLocal(this, param);
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            var ds2 = svr.dataOut();
            double stock = 0;
            // Walks every warehouse row. For AE on a scan, stock keeps the Stock_ of the row whose
            // CWCode_ equals the preset warehouse. When none matches it stays 0.
            while (ds2.fetch()) {
                if (TBType.AE.name().equals(tb)) {
                    // 取预设仓库的库存
                    if (ds2.getString("CWCode_").equals(cwCode) && (isScan)) {
                        stock = ds2.getDouble("Stock_");
                    }
                }
            }
            // The whole warehouse list is kept for the product card. A fetch loop leaves the
            // cursor past the last row, and execute's cwCode_list.eof() check reads this same
            // object.
            scanBarcode.setCWCode_list(ds2);

            // 商品已在草稿单据明细中时，取其 NewStock_ 作为数量，不再添加
            if (dataSetAE.locate("PartCode_", part.Code_)) {
                scanBarcode.setNum(dataSetAE.getDouble("NewStock_"));
                return;
            }

            // These request attributes are set before FormQuery.call, which runs
            // TWebShopping.addDetail within the same request. OutJson=false is passed along with
            // tb.
            getRequest().setAttribute("tb", tb);
            getRequest().setAttribute("OutJson", false);
            FormQuery.call(this, "TWebShopping.addDetail");
            scanBarcode.setSuccess(true);
            // When addDetail leaves a Num attribute, it replaces the quantity. The cast assumes an
            // Integer value.
            if (getRequest().getAttribute("Num") != null) {
                int num = (int) getRequest().getAttribute("Num");
                scanBarcode.setNum(num);
            }
            // For AE scans the preset warehouse stock overrides any quantity set above. For
            // example, a Num of 1 becomes 35 when that warehouse holds 35.
            if (TBType.AE.name().equals(tb) && isScan) {
                scanBarcode.setNum(stock);
            }

            // Shows the message parameter if one is present; otherwise the page message is set to
            // an empty string.
            jspPage.setMessage(this.getParam("message", ""));
        } catch (IOException e) {
            jspPage.setMessage(e.getMessage());
            scanBarcode.setWarn(true);
        }
    }

    /**
     * 查找草稿单据的明细
     */
    private DataSet checkRepeat(String tbNo) throws WorkingException {
        // Downloads the AE document by its number. A failed call becomes a WorkingException, which
        // execute turns into a warning message.
        DataRow param = DataRow.of("TBNo_", tbNo);
        ServiceSign sign = StockServices.TAppTranAE.download.callLocal(this, param);
        if (sign.isFail()) {
            throw new WorkingException(sign.message());
        }
        DataSet dsAE = sign.dataOut();

        return dsAE;
    }

    /**
     * Routes named function calls to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
