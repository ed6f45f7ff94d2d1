package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Sales document form. This class builds the page for importing sales order lines into a sales
 * document and prepares batch printing.
 */
@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    public IPage selectODToBC() throws CusNotFindException {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBC.class.getSimpleName(), Lang.as("销售单"));
        header.addLeftMenu(TFrmTranBC.class.getSimpleName() + ".modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("从销售订单"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入"), "javascript:addTBNo()");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.getLines().add(Lang.as("从销售订单导入"));
        }

        // The buffer is keyed by user and this page, so search values entered here persist for the
        // user between visits. Try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), TFrmTranBC.class.getSimpleName() + ".selectODToBC"})) {
            jspPage.addScriptFile("js/ord/bc/TFrmTranBC_selectODToBC-1.js");
            jspPage.addScriptCode(html -> {
                html.print("page_main();");
                html.print("setFocusSelect('SearchText_');");
            });

            // The customer code must already be in the user's form buffer, placed there by the
            // page that opens this one. Without it the page stops with a message and no grid.
            String cusCode = jspPage.getValue(buff, "cusCode");
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码缓存为空，请重新进入此页面添加订单明细"));
                return jspPage;
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.selectODToBC").buffer(buff).dataRow(new DataRow()).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectODToBC_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectODToBC_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));

            /**
             * 补充的客户查询
             */
            var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            ReportOptions report = new ReportOptions(this);
            // This throws when the cached customer code has no matching record, which is why the
            // method declares CusNotFindException. The name lookup above falls back to the code
            // itself instead of failing.
            CusInfoEntity cusInfo = cusList.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
            CusInfoEntity.OutUPLevelEnum outUPLevel = cusInfo.getOutUPLevel_();
            // The price-control level follows the customer's price level. upHide hides the price
            // and amount columns and skips the standard price and discount columns.
            UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

            search.addBlock(formStyle.getString(Lang.as("出货客户"), "CusName").readonly(true));
            {
                var dataRow = search.dataRow();
                dataRow.setValue("CusName", cusName);
                buff.setValue("CusName", cusName);
            }

            // 单号起始日期
            search.addBlock(formStyle.getDate(Lang.as("单号起始"), "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {      // 只适用于指定帐套
                // For these corp numbers the default start date goes back four months to the first
                // of that month. Everyone else defaults to the first of the current month.
                search.dataRow().setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -4).toMonthBof().getDate());
            } else {
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            }

            // 单号结束日期
            search.addBlock(formStyle.getDate(Lang.as("单号截止"), "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            // 收货客户
            search.addBlock(formStyle.getCodeName(Lang.as("收货客户"), "RecCode_", DialogConfig.showCusDialog()).placeholder(Lang.as("请点击获取收货客户"))).display(display);

            // 单据编号
            search.addBlock(formStyle.getString(Lang.as("单据编号"), "tbNo_OD"));

            search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass").dialog(DialogConfig.showProductClassDialog()).readonly(true)).display(display);
            search.addBlock(formStyle.getString(Lang.as("库存状态"), "StockStatus_").toMap("0", Lang.as("全部显示")).toMap("1", Lang.as("库存充足")).toMap("2", Lang.as("库存不足"))).display(display);
            search.dataRow().setValue("StockStatus_", "0");

            // 待出数量为0的订单不显示
            search.addBlock(formStyle.getBoolean(Lang.as("待出数量为0不显示"), "WaitNum"));
            search.dataRow().setValue("WaitNum", true);

            // 库存数量为0的订单不显示
            search.addBlock(formStyle.getBoolean(Lang.as("库存数量为0不显示"), "isStockEqZero"));
            search.dataRow().setValue("isStockEqZero", false);

            search.addBlock(formStyle.getString(Lang.as("是否赠品"), "isSpareNum").toMap("", "全部").toMap("0", "非赠品").toMap("1", "赠品"));

            // The defaults above are set before loadConfig and readAll, so saved configuration and
            // submitted request values override them.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String tbNo_OD = search.dataRow().getString("tbNo_OD");
            String dateFrom = search.dataRow().getString("TBDate_From");
            String dateTo = search.dataRow().getString("TBDate_To");
            String recCode = search.dataRow().getString("RecCode_");
            String partClass = search.dataRow().getString("partClass");

            // This only compares string lengths. An empty start date with a filled end date, or
            // the reverse, is rejected, while two filled dates pass without any check on their
            // order.
            if (dateFrom.length() != dateTo.length()) {
                jspPage.setMessage(Lang.as("请输入起始日期或截止日期！"));
                return jspPage;
            }

            DataRow headIn = new DataRow();

            // These three values are passed even when empty. An empty isSpareNum selects the "all"
            // option.
            headIn.setValue("WaitNum", search.dataRow().getString("WaitNum"));
            headIn.setValue("isStockEqZero", search.dataRow().getString("isStockEqZero"));
            headIn.setValue("isSpareNum", search.dataRow().getString("isSpareNum"));

            // 单号起始日期与截至日期
            if (!"".equals(dateFrom)) {
                headIn.setValue("TBDate_From", dateFrom);
                headIn.setValue("TBDate_To", dateTo);
            }

            if (!"".equals(tbNo_OD)) {
                headIn.setValue("TBNo_", tbNo_OD);
            }
            if (!"".equals(cusCode)) {
                headIn.setValue("CusCode_", cusCode);
            }
            if (!"".equals(recCode)) {
                headIn.setValue("RecCode_", recCode);
            }
            if (!"".equals(partClass)) {
                headIn.setValue("partClass", partClass);
            }
            String searchText = search.dataRow().getString("SearchText_");
            if (!"".equals(searchText)) {
                headIn.setValue("SearchText_", searchText);
            }

            ServiceSign svr = TradeServices.TAppTranOD.SearchODToBC.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // StockStatus_ defaults to "0", so getInt returns 0 unless the user picks another
            // option.
            int stockStatus = search.dataRow().getInt("StockStatus_");
            if (!dataOut.eof() && stockStatus > 0) {
                // Rows are deleted while fetch() walks the set, so the loop relies on DataSet
                // keeping its cursor position correct after delete(). Changing this to index-based
                // iteration could skip rows.
                while (dataOut.fetch()) {
                    if (stockStatus == 1) {
                        // Stock filter: status 1 keeps only rows whose ordered quantity is covered
                        // by stock (OrdNum_ <= Stock), status 2 keeps only rows where OrdNum_
                        // exceeds Stock, and 0 skips filtering. For example, OrdNum_ 10 against
                        // Stock 8 is dropped under status 1 and kept under status 2.
                        if (dataOut.getDouble("OrdNum_") > dataOut.getDouble("Stock")) {
                            dataOut.delete();
                        }
                    } else {
                        if (dataOut.getDouble("OrdNum_") <= dataOut.getDouble("Stock")) {
                            dataOut.delete();
                        }
                    }
                }
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 创建选择栏
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // The checkbox value packs TBNo_, It_, WaitNum, RDCode_ and AddressCode_ joined by
                // backticks, in that order. addTBNo() in the page script reads this string, so the
                // field order and separator must stay in step with that script.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s`%s`%s\"/>", record.getString("TBNo_"), record.getString("It_"), record.getString("WaitNum"), record.getString("RDCode_"), record.getString("AddressCode_"));
            });

            // 创建栏位
            AbstractField it = new ItField(grid);
            DateField col1 = new DateField(grid, Lang.as("计划交期"), "OutDate_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("订购单号"), "TBNo_");
            StringField col3 = new StringField(grid, Lang.as("单序"), "It_", 3);
            col3.setAlign("center");
            AbstractField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");

            // 补充商品类别
            AbstractField col24 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
            col24.createText((record, html) -> {
                String partClass1 = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    partClass1 += "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    partClass1 += "-" + record.getString("Class3_");
                }
                html.print(partClass1);
            });

            // 设置角色
            col2.setRole("partClass");

            new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
            new DoubleField(grid, Lang.as("件数"), "Num1_", 2);
            StringField col33 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

            // 库存连接可用库存选项
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            AbstractField col6;
            if (avaiStockOption)
                col6 = new DoubleField(grid, Lang.as("可用库存"), "Stock", 4);
            else
                col6 = new DoubleField(grid, Lang.as("库存量"), "Stock", 4);

            DoubleField col7 = new DoubleField(grid, Lang.as("订单数量"), "OrdNum_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("待出数量"), "WaitNum", 4);

            // 待出数量让它可编辑-------------
            col8.setReadonly(false);
            // Editing the pending quantity calls onGridEdit() on the page. The phone branch below
            // replaces this with its own input that calls onGridEdit_phone.
            col8.getEditor().setOnUpdate("onGridEdit()");

            // 补充赠品
            AbstractField col16 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 3);

            AbstractField col9 = new DoubleField(grid, Lang.as("销售价"), "OriUP_", 3);
            AbstractField col10 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            if (upControl == UserPriceControlEnum.upHide) {
                col9.setWidth(0);
                col10.setWidth(0);
            }

            // 补充管理编号与客户订单
            StringField col11 = new StringField(grid.getLine(1), Lang.as("管理编号"), "ManageNo_", 4);
            StringField col21 = new StringField(grid.getLine(1), Lang.as("客户订单"), "CusPurNo_", 4);
            col21.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("CusPurNo_"))) {
                    html.println(record.getString("CusPurNo_") + "-" + record.getInt("CusPurIt_"));
                } else {
                    html.print("");
                }
            });

            // 补充发货类别
            StringField col23 = new StringField(grid.getLine(1), Lang.as("发货类别"), "RDName_", 4);

            // 补充备注
            AbstractField col20;
            // 指定帐套取表头备注
            if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {
                col20 = new StringField(grid.getLine(1), Lang.as("备注"), "HRemark", 10);
            } else {
                col20 = new StringField(grid.getLine(1), Lang.as("备注"), "BRemark", 10);
            }
            // The spans of 4, 2 and 2 cover the management number, customer order and shipping
            // type cells of the second line. They assume those cells are added in that order
            // above.
            grid.getLine(1).getCell(0).setColSpan(4);
            grid.getLine(1).getCell(1).setColSpan(2);
            grid.getLine(1).getCell(2).setColSpan(2);
            // The remark cell spans every master-line field except the three counted before it.
            // With 12 master fields it gets a span of 9, so this value follows any change to the
            // number of master columns.
            grid.getLine(1).getCell(3).setColSpan(grid.getMasterLine().getFields().size() - 3);

            // 备注栏
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注")).setShortName("");
            opera2.createUrl((record, url) -> {
                // recNo() forms the id of the second line of the same record, tr<recNo>_1, which
                // this link toggles. The id depends on the grid's own row id scheme.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            AbstractField col12 = new DoubleField(grid.getExpender(), Lang.as("已出货量"), "OutNum_", 4);
            AbstractField col13 = new DoubleField(grid.getExpender(), Lang.as("可出数量"), "Num_", 4);
            AbstractField col14 = new StringField(grid.getExpender(), Lang.as("商品编号"), "PartCode_", 4);
            AbstractField col15_1 = new DateField(grid.getExpender(), Lang.as("订购日期"), "TBDate_");
            AbstractField col17 = new DoubleField(grid.getExpender(), Lang.as("赠品数量"), "OrdSpareNum_", 4);

            AbstractField col18 = null;
            AbstractField col19 = null;
            if (upControl != UserPriceControlEnum.upHide) {
                col18 = new DoubleField(grid.getExpender(), Lang.as("标准价"), "GoodUP_", 4);
                col19 = new DoubleField(grid.getExpender(), Lang.as("折数"), "Discount_", 4);
            }

            if ("214001".equals(this.getCorpNo())) {
                new DoubleField(grid.getExpender(), Lang.as("提成比例"), "SalesScale_", 3);
            }

            ExpendField expender2 = new ExpendField(grid, Lang.as("操作"), "expend", 3);
            expender2.setShortName("");

            if (this.getClient().isPhone()) {
                col8.createText((record, html) -> {
                    // The data attribute holds TBNo_ and It_ as JSON so the phone script can
                    // locate the order line being edited.
                    String input = "<input type='text' role='WaitNum' value='%s' data-wait_num_='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("TBNo_", record.getString("TBNo_"));
                    map.put("It_", record.getString("It_"));
                    html.println(input, record.getString(col8.getField()), JsonTool.toJson(map));
                });
                grid.addLine().addItem(it, select, col4, expender2);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col1, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                // On phones, col18 and col19 stay null when prices are hidden, so these lines
                // receive null items. addItem is expected to tolerate them.
                grid.addLine().addItem(col19, col9).setTable(true);
                grid.addLine().addItem(col10, col33).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
                grid.addLine().addItem(col15_1, col18).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col12, col13).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col16, col17).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col14).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col20).setTable(true).setExpender(expender2);
                grid.addLine().addItem(col23).setTable(true).setExpender(expender2);
            } else {
                grid.setBeforeOutput(line -> {
                    String hRemark = line.dataSet().getString("HRemark");
                    String bRemark = line.dataSet().getString("BRemark");
                    // 指定帐套客制化
                    if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {
                        // The second line is shown only when there is a management number or a
                        // remark. The remark comes from HRemark for these two corp numbers and
                        // from BRemark otherwise, matching the remark column chosen above.
                        line.setVisible(!"".equals(hRemark) || !"".equals(line.dataSet().getString("ManageNo_")));
                    } else {
                        line.setVisible(!"".equals(bRemark) || !"".equals(line.dataSet().getString("ManageNo_")));
                    }
                });

                GridColumnsManager gcm = new GridColumnsManager(this, grid);

                List<AbstractField> list = new ArrayList<>();

                list.add(col12);
                list.add(col24);

                // Only the shipped quantity and product class columns are passed as extra columns
                // here. The saved layout is keyed by this page name, which the custom grid link
                // below shares.
                gcm.loadFromMongo(TFrmTranBC.class.getSimpleName() + ".selectODToBC", list, true);

                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setName(Lang.as("表格自定义")).setSite(TFrmTranBC.class.getSimpleName() + ".setSelectODToBCCustomGrid");
            }

        }
        return jspPage;
    }

    public IPage sendBatchPrint() {
        // The print page reads these values from the buffer keyed by user and "FrmSendPrint". The
        // buffer must be closed, which writes it, before redirecting there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmSendPrint"})) {
            // tbNos goes both into the buffer and into the service input unchanged. An absent
            // parameter passes through as whatever getParameter returns.
            String tbNos = getRequest().getParameter("tbNos");
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNos);
            buff.setValue("printClassName", "TRptTranBC");
            buff.setValue("tb", TBType.BC.name());
            buff.setValue("tableName", "TranB1H");
            buff.setValue("lastUrl", TFrmTranBC.class.getSimpleName());
            buff.setValue("type", "");

            // The shared service sign is given this request's input and session. Its id and export
            // key are then placed in the print parameters.
            ServiceSign svr = TradeServices.TAppTranBC.searchMergePrintData;
            svr.dataIn().head().setValue("tbNos", tbNos);
            svr.setSession(getSession());

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", svr.id());
            params.put("exportKey", svr.getExportKey());
            params.put("TRptTranBC", "TranBC");
            params.put("type", "TranBC");
            params.put("tbno", tbNos);
            params.put("className", "TExportTranBC");
            buff.setValue("params", params.toString());

        }
        return new RedirectPage(this, "FrmSendPrint");
    }

}
