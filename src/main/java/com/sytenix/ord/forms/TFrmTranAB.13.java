package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.StockServices;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    public interface Plugin_TFrmTranAB_selectRN extends Plugin {
        Collection<? extends AbstractField> selectRN(DataGrid dataGrid);
    }

    @Autowired
    public CurrencyRate currencyRate;

    // 获取暂收单，为选择采购暂收单添加至进货单时使用
    public IPage selectRN() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("从采购暂收单导入"));
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));

        var footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("加入单据明细"),
                String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'checkBoxName'))", TBType.RN.name(), TBType.AB.name()));

        jspPage.addScriptCode(html -> html.println("trCheck();"));

        List<Plugin_TFrmTranAB_selectRN> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TFrmTranAB_selectRN.class);
        // This buffer keeps the search values and any message between visits to this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.selectRN")) {
            // 该buff为上个form传过来
            try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAB.modify")) {
                // The supplier comes from the receipt being edited, so the search is tied to that
                // supplier and its name is read-only.
                String supCode = jspPage.getValue(buffModify, "supCode");
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);

                // 查询的条件初始值
                DataRow dataRow = new DataRow();
                dataRow.setValue("SupName", supName);
                dataRow.setValue("sup_code_", supCode);
                // The default range is the current month, from its first day to its last.
                dataRow.setValue("start_date_", new FastDate().toMonthBof());
                dataRow.setValue("end_date_", new FastDate().toMonthEof().toFastDate());
                // status_ 1 is the starting search value sent to searchBySup.
                dataRow.setValue("status_", 1);

                // 页面查询条件框
                var form = new VuiForm(jspPage.getContent());
                form.buffer(buff);
                form.dataRow(dataRow);
                form.templateId(TFrmTranAB.class.getSimpleName() + "selectRN_search");
                form.strict(false);
                var style = form.defaultStyle();
                form.addBlock(style.getString(Lang.as("供应商简称"), "SupName").readonly(true));
                form.addBlock(style.getDate(Lang.as("单号起始"), "start_date_"));
                form.addBlock(style.getDate(Lang.as("单号截止"), "end_date_"));
                form.addBlock(style.getString(Lang.as("查询条件"), "search_text_"));
                form.addBlock(style.getString(Lang.as("采购单号"), "src_no_"));
                form.addBlock(style.getSubmitButton());
                form.loadConfig(this);
                // Request values override the defaults in dataRow only when the form was
                // submitted.
                form.readAll(getRequest(), "submit");

                // 查询结果
                ServiceSign svr = StockServices.SvrTranRN.searchBySup.callLocal(this, dataRow);
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.message());
                }
                DataSet dataOut = svr.dataOut();
                UIForm uiForm = new UIForm(jspPage.getContent());
                DataGrid grid = jspPage.createGrid(uiForm, dataOut);

                // 选择框
                StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 3);
                fdSelect.setAlign("center").setShortName("").createText((ds, html) -> {
                    html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s,%s'/>",
                            ds.getString("tb_no_"), ds.getInt("it_"));
                });

                // 序号列
                ItField itField = new ItField(grid);

                // 单据编号
                var col1 = new TBLinkField(grid, Lang.as("单据编号"), "tb_no_");
                // 单据序号
                var col2 = new StringField(grid, Lang.as("单序"), "it_", 3);
                // 商品名称
                var col3 = new DescSpecField(grid, Lang.as("商品名称"), "part_code_");
                col3.setDescField("desc_");
                col3.setSpecField("spec_");
                // 单据日期
                var col4 = new DateField(grid, Lang.as("单据日期"), "tb_date_");

                // 数量列
                var col5 = new DoubleField(grid, Lang.as("合格数量"), "231185".equals(getCorpNo()) ? "pass_num_" : "num_");

                // 插件扩展自定义栏位
                List<AbstractField> list = new ArrayList<>();
                // Plugin columns are added after the quantity column, so they sit in that place on
                // a desktop grid.
                pluginsList.forEach(item -> list.addAll(item.selectRN(grid)));
                // 采购单号
                var col7 = new StringField(grid, Lang.as("采购单号"), "src_it_", 6);
                col7.setAlign("center");
                col7.createUrl((ds, url) -> {
                    url.setSite("TFrmTranDA.modify").putParam("tbNo", ds.getString("src_no_"));
                });
                // 管理编号
                var col6 = new StringField(grid, Lang.as("管理编号"), "manage_no_", 5);

                // On phones the grid is laid out by hand in lines; the desktop keeps column order.
                if (getClient().isPhone()) {
                    var line = grid.addLine();
                    line.addItem(fdSelect, itField);
                    line = grid.addLine();
                    line.addItem(col1, col2).setTable(true);
                    line = grid.addLine();
                    line.addItem(col3, col4).setTable(true);
                    line = grid.addLine();
                    line.addItem(col5, col6).setTable(true);
                    // Plugin columns go two to a line; an odd last column gets a line of its own.
                    for (int i = 0; i < list.size(); i += 2) {
                        if (i == list.size() - 1) {
                            line = grid.addLine();
                            line.addItem(list.get(i));
                        } else {
                            line = grid.addLine();
                            line.addItem(list.get(i), list.get(i + 1)).setTable(true);
                        }
                    }

                }
                // The message is shown once and then cleared so it is not shown again on reload.
                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 进货单复制采购暂收单到自己的进货单中
    public void copyRNToAB() throws IOException {
        var map = new HashMap<String, Object>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify");
             TranABRecord obj = new TranABRecord(this)) {
            String tbNo = buff.getString("tbNo");
            DataSet dsAB = obj.open(tbNo);
            DataRow headAB = dsAB.head();
            String currency = headAB.getString("Currency_");
            // products comes from the checked boxes named checkBoxName on the selectRN page.
            String[] products = getRequest().getParameterValues("products");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            // Nothing checked means nothing to copy, so the reply is a message only and the
            // receipt is not opened for change.
            if (products == null) {
                map.put("msg", Lang.as("提交的数据为空！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            StringBuilder msg = new StringBuilder();
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            for (String item : products) {
                // 单号
                var tbNoRN = item.split(",")[0];
                // 单序
                var tbNoRN_it = item.split(",")[1];

                dataIn.append();
                dataIn.setValue("tb_no_", tbNoRN);
                dataIn.setValue("it_", tbNoRN_it);
                ServiceSign svr = StockServices.SvrTranRN.searchRNToAB.callLocal(this,
                        DataRow.of("tb_no_", tbNoRN, "it_", tbNoRN_it));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                DataSet dataSource = svr.dataOut();
                String partCode = dataSource.getString("PartCode_");
                String tbDANo = dataSource.getString("TBNo_");
                String tbDANo_it = dataSource.getString("It_");
                // Only the eof check below stops a missing line; the three reads above it run
                // first and must not be used when the set is empty.
                if (dataSource.eof()) {
                    map.put("msg", String.format(Lang.as("采购暂收单%s-%s不存在，复制失败！"), tbNoRN, tbNoRN_it));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 被复制的字段
                String[] sourceFields = { "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_",
                        "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "NotFNum", "CWCode_", "Remark_",
                        "BoxOriUP_", "OriAmount_" };

                // 复制到的指定字段名称
                String[] targetFields = { "PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_",
                        "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "Num_", "CWCode_", "Remark_",
                        "BoxOriUP_", "OriAmount_" };

                // An existing line with the same part, purchase number and purchase line is
                // overwritten rather than duplicated, so importing the same line twice keeps one
                // row.
                if (!dsAB.locate("PartCode_;PurNo_;PurIt_", new Object[] { partCode, tbDANo, tbDANo_it }))
                    dsAB.append();
                // A currency mismatch only adds a message and skips the copy; the row appended
                // above stays in dsAB, but the early return after the loop keeps it from being
                // saved.
                if (isOrderMenu && !currency.equals(dataSource.getString("Currency_"))) {
                    msg.append(String.format(Lang.as("采购暂收单 %s 序 %s 对应币别与当前进货单币别不一致，不允许导入！"), tbNoRN, tbNoRN_it) + "<br/>");
                } else {
                    dsAB.copyRecord(dataSource.current(), sourceFields, targetFields);
                    // The line number follows the position in dsAB, so an appended row gets the
                    // next recNo and an overwritten row keeps its place.
                    dsAB.setValue("It_", dsAB.recNo());
                    dsAB.setValue("TBNo_", tbNo);
                    // Any spare quantity marks the whole line as free, which zeroes both amounts
                    // below.
                    dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                    // Num1_ is the quantity in the second unit: 120 at Rate1_ 12 gives 10; a zero
                    // rate leaves Num_ unchanged to avoid dividing by zero.
                    dsAB.setValue("Num1_",
                            dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_")
                                    : dsAB.getDouble("Num_"));
                    if (dsAB.getBoolean("IsFree_")) {
                        dsAB.setValue("OriAmount_", 0);
                        dsAB.setValue("BoxOriAmount_", 0);
                    } else {
                        // BoxOriAmount_ is only set when multi-unit quoting is on; otherwise the
                        // copied OriAmount_ is kept as is.
                        if (multiQuote) {
                            if (isOrderMenu) {
                                // With the rate menu ordered, the amount is rounded by currency
                                // rules, e.g. box price 3.333 times 10 boxes gives 33.33 before
                                // formatting.
                                dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                        dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                            } else {
                                dsAB.setValue("BoxOriAmount_", dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"));
                            }
                        }
                    }
                    dsAB.setValue("Final_", false);
                }
            }
            // Every mismatch is gathered first, so one reply lists all rejected lines and nothing
            // is saved if any line failed.
            if (!"".equals(msg.toString())) {
                map.put("msg", msg.toString());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // The receipt is saved before the source lines are marked; if saving fails,
            // appendProdayDetail is never called.
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // 记录采购暂收采购明细上本单号与序
            ServiceSign svr = StockServices.SvrTranRN.appendProdayDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                map.put("msg", svr.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // 写入购物车记录
            var impl = Application.getBean(this, ShoppingImpl.class);
            // The cart count is the total line count of the receipt, not the number just added.
            impl.write(TBType.AB, tbNo, dsAB.size());
            map.put("msg", Lang.as("添加成功！"));
            map.put("num", dsAB.size());
            map.put("menu", Application.getBean(IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    // 从云仓导入进货单数据
    public IPage importFromCsm() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        header.setPageTitle(Lang.as("从云仓进货导入"));

        // 工具栏
        var toolBar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询云仓供应商的委托销售明细，添加到进货单中，导入时，会自动生成所属企业的供应商"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.importFromCsm");
                MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB");) {
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            // Only enabled cloud-warehouse suppliers that have a linked company can be queried.
            Set<SupInfoEntity> findMany = EntityQuery.findMany(this, SupInfoEntity.class, (where) -> {
                where.eq("Disable_", false);
                where.eq("SupType_", SupInfoEntity.SupType.云仓供应商);
                where.neq("VineCorp_", "").isNull("VineCorp_", false);
            });
            // With no such supplier the user is sent back to the receipt list, and the message
            // goes into that page's buffer.
            if (findMany.isEmpty()) {
                buffS.setValue("msg", Lang.as("您当前还未对接云仓供应商，请使用进货单导入上游出货单功能"));
                return new RedirectPage(this, "TFrmTranAB");
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranAB.importFromCsm");
            // 供应商
            OptionField fdCorp = new OptionField(search, Lang.as("云仓供应商"), "RemoteCorpNo_");
            // Each option value is "code`linked company" so the service gets both parts from one
            // field.
            findMany.forEach(entity ->
                    fdCorp.put(entity.getCode_() + "`" + entity.getVineCorp_(), entity.getShortName_()));
            // 默认选中第一个供应商
            SupInfoEntity supInfo = findMany.stream().toList().get(0);
            search.getBuffer().setValue(fdCorp.getField(), supInfo.getCode_() + "`" + supInfo.getVineCorp_());
            // 单据编号
            var fdTBNo = new StringField(search, Lang.as("单据编号"), "TBNo_");
            // The default number pattern matches any number starting with OS.
            search.current().setValue(fdTBNo.getField(), "OS*");
            fdTBNo.setAutofocus(true);
            // 单号起始
            var fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());
            // 单号截止
            var fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());
            // 运单号码
            new StringField(search, Lang.as("运单号码"), "FastMail_");

            // 是否包含已收货单
            new BooleanField(search, Lang.as("含已收货单(谨慎使用否则重复入库) "), "IsReturn_");

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // readAll runs after the defaults are set, so submitted values take their place.
            search.readAll();

            ServiceSign svr = StockServices.TAppTranAB.searchOSToAB.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 序号列
            ItField it = new ItField(grid);

            // 单据编号
            var col1 = new StringField(grid, Lang.as("委托销售单号"), "TBNo_", 6);
            col1.setShortName("");

            // 单据日期
            var col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");

            // 总金额
            var col3 = new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 4);

            // 物流信息
            var col4 = new StringField(grid, Lang.as("物流公司"), "Logistics_", 4);
            var col5 = new StringField(grid, Lang.as("快递单号"), "FastMail_", 6);
            var col6 = new StringField(grid, Lang.as("备注"), "Remark_", 12);

            // 操作
            var opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue(Lang.as("选择"));
            // Each row links to the detail page for its order number.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranAB.importCsmDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            if (getClient().isPhone()) {
                var line = grid.addLine();
                line.addItem(it, col1, opera);
                line = grid.addLine();
                line.addItem(col2, col3).setTable(true);
                line = grid.addLine();
                line.addItem(col4, col5).setTable(true);
                line = grid.addLine();
                line.addItem(col6).setTable(true);
            }

            // The message is shown once and then cleared from the buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

}
