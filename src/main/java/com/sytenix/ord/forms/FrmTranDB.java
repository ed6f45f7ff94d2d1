/*
 * Shows, creates and edits outsourced purchase orders of document type DB through the
 * TradeServices TAppTranDA services. It also imports lines from production orders, replaces the
 * supplier, re-prices lines, records sign-off decisions and prepares printing. Almost every edit
 * follows one cycle: download the order by TBNo_, change the header row or the line rows of the
 * returned DataSet, then send the whole DataSet back to the modify service. Actions share state
 * through per-user MemoryBuffer entries keyed by the user code and a page name. The
 * "FrmTranDB.modify" entry holds the current tbNo and a one-shot "msg" that the next page view
 * shows and clears. appendHead and replaceSup read the chosen supplier from "code" in their
 * buffers after a visit to the SelectSupInfo picker.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.TypeSet;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.ShowInUP;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ColumnDefine;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a web form of module TOut behind the purchase.order permission. Prototype scope
 * makes the container create a new instance each time the bean is requested, so instance fields
 * are not shared between lookups.
 */
@LastModified(name = "王明", date = "2024-01-23")
@Webform(module = "TOut", name = "委外采购订单", group = MenuGroupEnum.日常操作)
@Permission("purchase.order")
@Component
@Scope("prototype")
public class FrmTranDB extends CustomForm {
    /**
     * Currency helper used for the default (local) currency and, in saveData and updateOriUP, for
     * rounding amounts by the order's currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the order list. It reads the search criteria, calls TAppTranDA.search with TB_ set to
     * DB, lays out the grid for phone or PC, sums amount and quantity, and shows any message left
     * in the list buffer by appendHead.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        header.setPageTitle(Lang.as("委外采购订单"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加单据"), "FrmTranDB.appendStep1");

        // This buffer (user code plus "FrmTranDB") backs the search form. It also carries the
        // "msg" flash that appendHead writes when creating an order fails. Try-with-resources
        // closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmTranDB" })) {
            jspPage.addScriptFile("js/pur/TFrmTranDA.js");
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // The search form is bound to the same buffer and starts from an empty DataRow. The
            // defaults set below are written into it before loadConfig and readAll run.
            search.action("FrmTranDB").buffer(buff).dataRow(new DataRow()).strict(false);
            // 搜索框
            int display = ViewDisplay.默认隐藏.ordinal();
            // On phones the optional blocks start hidden and the phone template id is used. On PC
            // they become selectable and the template id gets the _pc suffix, so the two layouts
            // keep separate templates.
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("委外单号"), "TBNo_").autofocus(true)));
            // Default order-number filter DB*, the same prefix as TBType.DB, which is sent as TB_
            // further down.
            search.dataRow().setValue("TBNo_", "DB*");

            search.addBlock(formStyle
                    .getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // The default date range runs from the first day of the current month to today.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle
                    .getCodeName(Lang.as("供应商名称"), "SupCode_", new String[] { DialogConfig.showSupDialog() })
                    .placeholder(Lang.as("请点击获取供应商"))).display(display);
            // 限制制单人员
            if (ShowAllCus.isOn(this)) {
                // The creator filter only appears when the ShowAllCus user option is on.
                search.addBlock(formStyle
                        .getCodeName(Lang.as("制单人员"), "AppUser_",
                                new String[] { DialogConfig.showUserDialog() })
                        .placeholder(Lang.as("请点击获取制单人员")))
                        .display(display);
            }
            search.addBlock(formStyle
                    .getString(Lang.as("审核状态"), "Approval_")
                    .toMap("1", Lang.as("已审核"))
                    .toMap("0", Lang.as("未审核")));
            // Approved orders are listed by default.
            search.dataRow().setValue("Approval_", "1");

            search.addBlock(formStyle
                    .getString(Lang.as("管理编号"), "ManageNo_"));

            // StatusField supplies the status choices. The sign-off choice "2" is added only when
            // TAppTBOptions reports workflow enabled for DB. getHeadOutElseThrow throws if that
            // call returns no header, which aborts the whole page.
            SsrBlock fdStatus = search.addBlock(StatusField.get("Status_"));
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.DB.name()))
                    .getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                fdStatus.toMap("2", Lang.as("签核状态"));
            }
            // The default status filter value is "-2".
            search.dataRow().setValue("Status_", "-2");

            // Order matters here. The defaults above are written first so that loadConfig and then
            // readAll from the request can replace them. TB_ is set only after readAll, so a
            // request value can never change the document type sent to the search service.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 显示数据
            search.dataRow().setValue("TB_", TBType.DB.name());
            ServiceSign svr = TradeServices.TAppTranDA.search.callLocal(this, search.dataRow());
            // On failure the page returns with only the search form and the service message, with
            // no grid and no totals.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");

            // 权限检查後决定是否显示重要字段
            ReportOptions report = new ReportOptions(this);
            // Every ShowInUP level except upHide shows the total amount column and the toolbar
            // amount sum.
            boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;

            // 显示数据
            DataGrid grid = jspPage.createGrid(aform, dataOut);
            // 序号
            AbstractField it = new ItField(grid);

            // 所需字段
            AbstractField col1 = new TBNoField(grid, Lang.as("委外单号"), "TBNo_", "Status_").setShortName("");
            // Each order number links to modify, with the row's TBNo_ passed as tbNo.
            col1.createUrl((e, u) -> {
                u.setSite("FrmTranDB.modify");
                u.putParam("tbNo", e.getString("TBNo_"));
            });
            AbstractField col2 = new DateField(grid, Lang.as("委外日期"), "TBDate_").setAlign("center"); // 委外日期
            AbstractField col7 = new DateField(grid, Lang.as("交期"), "ReceiveDate_").setAlign("center"); // 交期
            AbstractField col3 = new SupField(grid, Lang.as("供应商"), "SupCode_", "ShortName");
            AbstractField col4 = new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");
            // col5 stays null when amounts are hidden. The phone layout checks for null before
            // placing it.
            AbstractField col5 = null;
            if (showInUP) {
                col5 = new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 4);
            }
            AbstractField col6 = new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 2);
            AbstractField col8 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);
            AbstractField col9 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            BooleanField col10 = new BooleanField(grid, Lang.as("供应商接收"), "IsReturn_", 4);
            col10.setBooleanText(Lang.as("已接收"), Lang.as("未接收"));

            AbstractField col11 = new DoubleField(grid, Lang.as("合计数量"), "SumNum_", 4);

            AbstractField col13 = new StringField(grid, Lang.as("仓别"), "WHCode_", 4)
                    .setAlign("center");

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            AbstractField col12 = new StringField(line1, Lang.as("内部备注"), "PayRemark_", 2).setReadonly(false);

            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "blank");
            new StringField(line2, Lang.as("备注"), "Remark_");

            AbstractGridLine line3 = grid.getLine(3);
            new StringField(line3, "", "blank");
            new StringField(line3, Lang.as("签核进度"), "CheckRecord");

            // Rendered as a raw HTML button that passes the row's TBNo_ to the page script
            // updateRemark in the browser.
            ButtonField buttonField = new ButtonField(line1, "", "submit", "search");
            buttonField.createText(
                    (e, output) -> output.print("<button onclick=\"updateRemark(this,'%s')\">%s</button>",
                            e.getString("TBNo_"), Lang.as("保存")));

            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(5);
            opera2.setField("opera2");
            opera2.setShortName("");
            // The link toggles the element id tr<recNo>_1, built from the current record number.
            // For example, record 3 toggles tr3_1.
            opera2.createText((e, output) -> {
                String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>",
                        e.dataSet().recNo(), Lang.as("内部备注"));
                output.print(url);
            });

            // The phone layout stacks chosen fields on table lines. The update time, management
            // number, receipt flag, total quantity and warehouse columns are not placed on any
            // phone line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col7, col6).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                // Without the amount column, the order date gets a line of its own.
                if (col5 != null) {
                    grid.addLine().addItem(col2, col5).setTable(true);
                } else {
                    grid.addLine().addItem(col2).setTable(true);
                }

                // 备注增加折行显示以便查看
                PhoneLine line7 = grid.addLine();
                new StringField(line7, Lang.as("备注"), "Remark_");
            } else {
                // 电脑自定义表格
                List<AbstractField> items = new ArrayList<>();
                // These five columns are the ones the user may show or hide on PC.
                // GridColumnsManager loads the saved layout under key "FrmTranDB", the same owner
                // page that setExecuteCustomGrid edits. Its last argument is true only when the
                // search returned rows.
                items.add(col8);
                items.add(col9);
                items.add(col10);
                items.add(col11);
                items.add(col13);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmTranDB", items, grid.dataSet().size() > 0);

                grid.setBeforeOutput((s) -> {
                    // 附加行有内容时才显示
                    if (s.getFields().toString().contains("PayRemark_")) {
                        s.setVisible(!"".equals(s.dataSet().getString("PayRemark_")));
                    } else if (s.getFields().toString().contains("Remark_")) {
                        s.setVisible(!"".equals(s.dataSet().getString("Remark_")));
                    } else {
                        s.setVisible(!"".equals(s.dataSet().getString("CheckRecord")));
                    }
                });

                int i = 2;
                for (ColumnDefine col : gcm.getDefines()) {
                    if (!col.isVisible()) {
                        i++;
                    }
                }
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - i);
                // The remark line and the sign-off line each span the full master line.
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                line3.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // 数据合计
            double totalTOriAmount = 0, totalNum = 0;
            // Sums TOriAmount_ and SumNum_ over all returned orders for the toolbar totals. The
            // amount sum is only displayed when showInUP is true.
            dataOut.first();
            while (dataOut.fetch()) {
                totalTOriAmount += dataOut.getDouble("TOriAmount_");
                totalNum += dataOut.getDouble("SumNum_");
            }
            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("委外采购订单用于对供应商委外所需商品"));

            // Toolbar links to the change-log query and the progress page, plus the list column
            // editor on PC only.
            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName(Lang.as("委外明细变更查询"))
                    .setSite("FrmTranDB.purLog");
            section1.addUrl().setName(Lang.as("委外进度查询"))
                    .setSite("FrmOutPlan");
            if (!getClient().isPhone()) {
                section1.addUrl().setName(Lang.as("表格自定义")).setSite("FrmTranDB.setExecuteCustomGrid");
            }

            // Lets enabled plugins add their own links for the "execute" view.
            Plugins.attachMenu(this, section1, "execute");

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            if (showInUP) {
                StrongItem total = new StrongItem(section2);
                total.setName(Lang.as("总额"));
                total.setValue(totalTOriAmount);
            }
            StrongItem item = new StrongItem(section2);
            item.setName(Lang.as("总数量"));
            item.setValue(totalNum);

            // Flash message: it is shown once and then cleared in the buffer, so a reload does not
            // repeat it.
            flash: {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }

        return jspPage;
    }

    // 自定義列表
    public IPage setExecuteCustomGrid() {
        // Column editor for the order list. Its owner page "FrmTranDB" is the key execute loads
        // through GridColumnsManager, so changes made here change that grid.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("FrmTranDB", Lang.as("委外采购订单"));
        page.setOwnerPage("FrmTranDB");
        page.setAction("FrmTranDB.setExecuteCustomGrid");
        page.call();

        return page;

    }

    // 按供应商增加单据
    public IPage appendStep1() {
        // Starts creating an order. It stores the user's LocalDefaultWHIn warehouse in the
        // appendHead buffer, then configures the shared SelectSupInfo picker to return to
        // appendHead with FrmTranDB as its prior page. appendHead later reads "code" and
        // "corpCode" from that same buffer, but this method does not write them.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmTranDB.appendHead" })) {
            String localWHCode = Application.getBean(LocalDefaultWHIn.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "SelectSupInfo" })) {
            buff.setValue("selectTarget", "FrmTranDB.appendHead");
            buff.setValue("proirPage", "FrmTranDB");
            buff.setValue("selectTitle", Lang.as("选择供应商"));
        }

        // The dePute=true parameter is sent to the picker only on this path; replaceStep1
        // redirects without it.
        return new RedirectPage(this, "SelectSupInfo?dePute=true");
    }

    // 创建单头
    public IPage appendHead() throws SupNotFindException, WorkingException, DataValidateException {
        // Creates the order header from fixed defaults and the picked supplier, appends it through
        // TAppTranDA.append, and redirects to the new order's modify page. On failure it redirects
        // to the list with the reason placed in the list buffer.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmTranDB.appendHead" });
                MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm,
                        new String[] { getUserCode(), "FrmTranDB.modify" });
                MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm,
                        new String[] { getUserCode(), "FrmTranDB" })) {
            String supCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            String corpCode = jspPage.getValue(buff, "corpCode");
            // Warehouse choice: an empty localWH falls back to the company DefaultCWCode, while a
            // non-empty one is used as is.
            String whCode = "".equals(localWH) ? DefaultCWCode.getString(this) : localWH;
            DataRow head = new DataRow();
            head.setValue("WHCode_", whCode);
            // The picked supplier becomes both the shipping unit RecCode_ and the paying supplier
            // SupCode_.
            head.setValue("RecCode_", supCode);
            head.setValue("SupCode_", supCode);
            // PayType_ 1 and Tax_ 0 are fixed defaults for every new order.
            head.setValue("PayType_", 1);
            // With the currency-rate menu ordered, the order takes the supplier's currency, and a
            // missing supplier throws SupNotFindException. Otherwise it uses the company default
            // currency.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                SupInfoEntity supInfo = EntityQuery
                        .findOne(this, SupInfoEntity.class, supCode)
                        .orElseThrow(() -> new SupNotFindException(supCode));
                head.setValue("Currency_", supInfo.getCurrency_());
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this)); // 本地币别
            }
            // The exchange rate comes from the currency's NewRate_. If the currency has no
            // CurrencyHeadEntity row, the rate defaults to 1.0.
            head.setValue("ExRate_", EntityQuery
                    .findOne(this, CurrencyHeadEntity.class, head.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1.0)); // 汇率
            head.setValue("CostCorpNo_", corpCode); // 所属帐套
            head.setValue("TB_", TBType.DB.name());
            // 税别默认为 0
            head.setValue("Tax_", 0);
            // 0:未生效 1:已生效 -1:作废
            head.setValue("Status_", 0);
            // The creating user becomes the responsible salesperson. The order date is today, and
            // the order starts as a draft (Status_ 0) with Final_, IsReturn_ and MakeToDA_ all
            // false.
            head.setValue("SalesCode_", getUserCode());
            head.setValue("TBDate_", new FastDate());
            head.setValue("Final_", false);
            head.setValue("IsReturn_", false);
            head.setValue("MakeToDA_", false);

            // The append service assigns the order number, which is read back from its output
            // header.
            ServiceSign svr = TradeServices.TAppTranDA.append.callLocal(this, head);
            // The failure message goes to the list buffer, and execute's flash block displays it
            // after the redirect.
            if (svr.isFail()) {
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranDB");
            }
            // 跳转到新单据的修改页
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // Redirects with tbNo as a query parameter so that modify can resolve which order to
            // open.
            return new RedirectPage(this, String.format("FrmTranDB.modify?tbNo=%s", tbNo));
        }
    }

    // 修改目前所选采购订单
    public IPage modify() throws DataException {
        // Main order editor. It resolves tbNo, downloads the order, builds header fields and
        // buttons, and applies any status button the request carries. It then downloads again so
        // the page shows the state after that change, builds the line grid, totals, links and
        // print options, and finally syncs the shopping cart. The buffer is opened outside
        // try-with-resources and closed in the finally block, so every early return still closes
        // it.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranDB", Lang.as("委外采购订单"));

        // 本地变量获取保存的委外订单单号
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmTranDB.modify" });

        try {
            // 当前委外采购订单动作脚本
            jspPage.addScriptCode((e) -> {
                // 引用「是否供应商报价等级」
                boolean supply = SupplyQuotationGrade.isOn(this);
                e.println("Application.SupplyQuotationGrade=%s;", supply);
                // 单价小数位
                e.println("Application.oriUPPoint=%s;", TbUtils.getTBOriUPPoint(this, TBType.DA));
            });

            // deleteBody, contentDeleteBody, updateOriUP, replaceSup and mkAppendToDA all read
            // tbNo from this same "FrmTranDB.modify" buffer rather than from the request.
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 购物车
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // 是否启用多单位报价
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            // An empty tbNo means there is no order to edit, so the page returns with only a
            // message.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的委外单单号！"));
                return jspPage;
            }

            // 单头
            UIFormHorizontal search = jspPage.createSearch(buff);

            // Despite its name, search is the order header form. Its id also serves as the target
            // of the waiting indicator.
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            // 读取委外单
            ServiceSign svr1 = TradeServices.TAppTranDA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // This first download is needed before the user input is read, because the revoke
            // button's value depends on the current status. Its data is replaced by a second
            // download further down.
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr1.dataOut();
            dataOut.first();

            StringField statusField = new StringField(search, Lang.as("单据状态"), "Status_");
            statusField.setHidden(true);
            // 限制该值不可修改
            StringField tbNoField = new StringField(search, Lang.as("委外单号"), "TBNo_");
            tbNoField.setReadonly(true);

            DateField tbDate = new DateField(search, Lang.as("单据日期"), "TBDate_");
            tbDate.setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            tbDate.setDialog(DialogConfig.showDateDialog());

            // The supplier code is read-only here. Changing the supplier goes through replaceStep1
            // and replaceSup, which create a new order.
            new CodeNameField(search, Lang.as("收款供应商"), "SupCode_").setNameField("SupName_").setReadonly(true);
            // 发货单位
            CodeNameField recCode = new CodeNameField(search, Lang.as("发货单位"), "RecCode_").setNameField("RecName_");
            recCode.setReadonly(true);
            // The shipping unit is read-only but keeps a supplier dialog.
            recCode.setDialog(DialogConfig.showSupDialog());
            CodeNameField salesCode = new CodeNameField(search, Lang.as("经办人员"), "SalesCode_").setNameField("SalesName");
            salesCode.setReadonly(true);
            salesCode.setDialog(DialogConfig.showsalesmanDialog());
            // A ShowInUP.val of 0 hides amounts. Any other value shows the order amount and, when
            // the currency menu is ordered, the currency, rate and original amount fields.
            int hide = ShowInUP.val(this);
            if (hide != 0) {
                AbstractField total = new DoubleField(search, Lang.as("订单金额"), "TOriAmount_").setReadonly(true);

                // 增加包装金额显示
                if (multiQuote) {
                    // 包装金额
                    AbstractField boxTotal = new DoubleField(search, Lang.as("包装金额"), "BoxAmount_").setReadonly(true);
                }

                // Point1_ and Point2_ are hidden decimal-place values for the order currency and
                // the default currency. Each is 0 when no currency head row is found. DefCurrency_
                // holds the default currency code.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    StringField currency = new StringField(search, Lang.as("币别"), "Currency_");
                    currency.setReadonly(true);
                    DoubleField rate = new DoubleField(search, Lang.as("汇率"), "ExRate_");
                    rate.setReadonly(true);
                    DoubleField orgTotal = new DoubleField(search, Lang.as("原币金额"), "Amount_");
                    orgTotal.setReadonly(true);
                    StringField orgCurrency = new StringField(search, Lang.as("母币"), "DefCurrency_");
                    orgCurrency.setHidden(true);
                    search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
                    // 原币小数位
                    DoubleField orgPoint = new DoubleField(search, Lang.as("原币小数位"), "Point1_");
                    orgPoint.setHidden(true);
                    // 订单的原币
                    int point1 = EntityQuery
                            .findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_)
                            .orElse(0);
                    // Example: an order currency whose head row has Point_ 2 gives Point1_ 2, and
                    // an unknown currency gives 0.
                    search.current().setValue("Point1_", point1);
                    // 本币的原币
                    DoubleField orgPoint2 = new DoubleField(search, Lang.as("母币小数位"), "Point2_");
                    orgPoint2.setHidden(true);
                    int point2 = EntityQuery
                            .findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this))
                            .map(CurrencyHeadEntity::getPoint_)
                            .orElse(0);
                    search.current().setValue("Point2_", point2);

                }
            } else {
                // Even with amounts hidden, the page keeps Currency_ and DefCurrency_ as hidden
                // fields.
                new StringField(search, Lang.as("币别"), "Currency_").setHidden(true);
                StringField orgCurrency = new StringField(search, Lang.as("母币"), "DefCurrency_");
                orgCurrency.setHidden(true);
                search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
            }
            // 存储仓别
            StringField store = new StringField(search, Lang.as("存储仓别"), "WHCode_");
            // The header warehouse is chosen through the stock dialog and cannot be typed.
            store.setReadonly(true);
            store.setDialog(DialogConfig.showPartStockDialog());
            // 订单交期
            DateField receiveDate = new DateField(search, Lang.as("订单交期"), "ReceiveDate_");
            receiveDate.setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            receiveDate.setDialog(DialogConfig.showDateDialog());
            StringField remark = new StringField(search, Lang.as("订单备注"), "Remark_");

            StringField manageNo = new StringField(search, Lang.as("管理编号"), "ManageNo_");
            manageNo.setReadonly(true);
            // 委外类别
            OptionField dbType = new OptionField(search, Lang.as("委外类别"), "DBType_");
            // The choices come from PurHeadEntity.DBTypeEnum.
            dbType.copyValues(PurHeadEntity.DBTypeEnum.values());
            // Fields added to search.getExpender() appear under the "other" expander rather than
            // in the main header.
            ExpendField other = new ExpendField(search, Lang.as("其他内容"), "other");
            DoubleField tax = new DoubleField(search.getExpender(), Lang.as("税金"), "Tax_");
            UserField updateUser = new UserField(search.getExpender(), Lang.as("更新人员"), "UpdateUser_", "UpdateName");
            updateUser.setReadonly(true);
            UserField appUser = new UserField(search.getExpender(), Lang.as("建档人员"), "AppUser_", "AppName");
            appUser.setReadonly(true);

            // Status buttons post "status" with their value. Save runs the saveTran script, which
            // targets saveData; 1 makes the order effective; -1 voids it through cancelAlter. Save
            // and void are script buttons (type "button"), while effective and revoke run
            // updateStatus.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranDB.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            // Revoke posts 2 while the order is in sign-off and 0 otherwise. Value 2 is handled by
            // updateFlowH_B below, and value 0 by update_status setting Status_ 0.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            // Phone-specific CSS class for the revoke button.
            bt3.setCSSClass_phone("revoke");

            // 读取用户输入
            {
                // readAll returns the clicked status button, or null when the request carries
                // none. The button data is parsed as an int; for example, clicking 生效 gives 1, and
                // update_status is then called with Status_ 1.
                ButtonField submit = search.readAll();
                if (submit != null) {
                    int updateStatus = Integer.parseInt(submit.getData());
                    // Status 2 is never written directly: for value 2 the order goes to
                    // updateFlowH_B instead of update_status.
                    if (updateStatus == 2) {
                        ServiceSign svr2 = TradeServices.TAppTranDA.updateFlowH_B.callLocal(this,
                                DataRow.of("TBNo_", tbNo));
                        if (svr2.isFail()) {
                            jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.dataOut().message()));
                        } else {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        }
                    } else {
                        ServiceSign svr2 = TradeServices.TAppTranDA.update_status.callLocal(this,
                                DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                        if (svr2.isFail()) {
                            jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.dataOut().message()));
                        } else {
                            // When update_status returns WorkFlow_, the order has been sent to
                            // sign-off. The message goes into the buffer and the page redirects to
                            // itself, so the flash block shows it on the fresh view.
                            if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                                buff.setValue("msg", Lang.as("单据送签成功！"));
                                return new RedirectPage(this,
                                        "FrmTranDB.modify").put("tbNo", tbNo);
                            }
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                            // Only the local copy changes here; the order is downloaded again just
                            // below.
                            dataOut.head().setValue("Status_", updateStatus);
                        }
                    }
                }
            }

            // 拿取最新状态资料
            ServiceSign svr3 = TradeServices.TAppTranDA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // Second download, so the header, status and lines reflect any status change made
            // above. If it fails, the page shows only the message.
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }

            // 使用最新资料
            dataOut = svr3.dataOut();
            // The header fields now display the freshly downloaded header row.
            search.setRecord(dataOut.head());

            // 单据状态
            int status = dataOut.head().getInt("Status_");
            // status and purFrontTag feed page_main in the page script. cwctrl decides whether the
            // line warehouse column is shown.
            boolean purFrontTag = dataOut.head().getBoolean("PurFrontTag");
            // 是否启用单身仓别
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/pur/TFrmTranDA_modify-3.js");
            // initTran receives the current user's TranAutoSave interval in seconds.
            jspPage.addScriptCode((html) -> {
                html.println("page_main(%s,%s);", status, purFrontTag);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Hidden dialog for a sign-off remark, whose confirm button posts through submitCheck
            // to the check action.
            jspPage.appendContent((html) -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranDB.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");

            });

            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = null;

            // 签核结果提示
            UICustomPage workFlowPage = DitengCommon.workFlowAltert(jspPage, buff);
            // When DitengCommon.workFlowAltert returns a page, that page replaces this one. The
            // check action sets work_flow_ in this buffer before redirecting here.
            if (workFlowPage != null) {
                return workFlowPage;
            }

            // 根据状态不同显示不同标题、按钮等
            if (status == 0) {
                // Draft orders keep save, effective and void, and lose revoke. Every other status
                // gets a read-only title and keeps only revoke, which is also removed for voided
                // orders (-1).
                header.setPageTitle(Lang.as("修改委外单"));
                search.getButtons().remove(bt3);
            } else { // 非草稿一律改为查看委外单
                header.setPageTitle(Lang.as("查看委外单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // 委外单单身
            UIForm acform;
            {
                // The line grid form posts to deleteBody. Its hidden fields isAgree, flowRemark,
                // flowIt and flowTBNo use the same names that check reads, and the form is handed
                // to WorkflowConfig.addWorkflowButton for orders in sign-off.
                acform = new UIForm(jspPage.getContent());
                acform.setId("deleteBody");
                acform.setAction("FrmTranDB.deleteBody");
                acform.addHidden("isAgree", "");
                acform.addHidden("flowRemark", "");
                acform.addHidden("flowIt", "");
                acform.addHidden("flowTBNo", "");
                // 采用列表形式
                DataGrid grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 keeps orders of up to 10000 lines on a single page.
                grid.getPages().setPageSize(10000);
                // 序号
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setReadonly(true);
                it.setShortName("");

                // 商品ID
                AbstractField col14 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                // The picture column exists only when CorpConfig.showPartImage is on. An empty
                // ImgUrl_ prints nothing.
                if (CorpConfig.showPartImage(this)) {
                    // 商品图片
                    StringField col17 = new StringField(grid, Lang.as("商品图片"), "ImgUrl_", 5);
                    col17.createText((se, output) -> {
                        String url = se.getString("ImgUrl_");
                        if (!"".equals(url)) {
                            UIImage image = new UIImage();
                            image.setSrc(url).setWidth("100").setHeight("100");
                            image.output(output);
                        } else {
                            output.print("");
                        }
                    });
                }
                // 品名(第一格)
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                // 单位
                StringField col11 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                col11.setAlign("center");
                // 仓别，草稿时可编辑，点击选择仓别
                StringField col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 5);
                col2.setOnclick("selectCWCode(this)");
                col2.getEditor().getDataField().add("PartCode_");
                // The line warehouse is editable only while the order is a draft (status 0). Its
                // editor carries the line's PartCode_ as extra data.
                col2.setReadonly(status != 0);
                // 包装量
                DoubleField col10 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
                // 是否允许输入件数
                boolean showNum1 = EnablePackageNumInput.isOn(this);
                // 件数
                DoubleField col3 = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
                col3.getEditor().setOnUpdate("onGridEdit()");
                // The package count is editable only on drafts, and only when
                // EnablePackageNumInput is on. Quantity, discount, unit price, free flag and
                // package price follow the draft rule alone, and each one calls onGridEdit when it
                // changes.
                col3.setReadonly(status != 0 || !showNum1);
                // 数量
                DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                col4.getEditor().setOnUpdate("onGridEdit()");
                col4.setReadonly(status != 0);

                AbstractField col23 = null;
                AbstractField col24 = null;
                // The two company codes compared here get the extra UseNum and MakeNum columns.
                // The phone layout below checks the same two codes.
                if ("222019".equals(getCorpNo()) || "194005".equals(getCorpNo())) {
                    // 材料用量
                    col23 = new StringField(grid, Lang.as("材料用量"), "UseNum", 3);
                    // 订单数量
                    col24 = new StringField(grid, Lang.as("订单数量"), "MakeNum", 3);
                }

                // 标准价
                DoubleField col5 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
                // 折扣
                AbstractField col7 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
                // Discount is editable on drafts and formatted as 0.##, so 0.8 shows as 0.8 and
                // 1.0 shows as 1.
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(status != 0);
                ((DoubleField) col7).setFormat("0.##");
                // 单价
                DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                col6.getEditor().setOnUpdate("onGridEdit()");
                col6.setReadonly(status != 0);
                // 金额
                DoubleField col8 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
                // The amount is editable only when this customer plugin is enabled. saveData skips
                // recalculating OriAmount_ under the same plugin, so a typed amount survives
                // saving.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    col8.getEditor().setOnUpdate("onGridEdit()");
                    col8.setReadonly(status != 0);
                }
                // 赠品
                BooleanField col9 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 3);
                col9.getEditor().setOnUpdate("onGridEdit()");
                col9.setReadonly(status != 0);

                // 包装单位
                StringField col20 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 3);
                col20.setAlign("center");
                // 包装单价
                DoubleField col21 = new DoubleField(grid, Lang.as("包装单价"), "BoxOriUP_", 5);
                col21.getEditor().setOnUpdate("onGridEdit()");
                col21.setReadonly(status != 0);
                // 包装金额
                DoubleField col22 = new DoubleField(grid, Lang.as("包装金额"), "BoxOriAmount_", 5);

                // Without multi-unit quoting, the three package columns get width 0.
                if (!multiQuote) {
                    col20.setWidth(0);
                    col21.setWidth(0);
                    col22.setWidth(0);
                }

                // 备注行
                AbstractGridLine line1 = grid.getLine(1);
                // 空白占位
                new StringField(line1, "", "").createText((record, html) -> {});
                // 备注
                StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
                col12.setReadonly(status != 0);

                // 摺叠列表
                StringField col20Expender = new StringField(grid.getExpender(), Lang.as("商品编号"), "PartCode_", 4);
                // The expander shows requested, free, delivered and delivered-free quantities;
                // this page only displays them.
                DoubleField col21Expender = new DoubleField(grid.getExpender(), Lang.as("请购数量"), "ReqNum_", 4);
                DoubleField col22Expender = new DoubleField(grid.getExpender(), Lang.as("赠品数量"), "SpareNum_", 4);
                DoubleField col23Expender = new DoubleField(grid.getExpender(), Lang.as("已送数量"), "InNum_", 4);
                DoubleField col24Expender = new DoubleField(grid.getExpender(), Lang.as("已送赠品"), "SpareIn_", 4);

                AbstractField col16 = new StringField(grid.getExpender(), Lang.as("期望交期"), "ReceiveDate_");
                // Prints the line's expected delivery date as a date string.
                col16.createText((e, output) -> {
                    String sDate = e.getFastDate("ReceiveDate_").getDate();
                    output.print(sDate);
                });
                AbstractField col17 = new StringField(grid.getExpender(), Lang.as("审核状态"), "Approval_", 4);
                col17.createText((e, output) -> {
                    if (e.getBoolean("Approval_")) {
                        output.print(Lang.as("已审核"));
                    } else {
                        output.print(Lang.as("未审核"));
                    }
                });
                // 结案否
                RadioField col19Expender = new RadioField(grid.getExpender(), Lang.as("结案否"), "Finish_", 4);
                // Finish_ options in order: not finished, finished, closed.
                col19Expender.add(Lang.as("未完成"), Lang.as("已完成"), Lang.as("已结案"));
                new StringField(grid.getExpender(), Lang.as("备注"), "Remark_", 4);

                // 查看单身
                OperaField opera = new OperaField(grid);
                // The view link opens modifyBody with the order's tbNo and the line's It_.
                opera.setName(Lang.as("查看")).setWidth(3).setField("opera");
                opera.setShortName("").createUrl((e, u) -> {
                    u.setSite("FrmTranDB.modifyBody");
                    u.putParam("tbNo", e.getString("TBNo_"));
                    u.putParam("it", e.getString("It_"));
                });
                // 没启用不让显示
                if (!cwctrl) {
                    // Without EnableTranDetailCW, the line warehouse column gets width 0.
                    col2.setWidth(0);
                }

                // On phones each line starts with the sequence number, the description and the
                // view link.
                if (getClient().isPhone()) {
                    // 手机端单身行
                    grid.addLine().addItem(it, col1, opera);
                }

                // 未生效情况下
                if (status == 0) {
                    // 功能：删除
                    OperaField fdDelete = new OperaField(grid);
                    // The delete link exists only on drafts. It runs deleteAlter with the
                    // FrmTranDB.deleteBody action and the line's It_.
                    fdDelete.setField("fdDelete").setValue(Lang.as("删除"));
                    fdDelete.setShortName("").createUrl((e, u) -> {
                        u.setSite(String.format("javascript:deleteAlter('FrmTranDB.deleteBody',%s)",
                                e.getInt("It_")));
                    });

                    if (getClient().isPhone()) {
                        // 手机端第二单身行
                        grid.addLine().addItem(fdDelete);
                    }
                }

                // 备注
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2").setValue(Lang.as("备注")).setName(Lang.as("备注"));
                // Toggles the line-remark row tr<recNo>_1; for example, record 5 toggles tr5_1.
                opera2.setShortName("").createUrl((e, u) -> {
                    u.setSite(String.format("javascript:displaySwitchID('tr%d_1')",
                            e.dataSet().recNo()));
                });

                // 更多摺叠
                ExpendField expend = new ExpendField(grid, Lang.as("更多"), "expend", 3);
                expend.setShortName("");

                // The remark cell spans all master fields except the placeholder cell.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // 权限检查後决定是否显示重要字段
                ReportOptions app = new ReportOptions(this);
                // Here only the upHide level hides price columns. ShowInUP.val is applied
                // separately further down.
                boolean notShowInUP = app.getShowInUP() == UserPriceControlEnum.upHide;

                if (getClient().isPhone()) {
                    // 手机端第一行
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col10, col11).setTable(true);
                    // This is the same company-code check as where col23 and col24 were created,
                    // so both are non-null here.
                    if ("222019".equals(getCorpNo()) || "194005".equals(getCorpNo())) {
                        grid.addLine().addItem(col23, col24).setTable(true);
                    }
                }

                // With prices hidden, standard price, unit price, discount, amount, package price
                // and package amount all get width 0.
                if (notShowInUP) {
                    col5.setWidth(0);
                    col6.setWidth(0);
                    col7.setWidth(0);
                    col8.setWidth(0);
                    col21.setWidth(0);
                    col22.setWidth(0);
                } else {
                    if (getClient().isPhone()) {
                        // 手机端第二行
                        grid.addLine().addItem(col8, col5).setTable(true);
                        grid.addLine().addItem(col7, col6).setTable(true);
                    }
                }
                if (getClient().isPhone()) {
                    // 手机端第三行
                    grid.addLine().addItem(col9, col2).setTable(true);
                } else {
                    // On PC, the warehouse and part code columns are user-configurable under key
                    // "FrmTranDB.modify", the owner page that setCustomGrid edits. The last
                    // argument is true only for drafts. Remark lines are shown only when Remark_
                    // is not empty.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col2);
                    items.add(col14);

                    grid.setBeforeOutput((e) -> {
                        e.setVisible(!"".equals(e.dataSet().getString("Remark_")));
                    });

                    // 电脑自定义表格
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("FrmTranDB.modify", items, status == 0);
                }

                // 单价则按权限处理
                AbstractField[] fields = new AbstractField[] { col5, col6, col7, col8, col21, col22 };
                // ShowInUP.val is applied after ReportOptions. A value of 0 hides the six price
                // columns, 1 makes them read-only, and any other value leaves them as set above.
                // Example: a level-1 user sees prices on a draft but cannot edit them.
                switch (ShowInUP.val(this)) {
                case 0:
                    for (AbstractField field41 : fields) {
                        field41.setWidth(0);
                    }
                    break;
                case 1:
                    for (AbstractField field4 : fields) {
                        field4.setReadonly(true);
                    }
                    break;
                default:
                    break;
                }
                // Toolbar help explaining when the order delivery date turns red.
                help = new UISheetHelp(toolbar);
                help.addLine(Lang.as("委外采购订单是向供应商委外所需货物，若订单交期显示为红色，则表示此单中有商品的委外前置天数加上单据日期，小于订单交期"));
            }

            // 汇总金额寫在下方
            if (dataOut.size() > 0) {
                // Totals are shown only when the order has lines.
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption(Lang.as("数据合计"));

                // The quantity total sums Num_ over the lines fetched here. The amount total shows
                // the header TOriAmount_ instead of summing the lines.
                double totalNum = 0;
                while (dataOut.fetch()) {
                    totalNum += dataOut.getDouble("Num_");
                }
                // 数量
                StrongItem num = new StrongItem(section3);
                num.setName(Lang.as("数量汇总")).setValue(totalNum).setId("totalNum");

                // The amount total is shown only when ShowInUP.val is not 0.
                if (ShowInUP.val(this) != 0) {
                    // 金额
                    StrongItem amount = new StrongItem(section3);
                    amount.setName(Lang.as("金额汇总")).setValue(dataOut.head().getDouble("TOriAmount_")).setId("totalAmount");
                }
            }

            // Adds links that depend on the order status.
            initLinkOpera(toolbar, dataOut);

            // 取得参数
            String flowIt = getRequest().getParameter("flowIt");
            // Orders in sign-off (status 2) get the workflow CSS, the jSignature script and
            // sign-off buttons that post to check. flowIt comes from the request.
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmTranDB.check");
            }

            if (dataOut.size() > 0) {
                UISheetUrl section1 = new UISheetUrl(toolbar);

                // Material analysis is offered only for effective orders that have no MakeNo_.
                if (status == 1 && Utils.isEmpty(dataOut.head().getString("MakeNo_"))) {
                    UrlRecord url1 = section1.addUrl();
                    url1.setName(Lang.as("物料分析"));
                    url1.setSite("TFrmPurPlan.modifyPur");
                    url1.putParam("tbNo", dataOut.head().getString("manageNo"));
                }
                // 委外采购审核
                UrlRecord url1 = section1.addUrl();
                url1.setName(Lang.as("委外采购审核"));
                url1.setSite("FrmApprovalDB");

                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption(Lang.as("打印报表"));

                // The export handle is built from the first download's service id and export key,
                // and it reaches sendPrint as the service and key parameters.
                ExportFile export = new ExportFile(svr1.id(), svr1.getExportKey());

                UrlRecord url3 = section2.addUrl();
                url3.setName(Lang.as("打印委外采购报表"));
                url3.setSite("FrmTranDB.sendPrint");

                url3.putParam("service", export.getService());
                url3.putParam("key", export.getKey());
                url3.putParam("tbNo", tbNo);
                // sendPrint uses the status it downloads itself rather than this parameter. final
                // is passed through into the print parameters.
                url3.putParam("status", String.valueOf(status));
                url3.putParam("final", String.valueOf(dataOut.head().getBoolean("Final_")));
                url3.putParam("class", "TExportTranDA");
                url3.putParam("printClassName", "TRptTranDA");
                url3.putParam("type", "CWOD");

                // Plugins may add their own print links for the same export.
                Plugins.attachPrint(this, section2, tbNo, export, String.valueOf(status), "modify");
            }

            // 草稿单据写入购物车，否则移除
            DataRow head = dataOut.head();
            // Drafts are written to the shopping cart with their line count. Any other status
            // removes the order from the cart.
            if (head.getInt("Status_") == 0) {
                shop.write(TBType.DB, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.DB, tbNo);
            }

            // 记录供应商代码
            buff.setValue("supCode", head.getString("SupCode_"));
            // 提示信息显示
            flash: {
                // Flash message: shown once, then cleared. supCode has just been stored in the
                // same buffer.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }

        } finally {
            // Closes the buffer on every path, including the early returns.
            buff.close();
        }
        return jspPage;
    }

    // 其他额外操作衔接
    private void initLinkOpera(UIToolbar toolbar, DataSet dataOut) throws DataException {
        // 取得相关单据资料
        DataRow head = dataOut.head();
        // Adds links that depend on the order status. Drafts get replace supplier, re-price and,
        // on PC, the column editor. Orders in sign-off get a script link that shows the sign-off
        // record. Other statuses get an empty section.
        int status = head.getInt("Status_"); // 单据状态
        String tbNo = head.getString("TBNo_");
        UISheetUrl section = new UISheetUrl(toolbar);
        // 1.未生效
        if (status == 0) {
            // 委外更换供应商
            section.addUrl().setName(Lang.as("更换供应商"))
                    .setSite("FrmTranDB.replaceStep1")
                    .setTitle(Lang.as("只更换供应商单据其他资料不变"));
            // 更新单价
            section.addUrl().setName(Lang.as("更新商品单价"))
                    .setSite("FrmTranDB.updateOriUP");
            // 表格自定义
            if (!getClient().isPhone()) {
                // This is the PC-only column editor for the line grid.
                section.addUrl().setName(Lang.as("表格自定义"))
                        .setSite("FrmTranDB.setCustomGrid");
            }
        }
        // 2.签核中
        if (status == 2) {
            // 查看签核记录
            section.addUrl().setName(Lang.as("查看签核记录"))
                    .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
        }

    }

    // 自定义列功能
    public IPage setCustomGrid() {
        // Column editor for the line grid. Its owner page "FrmTranDB.modify" matches the key that
        // modify loads.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("FrmTranDB", Lang.as("委外采购订单"));
        page.addMenuPath("FrmTranDB.modify", Lang.as("修改委外采购订单"));
        page.setOwnerPage("FrmTranDB.modify");
        page.setAction("FrmTranDB.setCustomGrid");
        page.call();

        return page;

    }

    // 保存数据
    public Object saveData() throws IOException {
        // Saves edits posted from the modify page as JSON in "data": a header plus lines keyed by
        // It_. Early errors are printed straight to the response and the method returns null; the
        // final outcome is returned as a JsonPage.
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The posted DataSet's head carries header fields, and its rows carry the line edits.
        dataSet.setJson(val);

        String tbNo = dataSet.head().getString("TBNo_");

        // 检查单号
        if ("".equals(tbNo)) {
            rm.setMessage(Lang.as("单号不能为空"));
            getResponse().getWriter().print(rm);
            return null;
        }
        // The order is downloaded fresh and the posted values are applied over it. Fields that
        // were not posted keep their stored values; next, the posted head is copied over the
        // stored head.
        ServiceSign svr1 = TradeServices.TAppTranDA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            rm.setMessage(svr1.dataOut().message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr1.dataOut();

        // isOrderMenu and the order currency decide how amounts are rounded. oriUPPoint uses the
        // TBType.DA setting.
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        String currency = dataOut.head().getString("Currency_");

        // 是否启用单身仓别
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        // 是否启用多单位报价
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        // 单价小数位
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.DA);

        // 先将头栏位资料复制过去
        dataOut.head().copyValues(dataSet.head());

        // 列出所有栏位
        FieldDefs defs = new FieldDefs();
        // Whitelist of line fields copied from each posted row. Every other line field, such as
        // GoodUP_ or SpareNum_, keeps its stored value or is recomputed below.
        for (String code : Arrays.asList(new String[] { "It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_",
                "Remark_", "IsFree_", "BoxOriUP_" })) {
            defs.add(code);
        }
        // 根据序号定位资料
        dataSet.first();
        // Each posted row must match a stored line by It_. The first unknown It_ stops the save
        // with nothing written.
        while (dataSet.fetch()) {
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            // locate moved the cursor to the matching stored line, and only the whitelisted fields
            // are copied onto it.
            dataOut.copyRecord(dataSet.current(), defs);
            // 启用单身仓别时更新仓别
            if (cwctrl && dataSet.fields().exists("CWCode_")) {
                // The line warehouse is updated only when EnableTranDetailCW is on and the posted
                // data has a CWCode_ field.
                dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
            }
            // 单价小数位处理
            dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
            // 包装单价小数位处理
            dataOut.setValue("BoxOriUP_", Utils.roundTo(dataOut.getDouble("BoxOriUP_"), -oriUPPoint));
            // Unit price and package price have just been rounded to oriUPPoint decimals; with 4
            // places, 12.345678 becomes 12.3457. A free line puts its whole quantity into
            // SpareNum_ and zeroes both amounts, so Num_ 10 gives SpareNum_ 10 and OriAmount_ 0.
            if (dataOut.getBoolean("IsFree_")) {
                // 赠品：数量全部计入赠品数量
                dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                // 金额和包装金额归0
                dataOut.setValue("OriAmount_", 0);
                dataOut.setValue("BoxOriAmount_", 0);
            } else {
                // 不是赠品下，则赠品数量为0
                dataOut.setValue("SpareNum_", 0);
                // 启用币别流程时按单据币别计算金额
                if (isOrderMenu) {
                    // For a non-free line with the currency menu, the amount is unit price times
                    // quantity, rounded by the order currency. Under the customer plugin, the
                    // posted OriAmount_ is kept instead.
                    if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        // 按单据币别计算金额
                        dataOut.setValue("OriAmount_",
                                currencyRate.formatAmount(this, currency,
                                        dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                    }
                    // 计算原币包装金额
                    if (multiQuote) {
                        // The package amount is BoxOriUP_ times the package count Num1_, and is
                        // computed only with multi-unit quoting.
                        dataOut.setValue("BoxOriAmount_",
                                currencyRate.formatAmount(this, currency,
                                        dataOut.getDouble("BoxOriUP_") * dataOut.getDouble("Num1_")));
                    }
                } else {
                    // Without the currency menu, amounts round to 2 decimals; for example, Num_ 4
                    // × OriUP_ 1.2345 = 4.938 gives 4.94.
                    if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        // 按本币计算
                        dataOut.setValue("OriAmount_",
                                Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                    }
                    // 按本币计算包装金额
                    if (multiQuote) {
                        dataOut.setValue("BoxOriAmount_",
                                Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                    }
                }
            }
        }

        // The whole order, header and lines, goes back to the modify service. Its message is
        // returned on failure.
        ServiceSign svr = TradeServices.TAppTranDA.modify.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr.message());
        }

        return new JsonPage(this).setData(rm);
    }

    /*
     * 从生产订单导入功能start
     */
    // 查询界面
    public IPage searchMKToDA() {
        // Lets the user pick production order lines (orders matching MK* by default) to add to the
        // current outsourced order. The checked rows are posted to mkAppendToDA, which redirects
        // back here with a message.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranDB.modify", Lang.as("修改委外采购订单"));
        header.setPageTitle(Lang.as("从生产订单导入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择生产订单明细添加到委外单中"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入单据明细"), "javascript:submitForm('form2');");

        // This buffer holds the search criteria and the msg flash that mkAppendToDA writes.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmTranDB.searchMKToDA" })) {
            // supCode is read from this page's own buffer and sent to the search service as
            // SupCode_.
            String supCode = jspPage.getValue(buff, "supCode");

            jspPage.addScriptCode((m) -> {
                m.println("trCheck();");
            });

            jspPage.addScriptFile("js/pur/TFrmTranDA_modify-3.js");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmTranDB.searchMKToDA").buffer(buff).dataRow(new DataRow()).strict(false);

            // 搜索框
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_searchMKToDA_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_searchMKToDA_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "MaxRecord_"));
            // At most 500 records are returned by default.
            search.dataRow().setValue("MaxRecord_", 500);
            // 控制日期范围
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString(Lang.as("订单单号"), "TBNo_"));
            search.dataRow().setValue("TBNo_", "MK*");

            search.addBlock(formStyle.getCodeName(Lang.as("搜索客户"), "CusCode_",
                    new String[] { DialogConfig.showCusDialog() })
                    .placeholder(Lang.as("请点击获取客户")))
                    .display(display);
            // 库存状态
            search.addBlock(formStyle.getString(Lang.as("库存状态"), "StockStatus_")
                    .toMap("0", Lang.as("全部显示"))
                    .toMap("1", Lang.as("库存充足"))
                    .toMap("2", Lang.as("库存不足")));
            // The stock filter defaults to "0", which shows all lines.
            search.dataRow().setValue("StockStatus_", "0");

            // Defaults are set before loadConfig and readAll, so saved and posted values replace
            // them.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 调用订单导入到委外单的服务
            DataRow headIn = new DataRow();
            // The service input is the whole search row plus SupCode_ and isMK true, the same flag
            // mkAppendToDA sends.
            headIn.copyValues(search.dataRow());
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("isMK", true);
            ServiceSign svr = TradeServices.TAppTranOD.Search_ODToDA.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            int stockStatus = search.dataRow().getInt("StockStatus_");
            // Filters in memory after the service returns. Status 1 keeps lines whose Num_ does
            // not exceed Stock_; status 2 keeps lines whose Num_ exceeds it. Example: Num_ 10 with
            // Stock_ 8 is dropped under 1 and kept under 2. A status of 0 or less, or an empty
            // result, skips the loop.
            if (!(dataOut.eof() || stockStatus <= 0)) {
                // 库存数量过滤
                while (dataOut.fetch()) {
                    if (stockStatus == 1) {
                        if (dataOut.getDouble("Num_") > dataOut.getDouble("Stock_")) {
                            dataOut.delete();
                        }
                    } else {
                        if (dataOut.getDouble("Num_") <= dataOut.getDouble("Stock_")) {
                            dataOut.delete();
                        }
                    }
                }
            }

            // form2 is submitted by the footer button to mkAppendToDA.
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmTranDB.mkAppendToDA");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // 选择
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");

            // The checkbox value joins TBNo_, It_ and PurNum_ with backticks, and mkAppendToDA
            // splits it back into those three parts.
            select.createText((e, output) -> {
                output.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                        e.getString("TBNo_"), e.getString("It_"), e.getDouble("PurNum_"));
            });

            // 序号
            AbstractField it = new ItField(grid);
            // 订单编号
            TBLinkField col1 = new TBLinkField(grid, Lang.as("订单编号"), "TBNo_");
            StringField col2 = new StringField(grid, Lang.as("订序"), "It_", 3);
            DateField col3 = new DateField(grid, Lang.as("计划交期"), "OutDate_");
            AbstractField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            AbstractField col6 = new DoubleField(grid, Lang.as("库存量"), "Stock_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("订单数量"), "MakeNum_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("委外数量"), "PurNum_", 4);
            // PurNum_ is the only editable column, and onGridEdit1 runs when it changes.
            col8.setReadonly(false);
            col8.getEditor().setOnUpdate("onGridEdit1()");
            DoubleField col9 = new DoubleField(grid, Lang.as("已转委外数量"), "DBNum_", 4);

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            new StringField(line1, Lang.as("备注"), "Remark_");
            // The remark cell spans all master fields except the blank one.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // Phones get a stacked layout. On PC the remark line is shown only when Remark_ is not
            // empty.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            } else {
                // 电脑备注自定义给一个事件，让行不是空白时才显示
                grid.setBeforeOutput((e) -> {
                    e.setVisible(!"".equals(e.dataSet().getString("Remark_")));
                });
            }

            flash: {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    // 委外更新数据处理
    public IPage mkAppendToDA() throws IOException, WorkingException, SupNotFindException, PartNotFindException,
            DataValidateException {

        // Adds the selected production order lines to the order named by tbNo in the modify
        // buffer, then saves it with TAppTranDA.modify. Every outcome redirects back to
        // searchMKToDA with a message in its buffer.
        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmTranDB.modify" });
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                        new String[] { getUserCode(), "FrmTranDB.searchMKToDA" })) {
            // 获取客户选择的订单明细
            String[] tbNos = getRequest().getParameterValues("chkPartCode");

            // The parameter array is null when no checkbox was ticked.
            if (tbNos == null) {
                buff.setValue("msg", Lang.as("请选择要加入的订单明细！"));
                return new RedirectPage(this, "FrmTranDB.searchMKToDA");
            }

            String tbNoDA = buffModify.getString("tbNo");

            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            // 获取当前委外单
            ServiceSign svr2 = TradeServices.TAppTranDA.download.callLocal(this, DataRow.of("TBNo_", tbNoDA));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.dataOut().message());
                return new RedirectPage(this, "FrmTranDB.searchMKToDA");
            }
            DataSet dsDA = svr2.dataOut();
            // The order's supplier is used for each line lookup and for quoted prices.
            String supCode = dsDA.head().getString("SupCode_");

            GetSupProductPrice price = new GetSupProductPrice(this, supCode);

            // isMK is set on the header sent to the modify service.
            dsDA.head().setValue("isMK", true);

            // 从订单明细复制的字段
            String[] sourceFields = { "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "SpareNum_",
                    "GoodUP_", "Discount_", "InUP_", "UPControl_", "Num_", "Remark_" };
            // 委外单身对应的字段
            String[] targetFields = { "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "SpareNum_",
                    "GoodUP_", "Discount_", "OriUP_", "UPControl_", "Num_", "Remark_" };

            for (String tbNo : tbNos) {
                String[] arr = tbNo.split("`");
                double num = Utils.strToDoubleDef(arr[2], 0d);

                // Each selection is looked up again as a single order line for this supplier. A
                // failure abandons the whole import with nothing saved.
                ServiceSign svr = TradeServices.TAppTranOD.Search_ODToDA
                        .callLocal(this, DataRow.of("TBNo_", arr[0], "It_", arr[1], "SupCode_", supCode, "isMK", true));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmTranDB.searchMKToDA");
                }
                DataSet dsOD = svr.dataOut();

                String partCode = dsOD.getString("PartCode_");

                // prepare is called for the part before price.of uses it below.
                price.prepare(partCode);

                // 判断是否有该记录 无则append
                if (dsDA.locate("PartCode_;ODNo_;ODIt_", partCode, arr[0], arr[1])) {
                    // 如果有直接累加数量,不重复添加
                    dsDA.setValue("Num_", dsDA.getDouble("Num_") + num);

                    // 备注字段
                    if (!dsDA.getString("Remark_").contains(dsOD.getString("Remark_"))) {
                        // Reached when a line with the same part, production order number and
                        // order line already exists; locate moved the cursor to it. Its quantity
                        // grows by num, e.g. 5 plus 3 gives 8. The source remark is appended after
                        // ";" unless it is already contained.
                        dsDA.setValue("Remark_", dsDA.getString("Remark_") + ";" + dsOD.getString("Remark_"));
                    }
                } else {
                    // 如果没有则新增一笔
                    dsDA.append();
                    // For a new line the source fields map one to one, except that InUP_ becomes
                    // OriUP_.
                    dsDA.copyRecord(dsOD.current(), sourceFields, targetFields);
                    // It_ takes the record number of the appended row.
                    dsDA.setValue("It_", dsDA.recNo());
                    // The line warehouse defaults to the header warehouse, the expected delivery
                    // is three days from today, and the line starts unapproved.
                    dsDA.setValue("CWCode_", dsDA.head().getString("WHCode_"));
                    dsDA.setValue("ReceiveDate_", new FastDate().inc(Datetime.DateType.Day, 3));
                    dsDA.setValue("Approval_", false);

                    // The quantity is capped at the source PurNum_: num 30 with PurNum_ 20 gives
                    // 20, num 15 gives 15, and num 0 gives 0.
                    if (num != 0 && num >= dsOD.getDouble("PurNum_")) {
                        dsDA.setValue("Num_", dsOD.getDouble("PurNum_"));
                    } else {
                        dsDA.setValue("Num_", num);
                    }
                    dsDA.setValue("ODNo_", arr[0]);
                    dsDA.setValue("ODIt_", arr[1]);

                    // With quotation grades on and no currency menu, the price is the supplier
                    // quote for this quantity, else the base price, else the copied OriUP_.
                    if (SupplyQuotationGrade.isOn(this) && !isOrderMenu) {
                        // 按供应商报价等级取单价，折扣按 单价/标准价
                        double oriUP = 0.0d;

                        // 依次取供应商报价、基础价，都没有则使用原单价
                        oriUP = price.of(partCode).orGetCDPrice(dsDA.getDouble("Num_"), true).orGetBasePrice()
                                .orElse(dsDA.getDouble("OriUP_"));

                        // OriUP_ is stored with up to four decimals. The discount is unit price
                        // over standard price rounded to 2 decimals: oriUP 8 and goodUP 10 give
                        // 0.8, and a zero in either gives 1.
                        double goodUP = dsDA.getDouble("GoodUP_");
                        // 单价保留四位小数
                        dsDA.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                        // 计算折扣
                        if (oriUP == 0 || goodUP == 0) {
                            dsDA.setValue("Discount_", 1);
                        } else {
                            dsDA.setValue("Discount_", Utils.roundTo((oriUP / goodUP), -2));
                        }
                    }
                }
                // Runs for both merged and new lines. The package count is quantity over package
                // rate, so Num_ 24 with Rate1_ 12 gives 2; a zero rate uses Num_ itself.
                // OriAmount_ is Num_ × OriUP_ without rounding.
                dsDA.setValue("Num1_",
                        dsDA.getDouble("Rate1_") != 0 ? dsDA.getDouble("Num_") / dsDA.getDouble("Rate1_")
                                : dsDA.getDouble("Num_"));
                dsDA.setValue("OriAmount_", dsDA.getDouble("Num_") * dsDA.getDouble("OriUP_"));
            }

            // One modify call saves all selections together.
            ServiceSign svr1 = TradeServices.TAppTranDA.modify.callLocal(this, dsDA);
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("添加成功"));
            }
            return new RedirectPage(this, "FrmTranDB.searchMKToDA");
        }
    }
    /*
     * 从生产订单导入功能end
     */

    // 删除单身
    public IPage deleteBody() {
        // Deletes the lines whose It_ values are posted as "it" and returns a JSON result. The
        // order comes from tbNo in the modify buffer; it is downloaded, pruned and saved with the
        // modify service.
        JspPageDialog jspPage = new JspPageDialog(this);

        // 本地变量获取操作的单据类型
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmTranDB.modify" });
        try {
            // 取得委外采购单单号
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 返回结果的集合
            ResultMessage rm = new ResultMessage();

            ServiceSign svr1 = TradeServices.TAppTranDA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                return new JsonPage(this).setData(rm);
            }
            DataSet dataOut = svr1.dataOut();
            String[] its = getRequest().getParameterValues("it");
            // Values with no matching line are skipped. With no "it" parameter, the order is saved
            // unchanged.
            if (its != null) {
                for (String it : its) {
                    if (dataOut.locate("It_", it)) {
                        dataOut.delete();
                    }
                }
            }

            ServiceSign svr2 = TradeServices.TAppTranDA.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
            return new JsonPage(this).setData(rm);

        } finally {
            // Closes the buffer on both the success path and the early-failure path.
            buff.close();
        }
    }

    // 修改单身
    public IPage modifyBody() {
        // Line editor. Settings are read once here and captured by the anonymous
        // BuildModifyRecord. Its build call receives the page, this form, the back page name, and
        // the service names used to download and save the order.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranDB.modify", Lang.as("修改委外采购订单"));
        header.setPageTitle(Lang.as("修改订单单身"));

        boolean showNum1 = EnablePackageNumInput.isOn(this);

        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        // 是否启用多单位报价
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        // 单价小数位
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.DA);
        return new BuildModifyRecord() {
            // Passes the line's package rate, standard price, decimal places and status to the
            // line page script.
            @Override
            public void initScript(UIComponent owner, UIFormVertical search) {
                DataRow record = search.current();
                jspPage.addScriptFile("js/pur/TFrmTranDA_modifyBody-3.js");
                jspPage.addScriptCode((e) -> {
                    e.println("Application.Rate1_=%s;", record.getString("Rate1_"));
                    e.println("Application.GoodUP_=%s;", record.getString("GoodUP_"));
                    // 单价小数位
                    e.println("Application.oriUPPoint=%s;", oriUPPoint);
                    e.print("page_main(%s);", record.getInt("Status_"));
                });
            }

            // Only quantity, free flag and remark are always editable. Package count also needs
            // EnablePackageNumInput, and discount, unit price and package price need upReadWrite.
            // upHide hides all price fields.
            @Override
            public void initFields(UIFormVertical form, DataRow currentRow) {
                // 初始化小数位栏位
                if (isOrderMenu) {
                    // Point1_ holds the order currency's decimal places, or 0 when the currency
                    // has no head row.
                    DoubleField orgPoint = new DoubleField(form, Lang.as("原币小数位"), "Point1_");
                    orgPoint.setHidden(true);
                    // 订单的原币
                    int point1 = EntityQuery
                            .findOne(jspPage.getForm(), CurrencyHeadEntity.class,
                                    currentRow.getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_)
                            .orElse(0);
                    form.current().setValue("Point1_", point1);
                }
                // 品名规格
                new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                    // Shows the description and, when present, the spec after a Chinese comma;
                    // description and spec both set give "description，spec".
                    String descSpec = rs.getString("Desc_");
                    String spec = rs.getString("Spec_");
                    if (!"".equals(spec)) {
                        descSpec += "，" + spec;
                    }
                    html.println(descSpec);
                }).setReadonly(true);

                new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
                new StringField(form, Lang.as("仓别"), "CWCode_")
                        .setReadonly(true)
                        .setDialog(DialogConfig.showPartStockDialog());
                new StringField(form, Lang.as("包装量"), "Rate1_").setReadonly(true);
                new DoubleField(form, Lang.as("件数"), "Num1_").setOninput("Num1_oninput()").setOnclick("this.select()")
                        .setReadonly(!showNum1);
                new DoubleField(form, Lang.as("数量"), "Num_").setAutofocus(true).setOninput("Num_oninput()")
                        .setOnclick("this.select()");

                // The free flag runs its script on click. SpareNum_ is shown read-only.
                new BooleanField(form, Lang.as("赠品"), "IsFree_").setOnclick("IsFree_onclick()");
                new DoubleField(form, Lang.as("赠品数量"), "SpareNum_").setReadonly(true);
                new DoubleField(form, Lang.as("请购数量"), "ReqNum_").setReadonly(true);

                ReportOptions app = new ReportOptions(jspPage.getForm());
                // 在权限范围内决定是否显示
                UserPriceControlEnum showInUP = app.getShowInUP();
                AbstractField fdGoodUP = new DoubleField(form, Lang.as("标准价"), "GoodUP_").setReadonly(true);
                DoubleField fdDiscount = new DoubleField(form, Lang.as("折数"), "Discount_");
                fdDiscount.setOninput("Discount_oninput()");
                fdDiscount.setOnclick("this.select()")
                        .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                fdDiscount.setFormat("0.##");
                AbstractField fdOriUP = new DoubleField(form, Lang.as("单价"), "OriUP_").setOninput("OriUP_oninput()")
                        .setOnclick("this.select()")
                        .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                AbstractField fdOriAmount = new DoubleField(form, Lang.as("金额"), "OriAmount_").setReadonly(true);

                // Package unit, price and amount appear only with multi-unit quoting, and their
                // price field follows the same permission rule.
                if (multiQuote) {
                    // 包装单位
                    StringField fdUnit1 = new StringField(form, Lang.as("包装单位"), "Unit1_");
                    fdUnit1.setReadonly(true);
                    // 包装单价
                    AbstractField fdBoxOriUP = new DoubleField(form, Lang.as("包装单价"), "BoxOriUP_")
                            .setOninput("BoxOriUP_oninput()")
                            .setOnclick("this.select()")
                            .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                    // 包装金额
                    AbstractField fdBoxOriAmount = new DoubleField(form, Lang.as("包装金额"), "BoxOriAmount_")
                            .setReadonly(true);
                    if (showInUP == UserPriceControlEnum.upHide) {
                        // 隐藏
                        fdBoxOriUP.setHidden(true);
                        fdBoxOriAmount.setHidden(true);
                    }
                }

                if (showInUP == UserPriceControlEnum.upHide) {
                    fdGoodUP.setHidden(true);
                    fdOriUP.setHidden(true);
                    fdOriAmount.setHidden(true);
                    fdDiscount.setHidden(true);
                }
                new StringField(form, Lang.as("备注"), "Remark_");
                new DoubleField(form, Lang.as("已送数量"), "InNum_").setReadonly(true);
                new DoubleField(form, Lang.as("已送赠品"), "SpareIn_").setReadonly(true);

                new StringField(form, Lang.as("销售订单号"), "ODNo_").setReadonly(true);
                new StringField(form, Lang.as("订序"), "ODIt_").setReadonly(true);
                // Finish_ 0, 1 and 2 show as not finished, finished and closed. Any other number
                // prints as is.
                StringField fdFinish = new StringField(form, Lang.as("结案状态"), "IsFinish");
                fdFinish.setReadonly(true);
                fdFinish.createText((rs, html) -> {
                    int finish = rs.getInt("Finish_");
                    switch (finish) {
                    case 0:
                        html.println(Lang.as("未完成"));
                        break;
                    case 1:
                        html.println(Lang.as("已完成"));
                        break;
                    case 2:
                        html.println(Lang.as("已结案"));
                        break;
                    default:
                        html.println(finish + "");
                        break;
                    }
                });

                // Approval_ is shown as approved or not approved.
                StringField fdApproval = new StringField(form, Lang.as("审核状态"), "IsApproval");
                fdApproval.createText((rs, html) -> {
                    if (rs.getBoolean("Approval_")) {
                        html.print(Lang.as("已审核"));
                    } else {
                        html.print(Lang.as("未审核"));
                    }
                });
                fdApproval.setReadonly(true);

            }

            // Before saving, the header Amount_ is set to the sum of OriAmount_ over all lines;
            // lines of 100 and 50.5 give 150.5.
            @Override
            public void beforePost(DataSet ds) {
                // 记录合计值
                double TOriAmount = 0;
                // 汇整总数
                ds.first();
                while (ds.fetch()) {
                    TOriAmount += ds.getDouble("OriAmount_");
                }
                ds.head().setValue("Amount_", TOriAmount);
            }

            // Help text in the toolbar.
            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp help = new UISheetHelp(toolbar);
                help.addLine(Lang.as("请依实际情况填写"));
                help.addLine(Lang.as("选择赠品则商品数量全部为赠品"));
            }
        }.build(jspPage, this, "FrmTranDB", "TAppTranDA.download", "TAppTranDA.modify");
    }

    // 删除单身
    public IPage contentDeleteBody() {
        // 面板传递参数
        JspPageDialog jspPage = new JspPageDialog(this);
        // 本地变量获取操作的单据类型
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmTranDB.modify" });
        // Deletes one line (parameter "it") of the order in the modify buffer. It redirects to
        // modify with a flash message instead of returning JSON as deleteBody does.
        try {
            // 取得委外采购单单号
            String tbNo = jspPage.getValue(buff, "tbNo");

            ServiceSign svr1 = TradeServices.TAppTranDA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmTranDB.modify");
            }
            DataSet dataOut = svr1.dataOut();
            String it = getRequest().getParameter("it");
            // An unknown It_ deletes nothing, but the order is still sent to the modify service.
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }

            ServiceSign svr2 = TradeServices.TAppTranDA.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "FrmTranDB.modify");
        } finally {
            buff.close();
        }
    }

    // 更换供应商：选择供应商
    public IPage replaceStep1() {
        // Points the supplier picker at replaceSup, with modify as the page to go back to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "SelectSupInfo" })) {
            buff.setValue("selectTarget", "FrmTranDB.replaceSup");
            buff.setValue("proirPage", "FrmTranDB.modify");
            buff.setValue("selectTitle", Lang.as("选择供应商"));
        }

        // Unlike appendStep1, no dePute parameter is sent.
        return new RedirectPage(this, "SelectSupInfo");
    }

    // 更换供应商的动作
    public IPage replaceSup() {
        JspPageDialog jspPage = new JspPageDialog(this);

        // 本地变量获取保存的委外订单单号
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmTranDB.modify" });
                TranDARecord oldObj = new TranDARecord(this);
                TranDARecord newObj = new TranDARecord(this)) {
            // 获取目前选择的供应商号
            String supCode = jspPage.getValue(buff, "code");
            // 原委外订单单号
            String oldTbNo = jspPage.getValue(buff, "tbNo");
            // 取得原委外订单的主档资料
            DataSet oldDs = oldObj.open(oldTbNo);
            // 若原单已生效，先撤销为未生效
            if (oldDs.head().getInt("Status_") == 1) {
                // Replaces the supplier by copying the order into a new one; the old order number
                // and the chosen supplier "code" come from the modify buffer. An effective order
                // is first set back to draft and re-opened, so its status is 0 afterwards. Each
                // failure redirects to modify with the record's message.
                if (!oldObj.updateStatus(0)) {
                    buff.setValue("msg", oldObj.getMessage());
                    return new RedirectPage(this, "FrmTranDB.modify");
                }
                // 重拿资料
                oldDs.clear();
                oldDs = oldObj.open(oldTbNo);
            }
            // 取用新对象
            DataSet newDs = newObj.dataSet;
            // 把原資料蓋过去
            newDs.head().copyValues(oldDs.head());
            // 修改委外供应商
            newDs.head().setValue("RecCode_", supCode);
            // Both the shipping unit and the paying supplier change, and all other header values
            // are copied from the old order.
            newDs.head().setValue("SupCode_", supCode);
            // TBNo_ is cleared for the append and read again afterwards to build the redirect, so
            // append has to fill it.
            newDs.head().setValue("TBNo_", "");
            // 明细蓋过去
            newDs.appendDataSet(oldDs);

            if (!newObj.append()) {
                buff.setValue("msg", newObj.getMessage());
                return new RedirectPage(this, "FrmTranDB.modify");
            }
            // 若原单为未生效状态，则作废
            if (oldDs.head().getInt("Status_") == 0) {
                // The old order is voided when it is a draft at this point, which includes an
                // order reverted from effective above. Orders in any other state are left
                // unchanged.
                if (!oldObj.updateStatus(-1)) {
                    buff.setValue("msg", oldObj.getMessage());
                    return new RedirectPage(this, "FrmTranDB.modify");
                }
            }

            // 获取新单号到新界面
            buff.setValue("msg", Lang.as("供应商更换成功！"));
            // The success message waits in the modify buffer for the new order's page.
            return new RedirectPage(this, String.format("FrmTranDB.modify?tbNo=%s", newDs.head().getString("TBNo_")));
        }
    }

    // 重新取商品单价
    public IPage updateOriUP() throws PartNotFindException, SupNotFindException, WorkingException,
            DataValidateException {
        // Re-prices every line of the order in the modify buffer from the supplier's current
        // prices. It recomputes discount and amounts, then saves through the modify service.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmTranDB.modify" })) {
            ServiceSign svr1 = TradeServices.TAppTranDA.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmTranDB.modify");
            }
            // 单头 单身
            DataRow head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();

            // A foreign currency (currency menu ordered and order currency not the default) uses
            // currency quotes. Every other case uses local quotes.
            String supCode = head.getString("SupCode_");
            // 判断是否启用币别流程
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // 得到原单的币别
            String currency = head.getString("Currency_");
            // 默认的币别
            String defCurrency = currencyRate.getDefaultCurrency(this);

            // 是否启用多单位报价
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            GetSupProductPrice price = new GetSupProductPrice(this, supCode);

            // 预先加载商品价格
            dataOut.forEach((x) -> {
                // Every line's part is prepared before the loop, because price.of is called per
                // line below.
                price.prepare(x.getString("PartCode_"));
            });

            dataOut.first();
            while (dataOut.fetch()) {
                String partCode = dataOut.getString("PartCode_");
                double oriUP;
                // 启用币别流程
                if (isOrderMenu && !currency.equals(defCurrency)) {
                    // 按单据币别取价
                    oriUP = price.of(partCode).orGetCDPrice(currency, dataOut.getDouble("Num_"), true)
                            .get();
                    // A non-zero currency quote replaces both the standard price and the unit
                    // price. A quote of 0 keeps the line's current unit price.
                    if (oriUP != 0) {
                        dataOut.setValue("GoodUP_", oriUP);
                        dataOut.setValue("OriUP_", oriUP);
                    } else {
                        oriUP = dataOut.getDouble("OriUP_");
                    }
                    // The package price is the quote for the package unit, else unit price times
                    // package rate; for example, 2.5 × 12 gives 30.
                    dataOut.setValue("BoxOriUP_",
                            price.of(partCode).orGetCDPrice(currency, dataOut.getDouble("Num_"),
                                    dataOut.getString("Unit1_"), true)
                                    .orElse(oriUP * dataOut.getDouble("Rate1_")));
                } else {
                    // 依次取供应商报价、基础价，都没有则使用原单价
                    oriUP = price.of(partCode).orGetCDPrice(dataOut.getDouble("Num_"), true).orGetBasePrice()
                            .orElse(dataOut.getDouble("OriUP_"));
                    // Local path: the supplier quote for the quantity, then the base price, then
                    // the current OriUP_. The standard price comes from getGoodPrice.
                    dataOut.setValue("OriUP_", oriUP);
                    dataOut.setValue("GoodUP_", price.of(partCode).getGoodPrice());
                    dataOut.setValue("BoxOriUP_",
                            price.of(partCode).orGetCDPrice(dataOut.getDouble("Num_"), dataOut.getString("Unit1_"), true)
                                    .orElse(oriUP * dataOut.getDouble("Rate1_")));
                }
                // 计算折扣
                if (oriUP == 0 || dataOut.getDouble("GoodUP_") == 0) {
                    // Same discount rule as elsewhere: 1 when either price is 0, otherwise the
                    // ratio rounded to 2 decimals.
                    dataOut.setValue("Discount_", 1);
                } else {
                    dataOut.setValue("Discount_", Utils.roundTo((oriUP / dataOut.getDouble("GoodUP_")), -2));
                }

                double num = dataOut.getDouble("Num_");
                double spareNum = dataOut.getDouble("SpareNum_");

                double oriAmount;
                // 得到金额
                if (isOrderMenu) {
                    // The amount excludes free quantity: Num_ 10, SpareNum_ 2 and oriUP 3.5 give
                    // 28. With the currency menu it is rounded by the order currency, even when
                    // that currency is the default one.
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                } else {
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                }
                dataOut.setValue("OriAmount_", oriAmount);
                // 计算包装金额，有赠品时包装金额为0
                if (multiQuote) {
                    // Any free quantity makes the package amount 0.
                    if (dataOut.getDouble("SpareNum_") != 0) {
                        dataOut.setValue("BoxOriAmount_", 0);
                    } else if (isOrderMenu) {
                        dataOut.setValue("BoxOriAmount_",
                                currencyRate.formatAmount(this, currency,
                                        dataOut.getDouble("BoxOriUP_") * dataOut.getDouble("Num1_")));
                    } else {
                        dataOut.setValue("BoxOriAmount_",
                                Utils.roundTo(dataOut.getDouble("BoxOriUP_") * dataOut.getDouble("Num1_"), -2));
                    }
                }
            }
            // 写入资料库
            ServiceSign svr2 = TradeServices.TAppTranDA.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("单价更新成功！"));
            }
            // The result message appears on the modify page.
            return new RedirectPage(this, "FrmTranDB.modify");
        }
    }

    // 委外明细变更查询
    public IPage purLog() {
        // Searches the line change records of outsourced orders by date range, change source and
        // editor.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranDB", Lang.as("委外采购订单"));
        header.setPageTitle(Lang.as("委外采购明细变更查询"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine(Lang.as("委外采购明细变更查询"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmTranDB.purLog" })) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmTranDB.purLog").buffer(buff).dataRow(new DataRow()).strict(false);

            // 搜索框
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_purLog_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_purLog_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The search text block binds SearchText_, and the order number field defaults to DB*.
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getString(Lang.as("委外单号"), "TBNo_").autofocus(true));
            search.dataRow().setValue("TBNo_", "DB*");
            // 控制日期范围
            search.addBlock(formStyle
                    .getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // The default range is the whole current month, from its first day to its last.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            // 变更来源
            Map<String, String> typeMap = TypeSet.getOutChangeSource();
            search.addBlock(formStyle.getString(Lang.as("变更来源"), "Type_").toMap(typeMap));
            // The change source defaults to the first key of the map, or to empty when the map is
            // empty.
            search.dataRow().setValue("Type_", typeMap.keySet().stream().findFirst().orElse(""));

            search.addBlock(formStyle
                    .getCodeName(Lang.as("制单人员"), "UpdateCode_", new String[] { DialogConfig.showUserDialog() })
                    .placeholder(Lang.as("请点击获取制单人员")))
                    .display(display);

            // loadConfig and readAll replace the defaults.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = TradeServices.TAppTranDA.search_PurLog.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            // 序号
            AbstractField it = new ItField(grid);
            // 委外单号
            TBLinkField col1 = new TBLinkField(grid, Lang.as("委外单号"), "TBNo_");
            // 管理编号
            StringField col10 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
            // 变更来源
            RadioField col2 = new RadioField(grid, Lang.as("来源"), "Type_", 5);
            // The radio options are the map's values in iteration order.
            col2.add(TypeSet.getOutChangeSource().values().toArray(new String[0]));
            // 商品编号
            AbstractField col3 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 4);
            // 旧数量
            AbstractField col4 = new DoubleField(grid, Lang.as("旧数量"), "OldNum_", 4);
            // 新数量
            AbstractField col5 = new DoubleField(grid, Lang.as("新数量"), "NewNum_", 4);
            // 品名规格
            AbstractField col6 = new StringField(grid, Lang.as("商品品名"), "descSpec", 12).setShortName("");
            // The description links to PartInfo for the part, with the spec appended after a
            // comma.
            col6.createText((e, output) -> {
                String descSpec = e.getString("Desc_");
                if (!"".equals(e.getString("Spec_"))) {
                    descSpec += "," + e.getString("Spec_");
                }
                output.print(String.format("<a href=\"PartInfo?code=%s\" target=\"_blank\">%s</a>",
                        e.getString("PartCode_"), descSpec));
            });

            // 变更说明
            AbstractField col7 = new StringField(grid, Lang.as("变更说明"), "Log_", 12);

            ExpendField expender = new ExpendField(grid, Lang.as("更多"), "expend", 3);
            expender.setShortName("");
            // The expand link passes the grid's current record number to displaySwitch.
            expender.createText((e, output) -> {
                String url = String.format("<a href=\"javascript:displaySwitch('%d')\">%s</a>",
                        grid.dataSet().recNo(), Lang.as("展开"));
                output.print(url);
            });
            // 变更人员
            AbstractField col8 = new StringField(grid.getExpender(), Lang.as("更新人员"), "UpdateName_");
            // 变更时间
            AbstractField col9 = new StringField(grid.getExpender(), Lang.as("更新时间"), "UpdateDate_");

            // Only the phone layout is arranged explicitly here.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col6, expender);
                grid.addLine().addItem(col1, col10).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col7);
                // 摺叠栏位
                grid.addLine().addItem(col8, col9).setTable(true).setExpender(expender);
            }
        }
        return jspPage;
    }

    /**
     * Records a sign-off decision for the order line named in the request, then redirects to
     * modify. Validation failures redirect with tbNo and flowIt kept in the URL.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmTranDB.modify" })) {
            // These parameter names match the hidden fields of modify's line form.
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // 如果签字不同意先判断备注是否为空，为空则报错，退回modify界面
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                // A refusal ("0") needs a remark; null and empty both count as missing.
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmTranDB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // One row carries TBNo_ and It_, while the header carries the decision, the remark and
            // TB_.
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo).setValue("It_", it);
            // IsAgree_ is true for any value except "0". TB_ is the first two characters of tbNo,
            // so a DB order gives "DB".
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            // With EnableWorkFlowSign on, reuse needs an expiration value and an agree ("1") needs
            // a signature. All four values are then passed to the service.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // 判定使用天数和签名是否为空
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmTranDB.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmTranDB.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // SvrMyWorkFlow.check records the decision, and its failure message goes to the modify
            // buffer.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranDB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // work_flow_ is set in the buffer that modify passes to DitengCommon.workFlowAltert.
            buff.setValue("work_flow_", true);

            return new RedirectPage(this, "FrmTranDB.modify" + "?tbNo=" + tbNo);
        }
    }

    /**
     * Sign-off record popup. It hides the site header, requires TBNo, and shows the subject,
     * remark and record text from SvrMyWorkFlow.download.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");

        jspPage.addScriptCode((e) -> e.print("$('header').hide();"));

        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入订单单号！"));
            return jspPage;
        }

        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();

        // A header with no fields means no sign-off record exists.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }

        // 签核的主体内容
        UISheetLine section = new UISheetLine(jspPage.getContent());
        // Subject, remark and record are HTML-escaped. In the record text the escaped &lt;br&gt;
        // is turned back into <br>, so only line breaks render as markup.
        section.setCaption(Lang.as("签核信息"));
        // 委外单号
        UIComponent line1 = new UIComponent(section);
        (new UIText(line1)).setText(String.format(Lang.as("委外单号：%s"), tbNo));
        // 申请说明
        UIComponent line2 = new UIComponent(section);
        (new UIText(line2)).setText(String.format("%s", HtmlUtils.htmlEscape(cdsTranH.getString("Subject_"))));
        // 备注
        UIComponent line3 = new UIComponent(section);
        (new UIText(line3)).setText(String.format(Lang.as("备注：%s"), HtmlUtils.htmlEscape(cdsTranH.getString("Remark_"))));
        // 签核记录
        UIComponent line4 = new UIComponent(section);
        (new UIText(line4)).setText("<hr>" + Lang.as("签核记录："));
        (new UIText(line4)).setText(HtmlUtils.htmlEscape(cdsTranH.getString("Remark")).replace("&lt;br&gt;", "<br>"));
        (new UIText(line4)).setText("<hr>");

        return jspPage;
    }

    /**
     * Checks whether the order may be printed and hands the print parameters to FrmSendPrint
     * through its buffer. Refusals go back to modify with a message.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmSendPrint" })) {
            String tbNo = getRequest().getParameter("tbNo");

            String url = String.format("FrmTranDB.modify?tbNo=%s", tbNo);

            // 以单据实际状态为准
            ServiceSign svrTran = TradeServices.TAppTranDA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // The order is downloaded again, so the check uses its actual status and not the
            // status parameter from the link.
            if (svrTran.isFail()) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                        new String[] { getUserCode(), "FrmTranDB.modify" })) {
                    buff1.setValue("msg", svrTran.message());
                }
                return new RedirectPage(this, url);
            }
            String status = String.valueOf(svrTran.dataOut().head().getInt("Status_"));

            // 对草稿的打印权限控制
            if ("0".equals(status) || "2".equals(status)) {
                // Drafts (0) and orders in sign-off (2) are refused when EnableReportSecurity is
                // on, or when TAppTBOptions does not allow draft printing for DB. A failed options
                // call also refuses.
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                        new String[] { getUserCode(), "FrmTranDB.modify" })) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this,
                                url);
                    }
                    ServiceSign sign = AdminServices.TAppTBOptions.GetAllowDraftPrint
                            .callLocal(this, DataRow.of("TB_", TBType.DB.name()));
                    if (sign.isFail()) {
                        buff1.setValue("msg", sign.message());
                        return new RedirectPage(this,
                                url);
                    }
                    // 不允许打印草稿
                    if (!sign.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this,
                                url);
                    }
                }
            }

            // FrmSendPrint reads the command, the order, the report class, type DB, table PurH and
            // the page to return to.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.DB.name());
            buff.setValue("tableName", "PurH");

            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The key is the printClassName parameter itself, with type as its value. With
            // modify's link values (TRptTranDA, CWOD), this adds "TRptTranDA":"CWOD".
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("final", getRequest().getParameter("final"));
            params.put("tbno", tbNo);
            // status is the downloaded one, while final, service and key come from the request.
            params.put("status", status);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Dispatches the named function through the base class's default handler.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
