/*
 * Serves the buyer's web pages for online purchase orders placed with a linked upstream supplier.
 * The pages list and search orders, track delivery progress per line, view and edit an order's
 * header and lines, change its status, edit the receiving address, and add catalogue or promotion
 * items to the order as a shopping cart. Almost every action turns the supplier code kept in a
 * per-user buffer into the supplier's corporation number and calls that supplier's trade services
 * remotely through a RemoteToken. The current order number and a one-shot "msg" text are shared
 * between actions through the per-user buffer keyed "TFrmTranDE.modify". Status and delete actions
 * report by writing "msg" there and redirecting to a page that shows and clears it. Draft orders
 * (status 0) are editable and counted in the cart; orders in any other status are read-only and
 * removed from the cart count.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.phone.Block105;
import cn.cerc.ui.phone.Block108;
import cn.cerc.ui.phone.Block109;
import cn.cerc.ui.phone.Block112;
import cn.cerc.ui.phone.Block113;
import cn.cerc.ui.phone.Block304;
import cn.cerc.ui.phone.Block306;
import cn.cerc.ui.phone.Block402;
import cn.cerc.ui.phone.Block603;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIBottom;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.other.AdminTools;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBStatus;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.BookInfo_Set;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.other.Block_Img_div;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pur.services.CredentialTicket;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiOurInfo;
import site.diteng.csp.api.CspServer;

/**
 * The component has prototype scope, so Spring creates a new instance for each lookup. State that
 * must outlive one request is kept in MemoryBuffer entries keyed by the user code. The only
 * instance fields are the two injected beans.
 */
@Webform(module = "TPur", name = "在线采购单", group = MenuGroupEnum.日常操作)
@Permission("purchase.order")
@Component
@Scope("prototype")
public class TFrmTranDE extends CustomForm implements ShoppingForm {
    // 单据状态
    private static Map<String, String> statusItems = new LinkedHashMap<>();

    static {
        // Status filter choices for the phone list, kept in insertion order by the LinkedHashMap.
        // "-2" is a filter value whose label means valid documents, while 0, 1 and -1 are the
        // Status_ values that confirm and modify branch on: draft, effective and voided. The
        // labels are translated once, when the class's static initializer runs.
        statusItems.put("-2", Lang.as("有效单据"));
        statusItems.put("0", Lang.as("草稿状态"));
        statusItems.put("1", Lang.as("生效状态"));
        statusItems.put("-1", Lang.as("作废状态"));
    }

    /**
     * Used only to look up the current corporation's industry code on the phone list page.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Supplies every icon and background image URL used on these pages.
     */
    @Autowired
    private ImageConfig imageConfig;

    /*
     * 采购单出货进度图标
     */
    public Map<String, String> getProcessImages() {
        // Built on each call, because the URLs come from the injected imageConfig, which a static
        // field initializer cannot reach. The keys match the Process_ values in processItems, so
        // execute_phone can join one progress value's icon and label. Values 2 and 3 map to the
        // same ALL_OUT icon.
        LinkedHashMap<String, String> processImgs = new LinkedHashMap<String, String>();
        processImgs.put("0", String.format("<img src='%s' />", imageConfig.WAIT_ACCEPT()));
        processImgs.put("1", String.format("<img src='%s' />", imageConfig.SURE_RECEIVE()));
        processImgs.put("2", String.format("<img src='%s' />", imageConfig.ALL_OUT()));
        processImgs.put("3", String.format("<img src='%s' />", imageConfig.ALL_OUT()));
        return processImgs;
    }

    /**
     * Progress filter choices: "-1" means every progress value, and 0 to 3 are the Process_ values
     * the supplier's search service returns for each order.
     */
    private static Map<String, String> processItems;

    static {
        processItems = new LinkedHashMap<>();
        processItems.put("-1", Lang.as("所有进度"));
        processItems.put("0", Lang.as("等待接收"));
        processItems.put("1", Lang.as("已接收，等待出货"));
        processItems.put("2", Lang.as("部分出货"));
        processItems.put("3", Lang.as("全部出货"));
    }

    /**
     * PC list page. It makes sure a supplier is selected, builds the search form on the
     * "TFrmTranDE" buffer, queries the DE search service for that supplier and renders a grid plus
     * a total of TOriAmount_. An error while loading the supplier list is shown on the page
     * instead of being thrown, and the page is returned without a search form.
     */
    @Override
    public IPage execute() throws DataValidateException, SupNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("在线采购单"));

        // 查询上游单位代码
        Map<String, String> items;
        // getSupMap throws when the supplier-list service fails or returns no suppliers; either
        // message goes straight to the page.
        try {
            items = getSupMap();
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            return jspPage;
        }
        // Runs only when no supplier is stored yet. The loop stores the first key and breaks, so
        // with suppliers A then B returned in that order, A becomes the default. A supplier
        // already stored is left untouched.
        if ("".equals(getSupCode(jspPage))) {
            for (String supCode : items.keySet()) {
                // 默认供应商选择第一个
                try {
                    setSupCode(supCode);
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
                break;
            }
        }

        // 开始操作
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE"})) {
            // The MemoryBuffer is closed when the try block ends. The search form below is bound
            // to it through buffer(buff), and the "msg" shown at the end of the page is read from
            // it as well.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            // 查询单据信息
            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) and a fresh DataRow are set up first. The default values below are
            // written before loadConfig and readAll, which run last so that configured or
            // submitted values can take their place.
            search.action("TFrmTranDE")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);

            search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            //查询条件
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            // The search returns at most 500 records unless the user picks another limit.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getString(Lang.as("订货单号"), "TBNo_"));
            search.dataRow().setValue("TBNo_", "DE*");
            search.addBlock(formStyle.getDate(Lang.as("单号起始"), "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            // The date range defaults to the first day of the current month through today. On the
            // 20th of a month, for example, the range covers the 1st to the 20th.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            search.addBlock(formStyle.getDate(Lang.as("单号截止"), "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString(Lang.as("上游供应商"), "SupCode_").toMap(items));
            // SupCode_ is written both to the form row and to the bound buffer, so both start from
            // the supplier selected above.
            search.dataRow().setValue("SupCode_", getSupCode(jspPage));
            search.buffer().setValue("SupCode_", getSupCode(jspPage));
            search.addBlock(formStyle.getString(Lang.as("出货进度"), "Process_")
                    .toMap("-1", Lang.as("所有进度"))
                    .toMap("0", Lang.as("等待接收"))
                    .toMap("1", Lang.as("已接收，等待出货"))
                    .toMap("2", Lang.as("部分出货"))
                    .toMap("3", Lang.as("全部出货"))
            );
            search.dataRow().setValue("Process_", "-1");
            search.addBlock(StatusField.get("Status_"));
            search.dataRow().setValue("Status_", "-2");
            search.loadConfig(this);
            // Reads the request into the form only when the "submit" parameter is present, as the
            // framework's readAll defines.
            search.readAll(getRequest(), "submit");

            //检查上游倨应代码不为空
            String supCode = search.dataRow().getString("SupCode_");
            // Checked after readAll because the submitted form may have cleared or changed the
            // supplier. A value that passes is stored again with setSupCode, so the order pages
            // opened from this list work with the same supplier.
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage(Lang.as("供应商代码不允许为空！"));
            }
            // Resolves the supplier code to the supplier's corporation number; a
            // SupNotFindException propagates out of execute.
            String supCorpNo = getSupCorpNo(supCode);
            // 保存初次查询后的最新供应商
            setSupCode(supCode);

            UIFooter footer = jspPage.getFooter();
            // The mall link carries the selected supplier code so the catalogue opens on the same
            // supplier.
            footer.addButton(Lang.as("在线订货"), "TFrmProSearch.mallIndex?code=" + supCode);

            // 呼叫服务，取得资料
            ServiceSign svr;
            // CusCorpNo_ tells the search service which buyer corporation's orders to return.
            search.dataRow().setValue("CusCorpNo_", getCorpNo());
            // When the selected supplier is the user's own corporation, the search service is
            // called locally. Otherwise it goes to the supplier through a RemoteToken built for
            // that supplier's corporation number.
            if (!getCorpNo().equals(supCorpNo)) {
                // 远程呼叫
                RemoteToken config = new RemoteToken(this, supCorpNo);
                svr = TradeServices.TAppTranDE.search.callRemote(config, search.dataRow());
            } else {
                // 本机呼叫
                svr = TradeServices.TAppTranDE.search.callLocal(this, search.dataRow());
            }

            // 如果查询失败，则直接显示查询页
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            // 初始化表格
            DataSet dataOut = svr.dataOut();
            // The grid shows every row the service returned and is placed in the page content.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, Lang.as("订货单号"), "TBNo_", "Status_");
            col1.setShortName("");
            // A non-draft order opened on a phone goes to the confirm page, while drafts, and
            // every order on a PC, open modify. Both links pass the order number as tbNo.
            col1.createUrl((rs, url) -> {
                if (rs.getInt("Status_") != 0 && getClient().isPhone()) {
                    url.setSite("TFrmTranDE.confirm");
                    url.putParam("tbNo", rs.getString("TBNo_"));
                } else {
                    url.setSite("TFrmTranDE.modify");
                    url.putParam("tbNo", rs.getString("TBNo_"));
                }

            });
            DateField col2 = new DateField(grid, Lang.as("订单日期"), "TBDate_");
            StringField col3 = new StringField(grid, Lang.as("供应商简称"), "CorpName_", 6);
            DoubleField col4 = new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 3);
            // The four entries are added in the same order as the progress values 0 to 3 in
            // processItems. Partial and full shipment share the ALL_OUT icon.
            RadioField col5 = new RadioField(grid, Lang.as("出货进度"), "Process_", 6);
            col5.add(String.format("<img src=\"%s\"/> %s", imageConfig.WAIT_ACCEPT(), Lang.as("等待接收")));
            col5.add(String.format("<img src=\"%s\"/> %s", imageConfig.SURE_RECEIVE(), Lang.as("已接收，等待出货")));
            col5.add(String.format("<img src=\"%s\"/> %s", imageConfig.ALL_OUT(), Lang.as("部分出货")));
            col5.add(String.format("<img src=\"%s\"/> %s", imageConfig.ALL_OUT(), Lang.as("全部出货")));
            DoubleField col6 = new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 2);
            StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 6);

            // Only phones regroup the fields into stacked lines; on a PC the columns stay in the
            // order they were created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            // 表格底部设置
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("在线采购单用于管理上游的在线采购"));
            section1.addLine(Lang.as("为便于管理采购，需要下游客户与上游客户建立对接关系"));
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setName(Lang.as("进度查询")).setSite("TFrmTranDE.searchProcess");
            // Sums TOriAmount_ over every returned row, so the toolbar total matches the rows
            // shown in the grid.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("TOriAmount_");
            sum.run();
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("总金额")).setValue(sum.getDouble("TOriAmount_"));

            // 信息提示
            String msg = jspPage.getValue(buff, "msg");
            // Shows a message another action left in the "TFrmTranDE" buffer, for example
            // appendHead after a failure, then clears it so it appears only once.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    public IPage execute_phone() throws DataValidateException, SupNotFindException, ServiceExecuteException, DataValidateException {
        // Phone list page. Unlike execute, it rebuilds each search condition from the buffer by
        // hand and applies defaults only when the request has no submit parameter. It always calls
        // the supplier's search service remotely and renders each order as a card of VuiBlocks
        // instead of a grid row.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("在线采购单"));

        // The header's return button on this page goes back to the mall index instead of the
        // previous page.
        jspPage.addScriptFunction(html -> {
            html.println("function ReturnBtnClick() {");
            html.println("    window.location.href='%s';", "TFrmProSearch.mallIndex");
            html.println("    return 1;");
            html.println("}");
        });

        // 查询上游单位代码
        Map<String, String> items;
        // Same supplier-list handling as execute: a failure or an empty list stops here with the
        // message shown.
        try {
            items = getSupMap();
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            return jspPage;
        }
        if ("".equals(getSupCode(jspPage))) {
            for (String supCode : items.keySet()) {
                // 默认供应商选择第一个
                try {
                    setSupCode(supCode);
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
                break;
            }
        }

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("在线订货"), "TFrmProSearch.mallIndex");

        // 开始操作
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE"})) {
            // 初始化查询条件，其中供应商必须与后续的供应商代码相吻合

            String tbNo = jspPage.getValue(buff, "TBNo_");
            // An empty order-number condition falls back to the same "DE*" value the PC page uses.
            if ("".equals(tbNo)) {
                tbNo = "DE*";
            }
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String submit = getRequest().getParameter("submit");
            // Date defaults apply only on a first visit, when submit is absent and nothing is
            // buffered; the range then becomes month start to today. After a submit an empty date
            // stays empty, so the user can leave out a bound.
            if (submit == null && "".equals(dateFrom)) {
                // 本月第一天
                dateFrom = new Datetime().toMonthBof().getDate();
            }
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            if (submit == null && "".equals(dateTo)) {
                // 当前日期
                dateTo = new FastDate().getDate();
            }
            String supCode = jspPage.getValue(buff, "SupCode_");
            // With no buffered supplier, the first key of a fresh getSupMap call is used.
            // getSupMap throws when the list is empty, so the loop always finds a key when it is
            // reached.
            if ("".equals(supCode)) {
                for (String key : getSupMap().keySet()) {
                    supCode = key;
                    break;
                }
            }
            // setSupCode throws DataValidateException for an empty code, and that exception leaves
            // this method.
            setSupCode(supCode);
            String process = jspPage.getValue(buff, "Process_");
            String status = jspPage.getValue(buff, "Status_");
            String searchText = jspPage.getValue(buff, "SearchText_");

            // 查询单据信息
            VuiForm search = new VuiForm(jspPage.getContent());
            search.setId("form");
            search.action("TFrmTranDE")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);

            // The ordinal of the 默认隐藏 display mode is applied to the progress and status
            // conditions below. The two date conditions use display(0) directly.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            //查询条件
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.dataRow().setValue("SearchText_", searchText);
            search.addBlock(formStyle.getString(Lang.as("订货单号"), "TBNo_"));
            search.dataRow().setValue("TBNo_", tbNo);
            search.addBlock(formStyle.getDate(Lang.as("起始日期"), "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.dataRow().setValue("TBDate_From", dateFrom);
            search.addBlock(formStyle.getDate(Lang.as("截止日期"), "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.dataRow().setValue("TBDate_To", dateTo);
            search.addBlock(formStyle.getString(Lang.as("上游供应商"), "SupCode_").toMap(items)
                    .placeholder(Lang.as("请点击选择上游供应商"))
            );
            search.dataRow().setValue("SupCode_", getSupCode(jspPage));
            search.addBlock(formStyle.getString(Lang.as("出货进度"), "Process_").toMap(processItems)).display(display);
            search.dataRow().setValue("Process_", process);
            search.addBlock(formStyle.getString(Lang.as("单据状态"), "Status_").toMap(statusItems)).display(display);
            search.dataRow().setValue("Status_", status);
            search.loadConfig(this);
            // Applies submitted values after all defaults have been placed in the form row.
            search.readAll(getRequest(), "submit");

            //检查上游倨应代码不为空
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage(Lang.as("供应商代码不允许为空！"));
            }
            // The remote call below uses supCode as resolved from the buffer above, not SupCode_
            // as it stands after readAll.
            String supCorpNo = getSupCorpNo(supCode);

            // 呼叫服务，取得资料
            // 远程呼叫
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // Unlike execute, there is no local-call branch: the search always runs on the
            // supplier's side with this buyer's corporation number.
            search.dataRow().setValue("CusCorpNo_", getCorpNo());
            ServiceSign svr = TradeServices.TAppTranDE.search.callRemote(config, search.dataRow());
            // 如果查询失败，则直接显示查询页
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            chunk.dataSet(dataOut).strict(false);
            var blockStyle = chunk.defaultStyle();

            // Card header: the status icon from TBStatus followed by the order link. The link uses
            // the same routing as the PC grid: non-draft on a phone goes to confirm, otherwise to
            // modify.
            var block3 = new VuiBlock2101(chunk);
            block3.slot0(blockStyle.getIt());
            block3.slot1(new SsrChunkStyleCommon().getCustomString("", "TBNo_", () -> {
                // The lambda runs once per record as the chunk renders, so dataOut's current
                // record is the order being drawn.
                TBStatus tbImg = new TBStatus(dataOut.getInt("Status_"));
                String statusImg = String.format("<img src=\"%s\" title=\"%s\">", tbImg.getImage(), tbImg.getName());
                UrlRecord url = new UrlRecord();
                url.setName(dataOut.getString("TBNo_"));
                if (dataOut.getInt("Status_") != 0 && getClient().isPhone()) {
                    url.setSite("TFrmTranDE.confirm");
                } else {
                    url.setSite("TFrmTranDE.modify");
                }
                url.putParam("tbNo", dataOut.getString("TBNo_"));
                return statusImg + String.format("<a href='%s'>%s</a>", url.getUrl(), url.getName());
            }));
            // Built once, outside the per-record lambda, so the image map is not recreated for
            // every card.
            Map<String, String> processImages = getProcessImages();
            new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("订单日期"), "TBDate_"));
            new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("供应商简称"), "CorpName_"));
            new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("总金额"), "TOriAmount_"));
            new VuiBlock1101(chunk).slot0(
                    new SsrChunkStyleCommon().getCustomRowString(Lang.as("出货进度"), "Process_",
                            () -> {
                                // Joins the icon and the label for the record's Process_ value;
                                // for example "2" yields the ALL_OUT image followed by the
                                // partial-shipment label.
                                var schedule = dataOut.getString("Process_");
                                return processImages.get(schedule) + processItems.get(schedule);
                            }
                    )
            );
            new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("备注"), "Remark_"));

            // 表格底部设置
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("在线采购单用于管理上游的在线采购"));
            section1.addLine(Lang.as("为便于管理采购，需要下游客户与上游客户建立对接关系"));

            var industryCode = ourInfoList.getIndustryCode(getCorpNo());
            // The progress-query link is left out for corporations whose industry code is "YJ003";
            // every other code gets it.
            if (!"YJ003".equals(industryCode)) {
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setName(Lang.as("进度查询")).setSite("TFrmTranDE.searchProcess");
            }

            // Same total as the PC page: TOriAmount_ summed over every returned order.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("TOriAmount_");
            sum.run();
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("总金额")).setValue(sum.getDouble("TOriAmount_"));

            // 信息提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /*
     * 该WEBFORM用于对接上游供应商，查询单据明细进度，不具备修改功能
     */
    public IPage searchProcess() throws DataValidateException, SupNotFindException, DataValidateException {
        // Read-only progress page per order line. It fetches each line's ordered, received,
        // shipped, not-yet-stocked and stocked quantities from the supplier's searchProcess
        // service and appends a totals row. Unlike execute, a failure while loading the supplier
        // list is not caught here, so getSupMap's DataValidateException leaves this method.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranDE", Lang.as("在线采购单"));
        header.setPageTitle(Lang.as("进度查询"));

        // 表格底部设置
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询在线采购单商品进度"));

        // 查询上游单位代码
        Map<String, String> items = getSupMap();

        // Picks the first supplier as the default only when none is stored, the same as on the
        // list pages.
        if ("".equals(getSupCode(jspPage))) {
            // 默认选中供应商列表中第一个
            for (String supCode : items.keySet()) {
                try {
                    setSupCode(supCode);
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
                break;
            }
        }

        // 开始操作
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE.searchProcess"})) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            // 查询单据信息
            VuiForm search = new VuiForm(jspPage.getContent());
            // Uses its own buffer key, "TFrmTranDE.searchProcess", so its search conditions are
            // kept apart from those of the order list.
            search.action("TFrmTranDE.searchProcess")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchProcess_search");
            //查询条件
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // A single free-text box that searches order number, product code, name or
            // specification, with the record limit attached to its search button.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("条件查询"), "SearchText_")
                    .autofocus(true)
                    .placeholder(Lang.as("DE订货单号/商品编号/品名/规格")), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getString(Lang.as("供应商"), "SupCode_").toMap(items));
            search.dataRow().setValue("SupCode_", getSupCode(jspPage));
            // The range defaults to the current month start through today, the same as on the list
            // page.
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd"));
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            //检查上游倨应代码不为空
            String supCode = search.dataRow().getString("SupCode_");
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage(Lang.as("供应商代码不允许为空！"));
            }
            String supCorpNo = getSupCorpNo(supCode);
            // 保存初次查询后的最新供应商
            setSupCode(supCode);

            // 呼叫服务，取得资料
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // 传入上游及本企业编号
            search.dataRow().setValue("SupCorpNo_", supCorpNo)
                    .setValue("CusCorpNo_", getCorpNo());
            // The request carries both the supplier's and the buyer's corporation numbers along
            // with the submitted conditions.
            ServiceSign svr = TradeServices.TAppTranDE.searchProcess.callRemote(config, search.dataRow());
            // 如果查询失败，则直接显示查询页
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 初始化表格
            DataSet dataOut = svr.dataOut();
            // 数量合计
            SumRecord sum = new SumRecord(dataOut).addField("Num_", "ODNum", "BCNum", "NotInNum", "InNum");
            // The fields summed here also feed the five toolbar totals below.
            sum.run(true); // 标记合计行
            String sumStr = Lang.as("合计：");
            // The totals row is labelled by setting TBNo_ to this caption. The link builder below
            // recognises the row by comparing against the same caption and gives it no link, so
            // both places must use the same text.
            dataOut.setValue("TBNo_", sumStr);

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("已接收")).setValue(sum.getDouble("ODNum"));
            new StrongItem(section2).setName(Lang.as("已发货")).setValue(sum.getDouble("BCNum"));
            new StrongItem(section2).setName(Lang.as("未入库")).setValue(sum.getDouble("NotInNum"));
            new StrongItem(section2).setName(Lang.as("已入库")).setValue(sum.getDouble("InNum"));

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("订货单号"), "TBNo_", 6);
            col1.setAlign("center");
            // Unlike the list page, the link does not depend on status: phones always go to
            // confirm and PCs to modify. The page opens in a new window through target _blank.
            col1.createUrl((rs, url) -> {
                // 合计行不生成单据链接
                if (sumStr.equals(rs.getString("TBNo_"))) {
                    return;
                }

                if (getClient().isPhone()) {
                    url.setSite("TFrmTranDE.confirm");
                } else {
                    url.setSite("TFrmTranDE.modify");
                }
                url.putParam("tbNo", rs.getString("TBNo_"));
                url.setTarget("_blank");
            });
            StringField col2 = new StringField(grid, Lang.as("订序"), "It_", 2);
            col2.setAlign("center");
            StringField col3 = new StringField(grid, Lang.as("品名规格"), "descSpec", 14);
            col3.setShortName("");
            // Joins the two fields with an ASCII comma when Spec_ is non-empty, so Desc_ "Bolt"
            // and Spec_ "M6" show "Bolt,M6"; otherwise Desc_ is shown alone. The modify grid uses
            // a full-width comma instead.
            col3.createText((rs, html) -> {
                if (!"".equals(rs.getString("Spec_"))) {
                    html.println(rs.getString("Desc_") + "," + rs.getString("Spec_"));
                } else {
                    html.println(rs.getString("Desc_"));
                }
            });
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_");
            DoubleField col6 = new DoubleField(grid, Lang.as("已接收"), "ODNum");
            DoubleField col7 = new DoubleField(grid, Lang.as("已发货"), "BCNum");
            DoubleField col8 = new DoubleField(grid, Lang.as("未入库"), "NotInNum");
            DoubleField col9 = new DoubleField(grid, Lang.as("已入库"), "InNum");

            // Phone-only layout: the product text leads each record and the remaining fields
            // follow in pairs.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }

            return jspPage;
        }
    }

    // 手机端
    public IPage confirm() throws DataValidateException, SupNotFindException {
        // Phone confirmation page for the order held in the modify buffer. It downloads the order
        // from the supplier, then adds footer actions by status: save, make effective and void for
        // status 0; revoke and line details for status 1. It shows the receiving address, coupon,
        // totals, expected delivery date, remark, operation log and logistics. A posted save is
        // handled at the end of the method.
        UICustomPage jspPage = new UICustomPage(this);
        // 附加CSS文件
        jspPage.addCssFile("css/TFrmTranDE.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranDE", Lang.as("在线采购单"));
        header.addLeftMenu("TFrmTranDE.modify", Lang.as("修改在线采购单"));
        header.setPageTitle(Lang.as("确认采购单"));
        UIFooter footer = jspPage.getFooter();
        //　加载js文件
        jspPage.addScriptFile("js/pur/de/TFrmTranDE_modify-2.js");
        jspPage.addScriptCode(html -> {
            html.println("isChange();");
        });

        // 表格底部设置
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("为了更方便您接收货物，请务必填写相关的收货信息！"));

        // 开始操作
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE.modify"})) {
            // 显示单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty order number means no order has been opened through the modify buffer, so
            // there is nothing to confirm.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到在线采购单号！"));
                return jspPage;
            }
            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage(Lang.as("供应商代码不允许为空！"));
            }
            String supCorpNo = getSupCorpNo(supCode);

            // 呼叫服务，取得资料
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // Only TBNo_ is sent here. modify also sends the buyer and supplier corporation
            // numbers with the same download call.
            ServiceSign svr = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataRow rs = dataOut.head();
            // The order's customer code is needed later for the coupon lookup and for the
            // coupon-selection link.
            String cusCode = rs.getString("CusCode_");
            int status = rs.getInt("Status_");
            // Statuses other than 0 and 1, for example -1 for a voided order, get no footer
            // buttons at all.
            if ((status == 0)) {
                // The save button submits form1 back to this same page, while the make-effective
                // and void buttons go to the dedicated updateStatus actions.
                footer.addButton(Lang.as("保存"), "javascript:submitForm('form1', 'save', 'TFrmTranDE.confirm')");
                footer.addButton(Lang.as("生效"), "TFrmTranDE.updateStatus1");
                footer.addButton(Lang.as("作废"), "TFrmTranDE.updateStatus3");
            } else if (status == 1) {
                footer.addButton(Lang.as("撤销"), "TFrmTranDE.updateStatus0");
                footer.addButton(Lang.as("商品明细"), "TFrmTranDE.modify");
            }

            // 收货信息
            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form1");
            aform.setAction("TFrmTranDE.confirm");

            // The receiving information is read through the local getBookInfo service by order
            // number, not from the supplier's download. updateStatus1 checks the same record
            // before it makes an order effective.
            ServiceSign svr2 = TradeServices.TAppTranDE.getBookInfo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataSet = svr2.dataOut();

            DataRow dataRow = dataSet.head();
            UIGroupBox box2 = new UIGroupBox(aform);
            box2.setCssClass("addressItem");
            // Drafts get editable inputs and a link to changeAddress; the extra addressEditItem
            // class replaces the plain class set just above. Other statuses show the same three
            // values as read-only rows.
            if (status == 0) {
                box2.setCssClass("addressItem addressEditItem");
                UIUrl uiEdit = new UIUrl(box2);
                uiEdit.setHref("TFrmTranDE.changeAddress");
                uiEdit.setCssClass("uiEdit");
                uiEdit.setText("");
                Block108 line22 = new Block108(box2);
                line22.getLabel().setText(Lang.as("收件人员："));
                line22.getInput().setId("Contact_");
                line22.getInput().setName("Contact_");
                line22.getInput().setPlaceholder(Lang.as("收件人员不允许为空！"));
                line22.getInput().setValue(dataRow.getString("Contact_"));

                Block108 line23 = new Block108(box2);
                line23.getLabel().setText(Lang.as("联系电话："));
                line23.getInput().setId("Mobile_");
                line23.getInput().setName("Mobile_");
                line23.getInput().setPlaceholder(Lang.as("联系电话不允许为空！"));
                line23.getInput().setValue(dataRow.getString("Mobile_"));

                Block113 line21 = new Block113(box2);
                line21.getLabel().setText(Lang.as("收货地址："));
                line21.getInput().setId("Address_");
                line21.getInput().setName("Address_");
                line21.getInput().setText(dataRow.getString("Address_"));
                line21.getInput().setPlaceholder(Lang.as("收货地址不允许为空！"));
                line21.getInput().setRows(3);
            } else {
                new Block112(box2).setLeftText(Lang.as("收件人员：")).setRightText(dataRow.getString("Contact_"));
                new Block112(box2).setLeftText(Lang.as("联系电话：")).setRightText(dataRow.getString("Mobile_"));
                new Block112(box2).setLeftText(Lang.as("收货地址：")).setRightText(dataRow.getString("Address_"));
            }

            // 优惠卷
            boolean hasCoupon = false;
            double couponAmount = 0;
            String code = "";
            // Scans every line. A line whose PartCode_ is "{09}" is taken as the applied coupon,
            // and its OriAmount_ and CouponCode_ are kept; if several such lines exist, the last
            // one wins.
            dataOut.first();
            while (dataOut.fetch()) {
                if ("{09}".equals(dataOut.getString("PartCode_"))) {
                    hasCoupon = true;
                    couponAmount = dataOut.getDouble("OriAmount_");
                    code = dataOut.getString("CouponCode_");
                }
            }
            // The supplier returns the coupons available to this customer for this order. A
            // failure stops the page with the service message.
            ServiceSign svrCoupon = TradeServices.SvrCoupon.getCouponData.callRemote(config, DataRow.of("CusCode_", cusCode, "TBNo_", tbNo));
            if (svrCoupon.isFail()) {
                jspPage.setMessage(svrCoupon.message());
                return jspPage;
            }
            DataSet dataCoupon = svrCoupon.dataOut();
            UIGroupBox box1_2 = new UIGroupBox(aform);
            box1_2.setCssClass("expectedDelivery");
            // The coupon-selection link carries the order and customer, plus the applied coupon
            // code when there is one, so that coupon can be shown as selected.
            UIUrl url = new UIUrl(box1_2);
            url.setSite("FrmMyCoupon.selectCoupon");
            url.putParam("tbNo", tbNo);
            url.putParam("cusCode", cusCode);
            if (hasCoupon) {
                url.putParam("code", code);
            }

            UIGroupBox coupon = new UIGroupBox(url);
            coupon.setCssClass("coupon");
            new UISpan(coupon).setText(Lang.as("优惠券"));
            UISpan couponNumber = new UISpan(coupon);
            couponNumber.setCssClass("couponNumber");
            // With no available coupons the text says so, even when the order already carries a
            // coupon line. Otherwise an applied coupon shows its amount, formatted with "#.##" so
            // that 12.5 shows as "12.5". With no coupon applied, the count is shown, for example
            // "3张可用" for three coupons.
            if (dataCoupon.eof()) {
                couponNumber.setText(String.format("%s<img src='%s' />", Lang.as("无可用优惠券"), imageConfig.block301_rightIcon()));
            } else {
                if (hasCoupon) {
                    couponNumber.setText("%s<img src='%s' />", Utils.formatFloat("#.##", couponAmount), imageConfig.block301_rightIcon());
                } else {
                    couponNumber.setText("%s<img src='%s' />", String.format(Lang.as("%s张可用"), dataCoupon.size()), imageConfig.block301_rightIcon());
                }
            }

            // 采购单概要
            UIGroupBox box1 = new UIGroupBox(aform);
            box1.setCssClass("procureSummary");
            new Block112(box1).setLeftText(Lang.as("采购单号：")).setRightText(rs.getString("TBNo_"));
            new Block112(box1).setLeftText(Lang.as("供应商简称：")).setRightText(rs.getString("CorpName_"));
            // The totals cover every line of the order, including any coupon line.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();
            new Block112(box1).setLeftText(Lang.as("总计数量：")).setRightText(String.format("<i style='color:red;'>%s</i>", sum.getDouble("Num_")));
            new Block112(box1).setLeftText(Lang.as("合计金额：")).setRightText(String.format("<i style='color:red;'>%s</i>", sum.getDouble("OriAmount_")));

            // 期望交期
            UIGroupBox box1_1 = new UIGroupBox(aform);
            box1_1.setCssClass("expectedDelivery");
            // Only drafts can change the expected delivery date and the remark. The date input
            // opens the shared date dialog, and non-drafts show the stored values as text.
            if (status == 0) {
                Block109 line5 = new Block109(box1_1);
                line5.getLabel().setText(Lang.as("期望交期："));
                line5.getInput().setId("ReceiveDate_");
                line5.getInput().setName("ReceiveDate_");
                line5.getInput().setValue(rs.getFastDate("ReceiveDate_").getDate());
                line5.getSelect().setOnclick(DialogConfig.getDialog(DialogConfig.showDateDialog(), line5.getInput().getId()));
                // 订单备注
                Block113 line21 = new Block113(box1_1);
                line21.getLabel().setText(Lang.as("订单备注："));
                line21.getInput().setId("Remark_");
                line21.getInput().setName("Remark_");
                line21.getInput().setPlaceholder(Lang.as("填写需要备注的内容（选填）"));
                line21.getInput().setText(rs.getString("Remark_"));
                line21.getInput().setRows(3);
            } else {
                new Block112(box1_1).setLeftText(Lang.as("期望交期：")).setRightText(rs.getFastDate("ReceiveDate_").getDate());
                String remark = rs.getString("Remark_");
                // An empty remark is shown with a placeholder instead of a blank row.
                new Block112(box1_1).setLeftText(Lang.as("订单备注：")).setRightText("".equals(remark) ? Lang.as("（空）") : remark);
            }

            // 操作记录
            UIGroupBox box3 = new UIGroupBox(jspPage.getContent());
            box3.setCssClass("operationRecord");
            // Reads the order's log document from Mongo. Both values pass through Utils.safeString
            // before being placed in the query text, and the supplier's corporation number is used
            // because the log is kept per supplier and order.
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getTranDEH());
            mongo.add("where corpNo_='%s' and tbNo_='%s' ", Utils.safeString(supCorpNo), Utils.safeString(tbNo));
            mongo.open();
            // With no log document, the page shows a single no-records line and leaves out the
            // logistics box entirely.
            if (mongo.eof()) {
                Block901 block901 = new Block901(box3);
                block901.addLine(Lang.as("当前订单没有操作记录"));
            } else {
                // Each entry of the document's message_ list becomes one timeline row with its
                // time and content.
                DataSet dataLog = mongo.getChildDataSet("message_");
                while (dataLog.fetch()) {
                    Block304 block304 = new Block304(box3);
                    block304.setTitle(dataLog.getString("time_"));
                    block304.setDescribe(dataLog.getString("content_"));
                }
                // 物流信息
                UIGroupBox box4 = new UIGroupBox(jspPage.getContent());
                box4.setCssClass("logistics");
                Block306 block306 = new Block306(box4);
                block306.getTitle().setText(Lang.as("物流公司：%s"), "".equals(mongo.getString("logistics_")) ? Lang.as("（空）") : mongo.getString("logistics_"));
                block306.addItem(Lang.as("物流单号：%s"), "".equals(mongo.getString("fastMail_")) ? Lang.as("（空）") : mongo.getString("fastMail_"));
            }

            // 保存
            String submit = getRequest().getParameter("opera");
            // The save runs after the whole page has been built and is triggered by any opera
            // parameter. On success the built page is discarded in favour of a redirect back to
            // confirm, which shows the buffered message.
            if (submit != null) {
                DataSet dataIn = new DataSet();
                DataRow headIn = dataIn.head();
                // The header starts as a copy of the downloaded header, and only ReceiveDate_ and
                // Remark_ are replaced from the request. Every other header field goes back
                // unchanged.
                headIn.copyValues(rs);
                headIn.setValue("ReceiveDate_", getRequest().getParameter("ReceiveDate_"));
                headIn.setValue("Remark_", getRequest().getParameter("Remark_"));
                // The downloaded lines are appended, so the modify service receives the full order
                // and not just the header.
                dataIn.appendDataSet(dataOut);
                dataIn.head().setValue("operator_", getUserCode());
                // 呼叫服务，取得资料
                svr = TradeServices.TAppTranDE.modify.callRemote(config, dataIn);

                // 如果保存失败，则直接显示当前页
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("保存成功！"));
                // The redirect turns the POST into a fresh GET of confirm, which reads and clears
                // the "msg" value just stored.
                return new RedirectPage(this, "TFrmTranDE.confirm");
            }

            // 信息提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 维护在线订货的商品家数
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // A draft keeps its line count in the shopping cart; any other status removes the
            // order from the cart count.
            if (status == 0) {
                shop.write(TBType.DE, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.DE, tbNo);
            }

            return jspPage;
        }
    }

    // 修改收货地址信息
    public IPage changeAddress() throws DataValidateException, DataQueryException {
        // Edits the buyer corporation's own contact details and address, not a field of the order,
        // using cascading province, city, county and street selects. A post that carries opera is
        // validated for province and city, merged into a fresh download of the corporation record
        // and saved through ApiOurInfo.Modify, after which the user returns to confirm.
        UICustomPage jspPage = new UICustomPage(this);
        UIFormVertical form1 = jspPage.createForm();
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改地址"));
        UIFooter footer = jspPage.getFooter();
        // The save button submits form1 back to this action with "modify", which is what makes the
        // opera check below fire.
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form1.getId()));

        // Loads the corporation's current record to prefill the form; a failure stops the page
        // with the message.
        DataSet ds = CspServer.target(ApiOurInfo.class).DownloadSingle(this, new DataSet());
        if (ds.isFail()) {
            jspPage.setMessage(ds.message());
            return jspPage;
        }
        DataRow rs = ds.head();
        // The form is prefilled before readAll, so values from a post replace the stored ones
        // while untouched fields keep them.
        form1.current().copyValues(rs);
        form1.setAction("TFrmTranDE.changeAddress");

        StringField col1 = new StringField(form1, Lang.as("联系人"), "Contact_");
        StringField col2 = new StringField(form1, Lang.as("联系电话"), "Tel_");
        OptionField fdArea1 = new OptionField(form1, Lang.as("省份"), "Area1_");
        BaseArea base = Application.getBean(this, BaseArea.class);
        // The province list is requested with the key "Area1_"; lower levels are requested with
        // the joined names of the levels above.
        List<String> area1 = base.getBaseArea("Area1_");
        for (String area : area1) {
            fdArea1.put(area, area);
        }
        OptionField fdArea2 = new OptionField(form1, Lang.as("城市"), "Area2_");
        OptionField fdArea3 = new OptionField(form1, Lang.as("县区"), "Area3_");
        OptionField fdArea4 = new OptionField(form1, Lang.as("街道"), "Area4_");
        StringField col3 = new StringField(form1, Lang.as("联系地址"), "Address_");
        // readAll must come before the cascade below, so that the city, county and street options
        // follow the values just submitted or stored.
        form1.readAll();

        // These values are passed as JSON to the page's areaInit script, so the client-side
        // selects start at the same selection as the server.
        Map<String, String> params = new HashMap<>();
        params.put("url", "BaseArea");
        params.put("area1", fdArea1.getString());
        params.put("area2", fdArea2.getString());
        params.put("area3", fdArea3.getString());
        params.put("area4", fdArea4.getString());

        jspPage.addScriptFile("js/area/BaseArea.js");
        jspPage.addScriptCode(html -> {
            html.println("page_main();");
            html.println("areaInit('%s');", JsonTool.toJson(params));
        });

        // 初始化fdArea2、fdArea3、fdArea4
        if (!"".equals(fdArea1.getString())) {
            // Each level is loaded only when the level above has a value, with names joined by a
            // backtick. Province P, city C and county D load cities from "P", counties from "P`C"
            // and streets from "P`C`D".
            List<String> area2 = base.getBaseArea(fdArea1.getString());
            for (String area : area2) {
                fdArea2.put(area, area);
            }
        }
        if (!"".equals(fdArea2.getString())) {
            List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
            for (String area : area3) {
                fdArea3.put(area, area);
            }
        }
        if (!"".equals(fdArea3.getString())) {
            List<String> area4 = base.getBaseArea(String.format("%s`%s`%s", fdArea1.getString(), fdArea2.getString(), fdArea3.getString()));
            for (String area : area4) {
                fdArea4.put(area, area);
            }
        }
        String submit = getRequest().getParameter("opera");
        // Nothing is validated or saved unless the request carries opera.
        if (submit != null) {
            // A second, corporation-specific download supplies the base record that the form
            // values are merged into before the save.
            DataSet ds1 = CspServer.target(ApiOurInfo.class).download(this, getCorpNo());
            // A province counts as missing when it is empty or equals the translated "(无)" or
            // "请选择" option text.
            if ("".equals(fdArea1.getString()) || Lang.as("(无)").equals(fdArea1.getString())
                    || Lang.as("请选择").equals(fdArea1.getString())) {
                jspPage.setMessage(Lang.as("省份不允许为空！"));
                return jspPage;
            } else if (!BaseArea.SpecialArea.equals(fdArea1.getString())) {
                if ("".equals(fdArea2.getString()) || Lang.as("(无)").equals(fdArea2.getString())
                        || Lang.as("请选择").equals(fdArea2.getString())) {
                    jspPage.setMessage(Lang.as("城市不允许为空！"));
                    return jspPage;
                }
            }

            // The name, short name and mailbox come from the first download, and the phone field
            // is written to both Tel_ and ManagerPhone_.
            DataRow headIn = new DataRow();
            headIn.copyValues(ds1.current());
            headIn.setValue("CorpNo_", this.getCorpNo());
            headIn.setValue("ShortName_", rs.getString("ShortName_"));
            headIn.setValue("Name_", rs.getString("Name_"));
            headIn.setValue("CorpMailbox_", rs.getString("CorpMailbox_"));
            headIn.setValue("Tel_", col2.getString());
            headIn.setValue("ManagerPhone_", col2.getString());
            headIn.setValue("Contact_", col1.getString());
            headIn.setValue("Area1_", fdArea1.getString());
            headIn.setValue("Area2_", fdArea2.getString());
            headIn.setValue("Area3_", fdArea3.getString());
            headIn.setValue("Area4_", fdArea4.getString());
            headIn.setValue("Address_", col3.getString());
            // On success the user returns to confirm; on failure the page is shown again with the
            // service's reason.
            DataSet svr1 = CspServer.target(ApiOurInfo.class).Modify(this, headIn.toDataSet());
            if (!svr1.isFail()) {
                return new RedirectPage(this, "TFrmTranDE.confirm");
            }
            jspPage.setMessage(String.format(Lang.as("修改失败，失败原因：%s"), svr1.message()));
        }
        return jspPage;
    }

    // 单据撤销
    public IPage updateStatus0() throws DataValidateException, SupNotFindException {
        // Revokes the current order through the supplier's updateStatus0 service, passing the
        // operator. The success or failure text goes into the modify buffer, and the method always
        // redirects to confirm, which shows it. A missing order number or supplier instead stops
        // with a message on this page.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE.modify"})) {
            // 显示单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到在线采购单号！"));
                return jspPage;
            }
            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage(Lang.as("供应商代码不允许为空！"));
            }
            String supCorpNo = getSupCorpNo(supCode);

            // 呼叫服务，取得资料
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = TradeServices.TAppTranDE.updateStatus0.callRemote(config,
                    DataRow.of("TBNo_", tbNo, "operator_", getUserCode()));
            // isFail passes the failure text to the lambda, which stores it with a prefix; success
            // stores the success text instead. Exactly one of the two is written.
            if (!svr.isFail(msg -> {
                buff.setValue("msg", String.format(Lang.as("单据撤销失败，原因：%s"), msg));
            })) {
                buff.setValue("msg", Lang.as("单据撤销成功！"));
            }
            return new RedirectPage(this, "TFrmTranDE.confirm");
        }
    }

    // 生效
    public IPage updateStatus1() throws DataValidateException, SupNotFindException {
        // Makes the current order effective. The checks run in this order, and all but the
        // order-number check report through the buffer and redirect to confirm: a supplier is
        // present, an order number is present, stock is checked for one specific supplier
        // corporation, the receiving information loads, and address, contact and mobile are
        // non-empty. On success the user is sent to the success page.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE.modify"})) {
            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", Lang.as("供应商代码不允许为空！"));
                return new RedirectPage(this, "TFrmTranDE.confirm");
            }
            String supCorpNo = getSupCorpNo(supCode);

            // 显示单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到在线采购单号！"));
                return jspPage;
            }

            // 特定上游需要检验是否缺货
            if ("141004".equals(supCorpNo)) {
                // checkStock returns the supplier's failure message, or null when the check
                // passes; a non-empty message blocks the status change.
                var msg = this.checkStock(supCorpNo, tbNo);
                if (!Utils.isEmpty(msg)) {
                    buff.setValue("msg", String.format(Lang.as("单据生效失败，原因：%s"), msg));
                    return new RedirectPage(this, "TFrmTranDE.confirm");
                }
            }

            // The receiving information is read locally, the same way confirm reads it, and is
            // checked before anything is sent to the supplier.
            ServiceSign svr = TradeServices.TAppTranDE.getBookInfo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranDE.confirm");
            }
            DataSet dataSet = svr.dataOut();

            // 校验收货地址信息
            DataRow dataRow1 = dataSet.head();
            // The checks are nested, so only the first missing value is reported: with both the
            // address and the mobile empty, only the address message appears.
            if (dataRow1.getString("Address_").equals("")) {
                buff.setValue("msg", Lang.as("收获地址不允许为空！"));
                return new RedirectPage(this, "TFrmTranDE.confirm");
            } else {
                if (dataRow1.getString("Contact_").equals("")) {
                    buff.setValue("msg", Lang.as("收件人员不允许为空"));
                    return new RedirectPage(this, "TFrmTranDE.confirm");
                } else {
                    if (dataRow1.getString("Mobile_").equals("")) {
                        buff.setValue("msg", Lang.as("联系电话不允许为空"));
                        return new RedirectPage(this, "TFrmTranDE.confirm");
                    }
                }
            }


            // 呼叫服务，取得资料
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // The status change itself runs on the supplier's side, with the operator's user code.
            ServiceSign svr2 = TradeServices.TAppTranDE.updateStatus1.callRemote(config,
                    DataRow.of("TBNo_", tbNo, "operator_", getUserCode()));
            if (svr2.isFail()) {
                buff.setValue("msg", String.format(Lang.as("单据生效失败，原因：%s"), svr2.message()));
                return new RedirectPage(this, "TFrmTranDE.confirm");
            }

            // The success page reads the same order number from the modify buffer and clears the
            // order from the cart.
            return new RedirectPage(this, "TFrmTranDE.success");
        }
    }

    // 采购成功后跳转的界面
    public IPage success() {
        // Shown after an order becomes effective. It removes the order from the cart count and
        // shows the success images, and its return button script goes back to the order list.
        UICustomPage jspPage = new UICustomPage(this);
        //　加载css文件
        jspPage.addCssFile("css/TFrmTranDE.css");
        jspPage.addScriptFunction(html -> {
            html.println("function ReturnBtnClick() {");
            html.println("    window.location.href='TFrmTranDE';");
            html.println("    return 1;");
            html.println("}");
        });

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranDE", Lang.as("在线采购单"));
        header.setPageTitle(Lang.as("采购成功"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("查看历史订单"), "TFrmProSearch.order");

        // 开始操作
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE.modify"})) {
            // 显示单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到在线采购单号！"));
                return jspPage;
            }
            // 清空购物车的值
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // Removes this order from the cart count even though the status change itself was done
            // in updateStatus1.
            shop.delete(TBType.DE, tbNo);

            UIGroupBox uiSuccess = new UIGroupBox(jspPage.getContent());
            uiSuccess.setCssClass("tranDESuccess");
            UIImage uiImage = new UIImage(uiSuccess);
            uiImage.setSrc(imageConfig.PurSuccessBg());

            //　成功标志
            Block603 b601 = new Block603(uiSuccess);
            b601.getImage().setSrc(imageConfig.PurSuccess());

            Block901 block = new Block901(uiSuccess);
            block.addLine(Lang.as("采购成功，你真棒！"));

            return jspPage;
        }
    }

    // 作废
    public IPage updateStatus3() throws DataValidateException, SupNotFindException {
        // Voids the current order through the supplier's updateStatus3 service. Checks, buffered
        // messages and the redirect to confirm follow the same pattern as updateStatus0.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE.modify"})) {
            // 显示单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到在线采购单号！"));
                return jspPage;
            }
            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage(Lang.as("供应商代码不允许为空！"));
            }
            String supCorpNo = getSupCorpNo(supCode);

            // 呼叫服务，取得资料
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = TradeServices.TAppTranDE.updateStatus3.callRemote(config,
                    DataRow.of("TBNo_", tbNo, "operator_", getUserCode()));
            if (!svr.isFail(msg -> {
                buff.setValue("msg", String.format(Lang.as("单据作废失败，原因：%s"), msg));
            })) {
                buff.setValue("msg", Lang.as("单据作废成功！"));
            }
            return new RedirectPage(this, "TFrmTranDE.confirm");
        }
    }

    /**
     * 修改下游单头
     */
    public IPage modify() throws DataValidateException, SupNotFindException {
        // PC page for one order. It takes the supplier from a corpNo parameter, mapped to a
        // supplier code and stored, or else from the buffer, and optionally copies a ticket. It
        // downloads the order, applies a clicked status button and downloads again. It then shows
        // header fields, the line grid, coupon, paste and copy links, totals and, for effective
        // orders, logistics, and keeps the cart count in step with the status.
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranDE", Lang.as("在线采购单"));
        header.setPageTitle(Lang.as("修改在线采购单"));

        //加载js文件
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/pur/de/TFrmTranDE_modify-2.js");

        // 供应商
        String supCorpNo = getRequest().getParameter("corpNo");
        // With corpNo present, that number is used as the supplier's corporation number as given,
        // and the matching supplier code is stored for later actions. Otherwise the stored
        // supplier code is resolved to a corporation number.
        if (supCorpNo != null && !"".equals(supCorpNo)) {
            String supCode = getSupCodeByVineCorp(supCorpNo);
            try {
                setSupCode(supCode);
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }
        } else {
            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage(Lang.as("供应商代码不允许为空！"));
            }
            supCorpNo = getSupCorpNo(supCode);
        }

        // 复制
        if ("1".equals(getRequest().getParameter("ticket"))) {
            // With ticket=1, TicketFactory.copyTicket is called with the supplier's copyTicket
            // service and the tbNo parameter. A failure is shown on the page but does not stop it.
            try {
                TicketFactory.copyTicket(this, supCorpNo, "TAppTranDE.copyTicket",
                        TBType.DE.name(), getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE.modify"})) {

            // 获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The order number comes from the modify buffer; without it no other step can run.
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的在线采购单单号！")));
                return jspPage;
            }

            // 搜索栏
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            initHeadFields(search);

            // 保存、生效、作废、撤销
            ButtonField bt0 = new ButtonField(search.getButtons(),
                    Lang.as("保存"), "status", "save");
            // Save is a plain button that runs the saveTran script against TFrmTranDE.saveData,
            // and void is likewise a plain button running cancelAlter. Make effective and revoke
            // are the buttons whose values reach readAll below.
            bt0.setType("button").setOnclick("saveTran('TFrmTranDE.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(),
                    Lang.as("生效"), "status", "1");
            ButtonField bt2 = new ButtonField(search.getButtons(),
                    Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(),
                    Lang.as("撤销"), "status", "0");
            bt3.setCSSClass_phone("revoke");


            // 读取单头资料
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = TradeServices.TAppTranDE.download.callRemote(config,
                    DataRow.of("TBNo_", tbNo,
                            "CusCorpNo_", getCorpNo(),
                            "SupCorpNo_", supCorpNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 先确认是否走生效、作废、撤销的逻辑
            DataSet dataOut = svr.dataOut();
            // readAll returns the clicked button or null, so the status branch runs only when one
            // of the submitting buttons was pressed.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The button's data is the target status: "1" makes the order effective, "0"
                // revokes it and "-1" voids it. The same stock check as in updateStatus1 runs
                // before an order is made effective for the one specific supplier.
                int updateStatus = Integer.parseInt(submit.getData());
                // 呼叫服务，取得资料
                if (updateStatus == 1 && "141004".equals(supCorpNo)) {
                    var msg = this.checkStock(supCorpNo, tbNo);
                    if (!Utils.isEmpty(msg)) {
                        buff.setValue("msg", String.format(Lang.as("单据生效失败，原因：%s"), msg));
                        return new RedirectPage(this, "TFrmTranDE.modify");
                    }
                }

                var updateCmd = this.getUpdateStatusService(updateStatus);
                // The service is chosen by name; for example -1 maps to
                // "TAppTranDE.updateStatus3". The result message names the clicked button, so both
                // texts read as that action's success or failure.
                var svr3 = new ServiceSign(updateCmd).callRemote(config,
                        DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                if (!svr3.isFail(msg -> {
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), msg));
                })) {
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    // Marks the in-memory header with the new status. The download just below then
                    // replaces dataOut completely.
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // 重新读取单据状态
            svr = TradeServices.TAppTranDE.download.callRemote(config,
                    DataRow.of("TBNo_", tbNo,
                            "CusCorpNo_", getCorpNo(),
                            "SupCorpNo_", supCorpNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 显示搜索栏数据
            dataOut = svr.dataOut();
            // The header form now shows the downloaded header, so any status change made above
            // appears here.
            search.setRecord(dataOut.head());

            // Lines are sorted by It_ so the grid and the coupon scan follow line-number order.
            dataOut.setSort("It_");

            // 优惠卷
            boolean hasCoupon = false;
            String couponCode = "";
            // The same coupon scan as on confirm: the last "{09}" line supplies the applied coupon
            // code for the coupon link.
            dataOut.first();
            while (dataOut.fetch()) {
                if ("{09}".equals(dataOut.getString("PartCode_"))) {
                    hasCoupon = true;
                    couponCode = dataOut.getString("CouponCode_");
                }
            }
            String cusCode = dataOut.head().getString("CusCode_");

            // 初始化表格与按钮
            int status = dataOut.head().getInt("Status_");
            // page_main receives the order status for the page script, and initTran receives the
            // autosave interval that TranAutoSave returns for this user.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // Button table: a draft keeps save, make effective and void; status 1 keeps only
            // revoke; status -1 keeps none, since revoke is removed as well.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改在线采购单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看在线采购单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // 初始化表格
            String formId = "TFrmTranDE";

            // The grid sits inside the deleteBody form, whose action is the line-deletion
            // endpoint.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction(formId + ".deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps the lines of an order on one page, so totals and edits
            // cover the whole order.
            grid.getPages().setPageSize(10000);
            initBodyFields(grid, status);

            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("维护在线采购单的内容。上游接单发货后，您可根据物流公司和物流单号进行跟踪。"));
            UISheetUrl section2 = new UISheetUrl(toolbar);

            // currentTicket describes this order, while memoryTicket is whatever was copied
            // earlier and may be null. Comparing the two decides whether paste and copy links
            // appear.
            CredentialTicket currentTicket = TicketFactory.create(TBType.DE.name());
            CredentialTicket memoryTicket = TicketFactory.load(this);

            currentTicket.setTBNo(tbNo);
            // The address, custom-grid, paste and coupon links are offered only for drafts.
            if (status == 0) {
                // 订单收货地址
                UrlRecord url = section2.addUrl();
                url.setName(Lang.as("修改联系地址"));
                url.setSite("TFrmVineOptions.modify");
                // The address link opens the options page for the BookInfo_Set key, where the
                // receiving information is kept.
                url.putParam("code", Application.getBean(BookInfo_Set.class).getKey());

                // 表格自定义设置
                if(!getClient().isPhone()){
                    section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranDE.setCustomGrid");
                }

                // 粘贴
                if (memoryTicket != null) {
                    url = section2.addUrl();
                    url.setName(Lang.as("粘贴"));
                    url.setSite(memoryTicket.getPasteUrl("TFrmTranDE.modify", tbNo));
                }

                // 优惠卷
                svr = TradeServices.SvrCoupon.getCouponData.callRemote(config, DataRow.of("CusCode_", cusCode, "TBNo_", tbNo));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // A coupon link appears only when the customer has at least one coupon, with the
                // count in its caption. It carries the applied code when the order already has a
                // coupon line.
                DataSet dataCoupon = svr.dataOut();
                if (!dataCoupon.eof()) {
                    url = section2.addUrl();
                    url.setSite("FrmMyCoupon.selectCoupon").setName(String.format(Lang.as("优惠券（%s）"), dataCoupon.size()));
                    url.putParam("tbNo", tbNo).putParam("cusCode", cusCode);
                    if (hasCoupon) {
                        url.putParam("code", couponCode);
                    }
                }
            }

            // 增加复制
            if (!dataOut.eof()) {
                // The copy link appears for a non-draft order that has lines, and only when the
                // copied ticket is not already this order.
                if (!currentTicket.equals(memoryTicket) && status != 0) {
                    UrlRecord url = section2.addUrl();
                    url.setName(Lang.as("复制此单到内存"));
                    url.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));
                }
            }

            // The two totals get the ids totalNum and totalAmount so the page script can refer to
            // them.
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption(Lang.as("数据合计"));
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(section3).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(section3).setName(Lang.as("金额汇总")).setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }

            // 物流信息
            if (status == 1) {
                // Logistics are shown only for effective orders (status 1), using the same Mongo
                // document as the confirm page. A missing document shows both values as the empty
                // placeholder.
                UISheetHelp section3 = new UISheetHelp(toolbar);
                section3.setCaption(Lang.as("物流信息"));

                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getTranDEH());
                mongo.add("where corpNo_='%s' and tbNo_='%s' ", Utils.safeString(supCorpNo), Utils.safeString(tbNo));
                mongo.open();
                if (mongo.eof()) {
                    section3.addLine(Lang.as("物流公司：%s"), Lang.as("（空）"));
                    section3.addLine(Lang.as("物流单号：%s"), Lang.as("（空）"));
                } else {
                    section3.addLine(Lang.as("物流公司：%s"), "".equals(mongo.getString("logistics_")) ? Lang.as("（空）") : mongo.getString("logistics_"));
                    section3.addLine(Lang.as("物流单号：%s"), "".equals(mongo.getString("fastMail_")) ? Lang.as("（空）") : mongo.getString("fastMail_"));
                }
            }

            // 底部按钮
            if (status == 0) {
                footer.addButton(Lang.as("增加"), "TFrmProSearch.mallIndex");
            }

            // 信息提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 维护购物车的家数
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // A draft records its line count in the cart, any other status removes it; every page
            // that displays the order does the same.
            if (status == 0) {
                shop.write(TBType.DE, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.DE, tbNo);
            }

        }
        return jspPage;
    }

    public IPage modify_phone() throws DataValidateException, SupNotFindException {
        // Phone cart view of the current order. Each line becomes a product card with a quantity
        // input and +/- buttons wired to page script, and consecutive lines sharing a model are
        // grouped into one box. A bottom bar shows the total and, for drafts, an order button.
        // Unlike modify it reads the order number before resolving the supplier, and it does not
        // process status buttons.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranDE", Lang.as("在线采购单"));
        // A second left-menu entry runs history.go(-1) with an empty caption, giving the header a
        // back step.
        header.addLeftMenu("javascript:history.go(-1)", "");
        header.setPageTitle(Lang.as("采购明细"));

        // 加载js文件
        jspPage.addScriptFile("js/pur/de/TFrmTranDE_modify-2.js");
        jspPage.addCssFile("css/product-li-phone.css");
        jspPage.addCssFile("css/GetSupPartList_phone-1.css");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranDE.modify"})) {
            // 获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的在线采购单单号！")));
                return jspPage;
            }

            // 供应商
            String supCorpNo = getRequest().getParameter("corpNo");
            String supCode;
            // Supplier resolution is the same as in modify, but an unknown order number has
            // already stopped the page before this point.
            if (supCorpNo != null && !"".equals(supCorpNo)) {
                supCode = getSupCodeByVineCorp(supCorpNo);
                try {
                    setSupCode(supCode);
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            } else {
                supCode = getSupCode(jspPage);
                if (Utils.isEmpty(supCode)) {
                    return jspPage.setMessage(Lang.as("供应商代码不允许为空！"));
                }
                supCorpNo = getSupCorpNo(supCode);
            }

            // 复制功能
            if ("1".equals(getRequest().getParameter("ticket"))) {
                try {
                    TicketFactory.copyTicket(this, supCorpNo, "TAppTranDE.copyTicket",
                            TBType.DE.name(), getRequest().getParameter("tbNo"));
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                }
            }

            // 读取单头资料
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = TradeServices.TAppTranDE.download.callRemote(config,
                    DataRow.of("TBNo_", tbNo,
                            "CusCorpNo_", getCorpNo(),
                            "SupCorpNo_", supCorpNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 显示单身资料
            DataSet dataOut = svr.dataOut();
            dataOut.setSort("It_");

            // 初始化表格与按钮
            int status = dataOut.head().getInt("Status_");
            // page_main's phone counterpart receives the status. Drafts get extra bottom padding
            // for the order bar, and other statuses move the bar to the bottom edge.
            jspPage.addScriptCode(html -> {
                html.println("phone_main(%s);", status);
                html.println("$('section[role=message]').addClass('showMsgBottom');");
                if (status == 0) {
                    html.println("$('article[role=document]').addClass('paddingBottom100Class');");
                } else {
                    html.println("$('.block105').css('bottom','0');");
                }
            });

            // 数量、金额合计
            SumRecord sum = new SumRecord(dataOut);
            // The amount total feeds the bottom bar; the quantity total is computed as well.
            sum.addField("Num_", "OriAmount_");
            sum.run();

            // 引入图片服务
            MyOss myOss = new MyOss(this);
            // 账套	
            String bookImg = AdminTools.getBookImage(this, supCorpNo, imageConfig.BLOCK301_LEFT());
            // 显示搜索栏数据
            jspPage.put("dataset", dataOut);
            // The dataset and order number are also put into the page under these names.
            jspPage.put("tbNo", tbNo);

            UIGroupBox uiBox = new UIGroupBox(jspPage.getContent());
            uiBox.setCssClass("tran-operation");

            UIGroupBox paddingBox = new UIGroupBox(jspPage.getContent());
            paddingBox.setCssClass("paddingBox");

            CredentialTicket currentTicket = TicketFactory.create(TBType.DE.name());
            CredentialTicket memoryTicket = TicketFactory.load(this);

            currentTicket.setTBNo(tbNo);

            UIUrl bottom1 = new UIUrl(uiBox);
            bottom1.setText(Lang.as("在线采购单")).setHref("TFrmTranDE");

            // Drafts get an edit button and, when a ticket was copied earlier, a paste button
            // targeting this order.
            if (status == 0) {
                if (memoryTicket != null) {
                    UIBottom bottom3 = new UIBottom(uiBox);
                    bottom3.setCaption(Lang.as("粘贴")).setUrl(memoryTicket.getPasteUrl("TFrmTranDE.modify", tbNo));
                }

                UIBottom bottom5 = new UIBottom(uiBox);
                bottom5.setId("edit");
                bottom5.setCaption(Lang.as("编辑")).setUrl("javascript:edit('#edit')");
            }

            String totalText = "";
            // Drafts show the total with an order button that calls confirmDE(true). Other
            // statuses show the total, a copy button unless the copied ticket is already this
            // order, and a button back to confirm.
            if (status == 0) {
                totalText = String.format("<i id='totalNum'>%s<font>￥%s</font></i>" +
                                "<i id='tranBtn' class='tranBtn' onclick='confirmDE(true)'>%s</i>"
                        , Lang.as("合计："), sum.getDouble("OriAmount_", -2), Lang.as("下单"));
            } else {
                totalText = String.format("<i id='totalNum'>%s<font>￥%s</font></i>", Lang.as("合计："), sum.getDouble("OriAmount_", -2));
                if (!currentTicket.equals(memoryTicket)) {
                    totalText = totalText + String.format("<i class='tranBtn' onclick='saveTicket(\"%s\",\"%s\")'>%s</i>", currentTicket.getTB(), tbNo, Lang.as("复制"));
                }
                totalText = totalText + String.format("<i class='tranBtn border' onclick='window.location.href=\"TFrmTranDE.confirm\"'>%s</i>", Lang.as("返回"));
            }

            // A hidden input holds the order number so page script can read it under the id tbNo.
            UIInputText input = new UIInputText();
            input.setStyle("display: none;").setValue(tbNo).setId("tbNo");
            jspPage.getContent().addComponent(input);

            UIGroupBox box = new UIGroupBox(jspPage.getContent());
            box.setId("Board1");
            // An empty order hides the operations bar and shows the empty-cart block with a link
            // to the mall, instead of the total bar.
            if (dataOut.eof()) {
                // script代码
                jspPage.addScriptCode(html -> {
                    html.print("$('.tran-operation').hide();");
                    html.print("$('#Board1').css('margin-top','0px');");
                });
                UIGroupBox uiNoData = new UIGroupBox(box);
                uiNoData.setCssClass("noData-block");
                Block_Img_div div = new Block_Img_div(uiNoData);
                div.getImage().setSrc(imageConfig.shopping_Empty());
                div.addBlock(Lang.as("当前购物车为空"));
                div.addBlock(Lang.as("点击在线订货前往采购吧"));
                div.addBlock(Lang.as("在线订货"), "window.location.href=\"TFrmProSearch.mallIndex\"");
            } else {
                Block105 bk106 = new Block105(jspPage.getContent());
                bk106.getTitle().setText(totalText);
            }

            String oldMarque = "";
            UIGroupBox uiMarque = null;
            dataOut.first();
            while (dataOut.fetch()) {
                DataRow dataRow = dataOut.current();

                // 图片
                dataRow.setValue("ImgUrl_", bookImg);
                // Each line first gets the book image URL in ImgUrl_, and getImgUrl runs
                // afterwards with the line. When a model is set, the model replaces the part code
                // for the image lookup, the detail link and the promotion lookup.
                String partCode = dataRow.getString("PartCode_");
                String marque = dataRow.getString("Marque_");
                if (!Utils.isEmpty(marque)) {
                    partCode = marque;
                }
                TFrmProSearch.getImgUrl(myOss, supCorpNo, dataRow, partCode);

                // 同型号商品归入同一分组
                if (!"".equals(marque)) {
                    // Only a change of model opens a new box, and an empty model sends the line to
                    // the main box. With models A, A, "", A, the first two share one box, the
                    // third goes to the main box, and the fourth opens a new box, because the
                    // previous model was "".
                    if (!oldMarque.equals(marque)) {
                        uiMarque = new UIGroupBox(box);
                        uiMarque.setCssClass("marqueBox");
                    }
                } else {
                    uiMarque = null;
                }

                oldMarque = marque;
                // Grouped lines go into their model box; ungrouped lines go straight into Board1.
                Block402 block402 = new Block402(uiMarque != null ? uiMarque : box);
                String flag = "";
                // A promotion line carries its promotion number as the role and the JSON from
                // getSalesJson, and gets a promotion badge. A box-sales line instead carries its
                // Rate1_ in its JSON.
                if (!"".equals(dataRow.getString("SPNo_"))) {
                    String spNo = dataRow.getString("SPNo_");
                    block402.setRole(spNo);
                    block402.setDataName("sales");  //data-name属性
                    block402.setDataJson(getSalesJson(buff, spNo, supCode, partCode)); //data-json属性

                    UISpan spImg = null;
                    spImg = new UISpan();
                    spImg.setRole("sales");
                    spImg.setText(Lang.as("促销"));
                    flag = spImg.toString();
                } else if (dataRow.getBoolean("BoxSales_")) {
                    block402.setRole("boxSales");
                    block402.setDataName("boxsales");
                    block402.setDataJson(String.format("{\"rate1\":\"%s\"}", dataRow.getDouble("Rate1_")));
                }

                // Lines with a positive SpareNum_ get a gift badge after any promotion badge.
                if (dataRow.getDouble("SpareNum_") > 0) {
                    UISpan img = null;
                    img = new UISpan();
                    img.setRole("spare");
                    img.setText(Lang.as("赠"));
                    flag = flag + img.toString();
                }

                block402.setTitle(String.format("<span class='title'>%s %s,%s</span><span class='price'>%s%s&nbsp;\u3000%s<span id='goodUP'>%s</span></span>",
                        flag, dataRow.getString("Desc_"), dataRow.getString("Spec_"), Lang.as("售价："),
                        dataRow.getDouble("ListUP_", -2), Lang.as("进价："), dataRow.getDouble("OriUP_", -2)));

                if (dataRow.hasValue("ImgUrl_")) {
                    block402.getProduct().setSrc(dataRow.getString("ImgUrl_"));
                }
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmProSearch.productDetail");
                url.putParam("partCode", partCode);
                block402.getProduct().setOnclick("location.href=\"" + url.getUrl() + "\"");

                // 输入框
                block402.getInput().setName("num");
                // The input's id is the line number It_, and the count script is attached to
                // input, plus and minus.
                block402.getInput().setValue(dataRow.getString("Num_"));
                block402.getInput().setOninput("count(this)");
                block402.getInput().setId(dataRow.getString("It_"));
                block402.getAdd().setOnclick("count(this,1)");
                block402.getDiff().setOnclick("count(this,-1)");
                block402.getDescribe().setText("￥<span id='oriAmount'>" + dataRow.getDouble("OriAmount_", -2) + "</span>");
            }

            // 信息提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 维护购物车的家数
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // Keeps the cart count in step with the status, the same as on modify and confirm.
            if (status == 0) {
                shop.write(TBType.DE, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.DE, tbNo);
            }

            return jspPage;
        }
    }


    // 清空购物车
    public IPage clearTranDE() throws DataValidateException, SupNotFindException {
        // Empties the cart by deleting every line of the downloaded order and saving the order
        // through modify with only its header left. The result goes to the modify buffer and the
        // user is redirected to modify.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranDE.modify"})) {
            // 获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的在线采购单单号！")));
                return jspPage;
            }

            // 供应商
            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage(Lang.as("供应商代码不允许为空！"));
            }
            String supCorpNo = getSupCorpNo(supCode);

            // 读取单头资料
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = TradeServices.TAppTranDE.download.callRemote(config,
                    DataRow.of("TBNo_", tbNo,
                            "CusCorpNo_", getCorpNo(),
                            "SupCorpNo_", supCorpNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranDE.modify");
            }

            // 清空单身
            DataSet dataOut = svr.dataOut();
            // Deletes the lines in the downloaded copy only; nothing changes on the supplier's
            // side until the modify call below.
            while (dataOut.fetch()) {
                dataOut.delete();
            }
            dataOut.head().setValue("operator_", getUserCode());
            svr = TradeServices.TAppTranDE.modify.callRemote(config, dataOut);
            if (!svr.isFail(msg -> {
                buff.setValue("msg", msg);
            })) {
                buff.setValue("msg", Lang.as("购物车已清空"));
            }
            return new RedirectPage(this, "TFrmTranDE.modify");
        }
    }

    // 促销的子表数据
    private String getSalesJson(MemoryBuffer buff, String tbNo, String supCode, String partCode)
            throws DataValidateException, SupNotFindException {
        // Builds the data-json for a promotion card. The promotion detail may be kept in the
        // buffer under the promotion number as JSON; when that entry is empty it is fetched from
        // GetSupSPDetail instead, and a failure throws DataValidateException.
        DataSet ds;
        if ("".equals(buff.getString(tbNo))) {
            String supCorpNo = getSupCorpNo(supCode);
            // 读取单头资料
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = PdmServices.TAppTranSP.GetSupSPDetail.callRemote(config,
                    DataRow.of(
                            "CusCorpNo_", getCorpNo(), "TBNo_", tbNo));
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }
            ds = svr.dataOut();
        } else {
            ds = new DataSet();
            ds.setJson(buff.getString(tbNo));
        }

        // num defaults to 1. With SPType_ 2 and a matching part whose Num_ is 5, the JSON holds
        // num 5.0 and spType 2; with SPType_ 0 num stays 1 even when the part is listed.
        Map<String, Object> json = new HashMap<>();
        json.put("num", 1);
        json.put("spType", ds.head().getInt("SPType_"));
        if (ds.head().getInt("SPType_") > 0) {
            if (ds.locate("PartCode_", partCode)) {
                json.put("num", ds.getDouble("Num_"));
            }
        }

        return JsonTool.toJson(json);
    }

    // 初始化表头字段
    private void initHeadFields(UIFormHorizontal search) {
        // Declares the header fields of the modify search form. Only the document date, expected
        // delivery date, management number and remark are editable; the rest are read-only. Both
        // dates use the date dialog and a yyyy-MM-dd pattern, and only the document date is
        // required.
        StringField col0 = new StringField(search, Lang.as("供应商简称"), "CorpName_");
        col0.setReadonly(true);
        StringField col1 = new StringField(search, Lang.as("订单单号"), "TBNo_");
        col1.setReadonly(true);
        DateField col2 = new DateField(search, Lang.as("单据日期"), "TBDate_");
        col2.setDialog(DialogConfig.showDateDialog())
                .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
        DoubleField col3 = new DoubleField(search, Lang.as("订单总额"), "TOriAmount_");
        col3.setReadonly(true);
        DateField dateField = new DateField(search, Lang.as("期望交期"), "ReceiveDate_");
        dateField.setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
        StringField col4 = new StringField(search, Lang.as("管理编号"), "ManageNo_");
        StringField col5 = new StringField(search, Lang.as("备注"), "Remark_");
        UserField col6 = new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_");
        col6.setReadonly(true);
        UserField col7 = new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_");
        col7.setReadonly(true);
    }

    // 取得状态变更对应的服务
    private String getUpdateStatusService(int updateStatus) {
        // Maps a status button value to a supplier service name: 0 gives updateStatus0, 1 gives
        // updateStatus1, and anything else, such as the -1 the void button carries, gives
        // updateStatus3.
        if (updateStatus == 0) {
            return "TAppTranDE.updateStatus0";
        } else if (updateStatus == 1) {
            return "TAppTranDE.updateStatus1";
        } else {
            return "TAppTranDE.updateStatus3";
        }
    }

    // 初始化明细栏
    private void initBodyFields(DataGrid grid, int status) {
        // Defines the line grid for modify. Quantity and the line remark are editable only for
        // drafts, and only drafts get a delete link. Each row has a second grid line that holds
        // its remark. Phones group fields into stacked lines, while a PC loads its column layout
        // through GridColumnsManager and hides remark lines whose Remark_ is empty.
        StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
        it.setAlign("center");
        it.setShortName("");
        AbstractField col14 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
        StringField col1 = new StringField(grid, Lang.as("品名规格"), "Desc_", 12);
        col1.setShortName("");
        // Joins name and specification with a full-width comma, so "Bolt" and "M6" show as
        // "Bolt，M6".
        col1.createText((rs, html) -> {
            String desc = rs.getString("Desc_");
            String spec = rs.getString("Spec_");
            if (!"".equals(spec)) {
                desc = desc + "，" + spec;
            }
            html.println(desc);
        });
        DoubleField col2 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
        // Editing a quantity calls onGridEdit() in the page script.
        col2.getEditor().setOnUpdate("onGridEdit()");
        col2.setReadonly(status != 0);
        DoubleField col3 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);
        DoubleField col4 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
        DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
        DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
        BooleanField col7 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 2);
        OperaField opera = new OperaField(grid);
        opera.setName(Lang.as("查看"));
        opera.setWidth(3);
        opera.setField("opera");
        opera.setShortName("");
        // The view link opens modifyBody for this order and line number.
        opera.createUrl((rs, url) -> {
            url.setSite("TFrmTranDE.modifyBody");
            url.putParam("tbNo", rs.getString("TBNo_"));
            url.putParam("it", rs.getString("It_"));
        });

        // 单身删除按钮-草稿状态可用
        OperaField fdDelete = null;
        // fdDelete stays null for non-drafts, which is why the phone layout below has a separate
        // branch without it.
        if (status == 0) {
            fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue(Lang.as("删除"));
            fdDelete.setShortName("");
            fdDelete.createUrl((rs, url) -> {
                url.setSite(String.format("javascript:deleteAlter('TFrmTranDE.deleteBody',%s)", rs.getInt("It_")));
            });
        }

        // 单身备注控制
        OperaField opera2 = new OperaField(grid);
        opera2.setWidth(3);
        opera2.setField("opera2");
        opera2.setValue(Lang.as("备注"));
        opera2.setName(Lang.as("备注"));
        opera2.setShortName("");
        // Toggles the element with the id "tr" + record number + "_1"; for the third record that
        // is tr3_1, its remark line.
        opera2.createUrl((rs, url) -> {
            url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", rs.dataSet().recNo()));
        });
        AbstractGridLine line1 = grid.getLine(1);
        StringField col11 = new StringField(line1, "", "blank");
        StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
        col12.setReadonly(status != 0);
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

        //判断终端，已决定显示形式
        if (getClient().isPhone()) {
            if (status == 0) {
                // Only drafts put the delete link on the first phone line.
                grid.addLine().addItem(it, col1, opera, fdDelete);
            } else {
                grid.addLine().addItem(it, col1, opera);
            }
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
        } else {
            // The list passed to GridColumnsManager holds the part-code column, and the editable
            // flag is true only for drafts.
            List<AbstractField> items = new ArrayList<>();
            items.add(col14);
            GridColumnsManager gcm = new GridColumnsManager(this, grid);
            gcm.loadFromMongo("TFrmTranDE.modify", items, status == 0);

            // 单身备注显示控制
            grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
        }
    }

    // 自动保存文件
    public String saveData() throws IOException {
        // Script endpoint for the modify page's save button. It writes a ResultMessage to the
        // response and returns null. It downloads the order, copies the posted header values over
        // the downloaded header, then applies each posted line by It_.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        String confirm = getRequest().getParameter("confirm");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // 取出当期单据
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE.modify"})) {
            // The order number is read directly from the modify buffer, which is closed again
            // before any remote call.
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 远程栽入单据资料
        UICustomPage jspPage = new UICustomPage(this);
        String supCode = getSupCode(jspPage);
        if (Utils.isEmpty(supCode)) {
            rm.setMessage(Lang.as("供应商代码不允许为空！"));
            rm.setResult(false);
            getResponse().getWriter().print(rm);
            return null;
        }
        String supCorpNo = "";
        try {
            // A supplier-resolution failure is turned into the response message instead of leaving
            // the method.
            supCorpNo = getSupCorpNo(supCode);
        } catch (Exception e) {
            rm.setMessage(e.getMessage());
            getResponse().getWriter().print(rm);
            return null;
        }
        RemoteToken config = new RemoteToken(this, supCorpNo);
        ServiceSign svr = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            rm.setMessage(svr.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr.dataOut();

        // 将对话框收货资讯存储到单头
        dataOut.head().copyValues(dataSet.head());

        // 再处理单身的内容
        FieldDefs defs = new FieldDefs();
        // Only It_, Num_ and, on a PC, Remark_ are copied from the posted lines. Prices and every
        // other line field keep the downloaded values.
        defs.add("It_");
        defs.add("Num_");
        if (!getClient().isPhone()) {
            defs.add("Remark_");
        }

        dataSet.first();
        while (dataSet.fetch()) {
            // A posted It_ that the order does not contain aborts the whole save, so nothing is
            // sent to the supplier.
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            if (dataSet.getDouble("Num_") == 0) {
                dataOut.delete();
            } else {
                dataOut.copyRecord(dataSet.current(), defs);
            }
        }
        // UpdateCoupon is true only when the confirm parameter is exactly "true".
        dataOut.head().setValue("UpdateCoupon", "true".equals(confirm));
        dataOut.head().setValue("operator_", getUserCode());
        svr = TradeServices.TAppTranDE.modify.callRemote(config, dataOut);
        if (!svr.isFail(rm::setMessage)) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    public IPage deleteBody() throws IOException, DataValidateException, DataValidateException, SupNotFindException {
        // Ajax deletion of the line named by the it parameter, with the result written as a
        // ResultMessage.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE.modify"})) {

            // 获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            // stopRun throws DataValidateException when the order number is empty, instead of
            // writing a ResultMessage.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到在线采购单号！"), "".equals(tbNo));

            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                rm.setMessage(Lang.as("供应商代码不允许为空！"));
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            String supCorpNo = getSupCorpNo(supCode);

            // 呼叫服务，取得资料
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = TradeServices.TAppTranDE.deleteBody.callRemote(config,
                    DataRow.of("TBNo_", tbNo, "It_", it));
            if (!svr.isFail(rm::setMessage)) {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * 修改单身表
     */
    public IPage modifyBody() throws DataValidateException, SupNotFindException {
        // Edits a single order line. Order number and line number come from their own buffer; the
        // order is downloaded and the line located by It_, then shown in a vertical form. A submit
        // copies the form over that line, saves the whole order through modify, and reloads it so
        // the form shows the values stored by the supplier.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranDE", Lang.as("在线采购单"));
        header.addLeftMenu("TFrmTranDE.modify", Lang.as("修改在线采购单"));
        header.setPageTitle(Lang.as("修改在线采购单单身"));

        String formId = "TFrmTranDE";
        String tbNo;
        String it;
        // Order and line number are read from the key user, "TFrmTranDE", "modifyBody", a buffer
        // separate from the modify buffer, which is closed right after the read.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), formId, "modifyBody"})) {
            // 显示单号
            tbNo = jspPage.getValue(buff, "tbNo");
            it = jspPage.getValue(buff, "it");

        }

        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setId("search");
        search.setAction(formId + ".modifyBody");
        String supCode = getSupCode(jspPage);
        if (Utils.isEmpty(supCode)) {
            return jspPage.setMessage(Lang.as("供应商代码不允许为空！"));
        }
        String supCorpNo = getSupCorpNo(supCode);
        RemoteToken config = new RemoteToken(this, supCorpNo);
        ServiceSign svr = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        UIFooter footer = jspPage.getFooter();
        // Save and delete appear only for a draft order; delete passes the line number to
        // contentDeleteBody in the URL.
        if (dataOut.head().getInt("Status_") == 0) {
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", search.getId()));
            footer.addButton(Lang.as("删除"), formId + ".contentDeleteBody?it=" + it);
        }

        // A line number the order does not contain ends with a message naming it.
        if (dataOut.locate("It_", it)) {
            // 重设 Status_ 以 disabled 某些栏位
            dataOut.setValue("Status_", dataOut.head().getString("Status_"));
            // Because the line row now carries the header's Status_, page_main below receives the
            // order status from the line record.
            DataRow record = dataOut.current();
            search.setRecord(record);

            jspPage.addScriptFile("js/pur/de/TFrmTranDE_modifyBody.js");
            jspPage.addScriptCode(html -> {
                html.print("page_main(%s);", record.getInt("Status_"));
            });

            // 商品编码
            new StringField(search, Lang.as("商品编号"), "PartCode_").setReadonly(true);
            StringField col2 = new StringField(search, Lang.as("品名规格"), "Desc_", 12);
            col2.setShortName("");
            col2.createText((rs, html) -> {
                String desc = rs.getString("Desc_");
                String spec = rs.getString("Spec_");
                if (!"".equals(spec)) {
                    desc = desc + "，" + spec;
                }
                html.println(desc);
            });

            // 单位
            new StringField(search, Lang.as("单位"), "Unit_").setReadonly(true);

            // 数量
            new DoubleField(search, Lang.as("数量"), "Num_").setOninput("Num_oninput()").setOnclick("this.select()");
            new DoubleField(search, Lang.as("标准价"), "GoodUP_").setReadonly(true);
            new DoubleField(search, Lang.as("折数"), "Discount_").setReadonly(true);
            new DoubleField(search, Lang.as("单价"), "OriUP_").setReadonly(true);
            new DoubleField(search, Lang.as("金额"), "OriAmount_").setReadonly(true);
            new DoubleField(search, Lang.as("赠品数量"), "SpareNum_").setReadonly(true);
            new BooleanField(search, Lang.as("赠品"), "IsFree_").setReadonly(true);

            // 备注
            new StringField(search, Lang.as("备注"), "Remark_");
            // readAll returns non-null only when the form was submitted. The form row is then
            // copied over the located line before the whole order is saved.
            if (search.readAll() != null) {
                dataOut.copyRecord(search.current());
                dataOut.head().setValue("operator_", getUserCode());
                // 修改单据资料
                svr = TradeServices.TAppTranDE.modify.callRemote(config, dataOut);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                } else {
                    jspPage.setMessage(Lang.as("保存成功!"));
                    // Downloading again after a successful save makes the form show the values
                    // stored by the supplier rather than the submitted ones.
                    svr = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    DataSet dataOut3 = svr.dataOut();
                    if (dataOut3.locate("It_", it)) {
                        DataRow record1 = dataOut3.current();
                        search.setRecord(record1);
                    }
                }
            }

            // 表格底部设置
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("维护在线采购单单身"));
            return jspPage;

        } else {
            jspPage.setMessage(String.format(Lang.as("没能找到it=%s的单身数据"), it));
            return jspPage;
        }
    }

    // 删除单身保存当前位置
    public IPage contentDeleteBody() throws DataValidateException, SupNotFindException {
        // Form-based line deletion: it calls the same deleteBody service as the ajax version,
        // reports through the modify buffer and redirects to modify.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE.modify"})) {
            // 获取单号，供应商代码
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", Lang.as("供应商代码不允许为空！"));
                return new RedirectPage(this, "TFrmTranDE.modify");
            }
            String supCorpNo = getSupCorpNo(supCode);

            // 呼叫服务，取得资料
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = TradeServices.TAppTranDE.deleteBody.callRemote(config,
                    DataRow.of("TBNo_", tbNo, "It_", it));
            if (!svr.isFail(msg -> {
                buff.setValue("msg", msg);
            })) {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "TFrmTranDE.modify");
        }
    }

    // 新增下游单头
    public IPage appendHead() throws DataValidateException, SupNotFindException {
        // Creates a new order for the stored supplier and opens it.
        UICustomPage jspPage = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE"})) {

            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", Lang.as("供应商代码不允许为空！"));
                return new RedirectPage(this, "TFrmTranDE");
            }
            String supCorpNo = getSupCorpNo(supCode);

            // 由上游服务生成采购单号
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // The supplier's append service creates the order for this buyer and returns its
            // number in TBNo_.
            ServiceSign svr = TradeServices.TAppTranDE.append.callRemote(config,
                    DataRow.of("CusCorpNo_", getCorpNo(), "operator_", getUserCode()));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranDE");
            }
            // 转向 modify 界面
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // The new number goes to modify as the tbNo parameter.
            return new RedirectPage(this, String.format("TFrmTranDE.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * 商品资料开窗
     */
    public IPage selectProduct() throws DataValidateException, SupNotFindException, DataValidateException {
        // Product picker for adding lines to the current order. The search runs only after a
        // submit or a page change. Results come from the supplier's SelectProduct service, priced
        // for the order's customer code, and are shown with a checkbox per product for the
        // footer's add button.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("TFrmTranDE.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("选择商品料号"));

        // 底部
        UIFooter footer = jspPage.getFooter();
        // The footer's check-all box targets the chkPartCode checkboxes rendered in the grid.
        footer.setCheckAllTargetId("chkPartCode");
        new UIText(footer).setText("&nbsp;" + Lang.as("数量："));
        new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer);
        // The add button posts the checked codes with the quantity input through postPartCode,
        // tagged with the DE document type.
        footer.addButton(Lang.as("添加"), String.format("javascript:postPartCode(false, false, '%s')", TBType.DE.name()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE.selectProduct"})) {

            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("addShortcuts();");
                html.println("$('#num').click(function(){this.select();});");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranDE.selectProduct")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);

            // Phones hide brand and price range by default and use the phone template; a PC shows
            // them as selectable and uses the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectProduct_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectProduct_search_pc");
            }
            //查询条件
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品查询"), "SearchText_").autofocus(true), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("请点击选择商品品牌"))).display(display);
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_")
                    .placeholder(Lang.as("请点击选择大类"))
                    .dialog(DialogConfig.showProductClassDialog()).readonly(true));
            search.addBlock(formStyle.getString(Lang.as("售价范围"), "ListUP_")
                    .placeholder(Lang.as("起始售价 - 截止售价"))).display(display);
            search.loadConfig(this);
            // readAll reports whether the form was submitted; a page change arrives with pageno
            // instead, so both trigger a search.
            boolean button = search.readAll(getRequest(), "submit");

            boolean findData = button || getRequest().getParameter("pageno") != null;
            if (findData) {
                String supCode = getSupCode(jspPage);
                if (Utils.isEmpty(supCode)) {
                    return jspPage.setMessage(Lang.as("供应商代码不允许为空！"));
                }
                String supCorpNo = getSupCorpNo(supCode);

                RemoteToken config = new RemoteToken(this, supCorpNo);
                // headIn is the form's own row, so every value set on it here is sent with
                // search.dataRow() below.
                DataRow headIn = search.dataRow();
                headIn.setValue("SkipSecurity_", true);
                // getCusCode downloads the current order to get its customer code. It throws
                // DataValidateException when no order number is buffered.
                headIn.setValue("CusCode_", getCusCode(jspPage));

                // 仅在填写了起止售价时传递价格范围
                String[] list = search.dataRow().getString("ListUP_").trim().split("-");
                // A range like "10 - 20" splits on "-" into "10 " and " 20", giving PriceFm 10 and
                // PriceTo 20; a single value such as "10" gives no range.
                if (list != null && list.length > 1) {
                    headIn.setValue("PriceFm", list[0].trim());
                    headIn.setValue("PriceTo", list[1].trim());
                }

                // A class path "A->B->C" fills Class1_ to Class3_. An empty path splits into one
                // empty string, so Class1_ is set to "".
                String[] partClass = search.dataRow().getString("PartClass_").split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }
                // 呼叫服务，取得资料
                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callRemote(config, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                // 搜索的资料
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.setDataSet(dataOut);
                AbstractField select = (new CustomField(grid, Lang.as("选择"), 2)).setAlign("center").setShortName("");
                select.createText((rs, html) -> {
                    // Each checkbox's value is the product Code_.
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", rs.getString("Code_"));
                });
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 6);
                StringField col2 = new StringField(grid, Lang.as("品名规格"), "Desc_", 12);
                col2.setShortName("");
                col2.createText((rs, html) -> {
                    String desc = rs.getString("Desc_");
                    String spec = rs.getString("Spec_");
                    if (!"".equals(spec)) {
                        desc = desc + "，" + spec;
                    }
                    html.println(desc);
                });
                DoubleField col3 = new DoubleField(grid, Lang.as("总库存"), "Stock_", 3);
                DoubleField col4 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);
                StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col2);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5).setTable(true);
                }
            }

            // 表格底部设置
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TWebGatherProducts");
        }
        return jspPage;
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // Implements ShoppingForm: adds the selected shop records to the current order and saves
        // it with one modify call at the end. Messages and the result go to the ShoppingHandle,
        // and any exception is caught and reported there. A failing item stops the whole batch
        // before the save, so earlier items in the same batch are not saved either.
        if (items.size() == 0) {
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE.modify"})) {

            // When the buffer has no order number, the one held in the handle is used and stored
            // in the buffer for later pages.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                tbNo = sh.getSr().getTbNo();
                if ("".equals(tbNo)) {
                    sh.addMessage(Lang.as("缓存失效，找不到在线采购单号，请回到首页后重新添加！"));
                    return;
                }
                buff.setValue("tbNo", tbNo);
            }

            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                sh.addMessage(Lang.as("缓存失效，供应商代码不允许为空，请回到首页后重新添加！"));
                return;
            }
            String supCorpNo = getSupCorpNo(supCode);

            // 取得原来的单头资料
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
            if (svr.isFail(sh::addMessage)) {
                return;
            }
            DataSet dataDE = svr.dataOut();
            String cusCode = dataDE.head().getString("CusCode_");

            // 放入明细
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();

                DataRow headIn2 = new DataRow();
                headIn2.setValue("SkipSecurity_", true);
                headIn2.setValue("Code_", partCode);
                headIn2.setValue("CusCode_", cusCode);
                // Each item is looked up by code with the order's customer code, for current
                // prices, stock, box-sales flag and Rate1_.
                svr = TradeServices.TAppTranOD.SelectProduct.callRemote(config, headIn2);
                if (svr.isFail(sh::addMessage)) {
                    return;
                }
                DataSet dataSet = svr.dataOut();

                // 特定上游不允许添加库存为0的商品
                if ("141004".equals(supCorpNo) && dataSet.getDouble("Stock_") <= 0) {
                    // Applies only to the one specific supplier corporation: Stock_ is read from
                    // the lookup result's current record, and zero or negative stock rejects the
                    // item and the rest of the batch.
                    sh.addMessage(String.format(Lang.as("商品%s %s的库存为0，不允许添加到购物车"), dataSet.getString("Desc_"), dataSet.getString("Spec_")));
                    return;
                }

                boolean spareStatus = item.isSpare();
                double num = item.getNum();
                // A zero quantity rejects the batch before the line is changed or appended.
                if (num == 0) {
                    sh.addMessage(Lang.as("数量不允许为0"));
                    return;
                }

                double rate1 = dataSet.getDouble("Rate1_");
                // 如果已经有料号、赠品标识相同、促销单号为空的记录，则增加采购数量
                if (dataDE.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "")) {
                    // Existing lines are matched on part code, gift flag and an empty promotion
                    // number, so promotion lines are never merged here. With modifyNum=true the
                    // quantity and remark are overwritten instead of added to.
                    if ((Boolean.parseBoolean(getRequest().getParameter("modifyNum")))) {
                        // 如果存在app参数，则进行数量覆盖，适用于app快速输入
                        dataDE.setValue("Num_", num);
                        dataDE.setValue("Remark_", item.getRemark());
                    } else if (dataSet.getBoolean("BoxSales_")) {
                        // 箱购按整箱累计购买
                        int num1 = Utils.ceil(dataDE.getDouble("Num_") / rate1);
                        // Box sales round the existing quantity up to whole boxes before adding.
                        // Existing 10 with Rate1_ 6 gives ceil(10/6) = 2 boxes, and adding 2 boxes
                        // yields (2+2)*6 = 24.
                        dataDE.setValue("Num_", (num1 + num) * rate1);
                        dataDE.setValue("BoxSales_", true);
                    } else {
                        dataDE.setValue("Num_", dataDE.getDouble("Num_") + num);
                    }

                    // A gift line's SpareNum_ follows the new quantity; a paid line gets 0.
                    dataDE.setValue("SpareNum_", spareStatus ? dataDE.getDouble("Num_") : 0);
                } else {
                    // 否则增加明细
                    dataDE.append();
                    // It_ takes the new record's position from recNo().
                    dataDE.setValue("It_", dataDE.recNo());
                    dataDE.setValue("GoodUP_", dataSet.getDouble("GoodUP_"));
                    dataDE.setValue("OriUP_", dataSet.getDouble("OriUP_"));

                    // 添加时检查：单价是否为0，如果为0的话则提示不能为0，不允许加入购物车
                    if (dataDE.getDouble("OriUP_") == 0) {
                        // A zero unit price rejects the item and, with it, the whole batch, even
                        // though the row has already been appended.
                        sh.addMessage(String.format(Lang.as("商品【%s,%s】的价格为0不允许加入购物车！"), dataSet.getString("Desc_"), dataSet.getString("Spec_")));
                        return;
                    }
                    // 判断： 标准价及单价任一为0则折数设置为1,否则正常折数
                    if (dataDE.getDouble("OriUP_") == 0 || dataDE.getDouble("GoodUP_") == 0) {
                        dataDE.setValue("Discount_", 1);
                    } else {
                        // Here OriUP_ is already known to be non-zero, so only GoodUP_ 0 forces a
                        // discount of 1. Otherwise OriUP_ 8 over GoodUP_ 10 gives 0.8.
                        dataDE.setValue("Discount_", dataDE.getDouble("OriUP_") / dataDE.getDouble("GoodUP_"));
                    }

                    // Box sales count the requested boxes, so 3 with Rate1_ 12 stores 36.
                    if (dataSet.getBoolean("BoxSales_")) {
                        // 箱购按整箱计算数量
                        dataDE.setValue("Num_", num * rate1);
                        dataDE.setValue("BoxSales_", true);
                    } else {
                        dataDE.setValue("Num_", num);
                        dataDE.setValue("BoxSales_", false);
                    }
                    dataDE.setValue("IsFree_", spareStatus);
                    dataDE.setValue("SpareNum_", spareStatus ? dataDE.getDouble("Num_") : 0);
                    dataDE.setValue("PartCode_", partCode);
                    dataDE.setValue("SPNo_", "");
                }
                // The item's remark replaces the line's remark on both paths.
                dataDE.setValue("Remark_", item.getRemark());
                dataDE.post();
            }
            dataDE.head().setValue("operator_", getUserCode());
            // 呼叫服务，保存资料
            svr = TradeServices.TAppTranDE.modify.callRemote(config, dataDE);
            if (svr.isFail(sh::addMessage)) {
                return;
            }

            // 显示信息
            sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            // The handle receives the order's line count, which is also written to the cart.
            sh.setNum(dataDE.size());

            // 维护购物车家数
            Application.getBean(this, ShoppingImpl.class).write(TBType.DE, tbNo, dataDE.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }


    /**
     * 该功能存放了处理促销明细的商品
     */
    public void spAppendBody() throws IOException, DataValidateException, SupNotFindException {
        // Adds promotion items to the current order and answers with JSON holding msg, the cart
        // count and a rebuilt menu bar. Early failures answer with msg only. With a partCode
        // parameter only that promotion item is added; otherwise every item of the promotion is
        // added through addPart, and the order is saved once.
        JspPageDialog jspPage = new JspPageDialog(this);

        Map<String, Object> map = new HashMap<>();
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE.modify"})) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                map.put("msg", Lang.as("缓存出错，找不到在线采购单号！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
        }

        String supCode = getSupCode(jspPage);
        if (Utils.isEmpty(supCode)) {
            map.put("msg", Lang.as("供应商代码不允许为空！"));
            getResponse().getWriter().print(JsonTool.toJson(map));
            return;
        }

        String supCorpNo = getSupCorpNo(supCode);
        // 转出促销商品
        // 读取 DE 单身资料
        RemoteToken config = new RemoteToken(this, supCorpNo);
        ServiceSign svr = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            map.put("msg", svr.message());
            getResponse().getWriter().print(JsonTool.toJson(map));
            return;
        }
        DataSet dataDE = svr.dataOut();

        // 读取 SP 内容
        String spNo = getRequest().getParameter("tbNo");
        // Here the tbNo request parameter is the promotion number, not the order number, which
        // comes from the buffer.
        svr = PdmServices.TAppTranSP.GetSupSPDetail.callRemote(config,
                DataRow.of(
                        "CusCorpNo_", getCorpNo(), "TBNo_", spNo));
        if (svr.isFail()) {
            map.put("msg", svr.message());
            getResponse().getWriter().print(JsonTool.toJson(map));
            return;
        }
        DataSet dataSP = svr.dataOut();
        // 1、如果提供partCode时，则只添加一条记录
        String partCode = getRequest().getParameter("partCode");
        // A part code absent from the promotion adds nothing, but the order is still saved.
        if (partCode != null && !"".equals(partCode)) {
            if (dataSP.locate("PartCode_", partCode)) {
                this.addPart(dataDE, dataSP.current());
            }
        } else {
            // 2、如果不提供partCode，则添加所有记录
            for (DataRow recordSP : dataSP) {
                this.addPart(dataDE, recordSP);
            }
        }
        dataDE.head().setValue("operator_", getUserCode());
        // 呼叫服务，保存资料
        svr = TradeServices.TAppTranDE.modify.callRemote(config, dataDE);
        if (!svr.isFail(msg -> {
            map.put("msg", msg);
        })) {
            map.put("msg", Lang.as("添加成功!"));
        }

        // 维护购物车家数
        Application.getBean(this, ShoppingImpl.class).write(TBType.DE, tbNo, dataDE.size());

        // 返回购物车的家数
        map.put("num", dataDE.size());
        // The menu bar is rebuilt so the page can refresh its cart badge from the response.
        map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
        getResponse().getWriter().print(JsonTool.toJson(map));

    }

    /*
     * 自定义表格字段之后，返回到自当前的界面
     * */
    public IPage setCustomGrid() {
        // Opens the shared grid-customisation page under this form's menu path and returns to
        // modify afterwards, as setOwnerPage names it.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmTranDE", Lang.as("在线采购单"));
        page.addMenuPath("TFrmTranDE.modify", Lang.as("修改在线采购单"));
        page.setOwnerPage("TFrmTranDE.modify");
        page.setAction("TFrmTranDE.setCustomGrid");
        page.call();
        return page;
    }

    // 促销的主表数据存入单身
    private void addPart(DataSet dataDE, DataRow recordSP) {
        // Merges one promotion item into the order. A line matching part code, promotion number
        // and gift flag gets the item's quantity added, for example 4 + 2 = 6, and when the item
        // has SpareNum_ above 0 the line's SpareNum_ becomes 6 too. Otherwise a new line is
        // appended with prices, line number, discount, quantity, gift flag, part code, promotion
        // number and remark.
        String partCode = recordSP.getString("PartCode_");
        String tbNo = recordSP.getString("TBNo_");
        // 1.查看是否在采购单存在此单号下的此商品，如果存在则在原有数量上改写
        if (dataDE.locate("PartCode_;SPNo_;IsFree_", partCode, tbNo, recordSP.getBoolean("IsSpare_"))) {
            dataDE.setValue("Num_", dataDE.getDouble("Num_") + recordSP.getDouble("Num_"));
            if (recordSP.getDouble("SpareNum_") > 0) {
                dataDE.setValue("SpareNum_", dataDE.getDouble("Num_"));
            }
        } else {
            // 2.不存在此单号下此商品，增加采购单
            dataDE.append();
            dataDE.setValue("GoodUP_", recordSP.getDouble("GoodUP_"));
            dataDE.setValue("OriUP_", recordSP.getDouble("OriUP_"));
            dataDE.setValue("It_", dataDE.recNo());
            // 判断： 标准价及单价任一为0则折数设置为1,否则正常折数
            if (dataDE.getDouble("OriUP_") == 0 || dataDE.getDouble("GoodUP_") == 0) {
                dataDE.setValue("Discount_", 1);
            } else {
                dataDE.setValue("Discount_", dataDE.getDouble("OriUP_") / dataDE.getDouble("GoodUP_"));
            }
            dataDE.setValue("Num_", recordSP.getDouble("Num_"));
            dataDE.setValue("IsFree_", recordSP.getBoolean("IsSpare_"));
            dataDE.setValue("SpareNum_", recordSP.getBoolean("IsSpare_") ? dataDE.getDouble("Num_") : 0);
            dataDE.setValue("PartCode_", recordSP.getString("PartCode_"));
            dataDE.setValue("SPNo_", recordSP.getString("TBNo_"));
            dataDE.setValue("Remark_", recordSP.getString("Remark_"));
        }
    }

    // 查找供应商列
    private Map<String, String> getSupMap() throws DataValidateException {
        // Called locally for the user's own supplier list; a service failure and an empty list
        // both throw DataValidateException with a message.
        ServiceSign svr = ScmServices.TAppSupInfo.getSupList.callLocal(this);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        DataSet dataSet = svr.dataOut();
        if (dataSet.eof()) {
            throw new DataValidateException(Lang.as("您尚未关注或与任何上游进行对接，无法直接使用在线采购单功能，若需要开通此功能，请联系客服协助您对接上游！"));
        }

        // The LinkedHashMap keeps the service's row order, which decides the default supplier on
        // the list pages.
        Map<String, String> items = new LinkedHashMap<String, String>();
        while (dataSet.fetch()) {
            String supCode = dataSet.getString("Code_");
            String supName = dataSet.getString("ShortName_");
            items.put(supCode, supName);
        }
        return items;
    }

    // 取出选中的供应商
    private String getSupCode(AbstractPage jspPage) {
        // The selected supplier lives under its own buffer key, so every action of this form reads
        // the same choice.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE.SupCode"})) {
            return jspPage.getValue(buff, "supCode");
        }
    }

    // 保存选中供应商
    private void setSupCode(String supCode) throws DataValidateException {
        // A null or empty code is rejected before the buffer is opened.
        if (supCode == null || "".equals(supCode)) {
            throw new DataValidateException(Lang.as("上游供应商代码不允许为空！"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE.SupCode"})) {
            // Expiry is set to 60*60*8 = 28800 before the code is written.
            buff.setExpires(60 * 60 * 8);
            buff.setValue("supCode", supCode);
        }
    }

    // 取得供应商代码
    private String getSupCorpNo(String supCode) throws DataValidateException, SupNotFindException {
        // Resolves the code against the user's corporation through MySupCorpInfo; its exceptions
        // propagate to the callers.
        return MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
    }

    // 取得客户代码
    private String getCusCode(AbstractPage jspPage) throws DataValidateException, SupNotFindException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranDE.modify"})) {

            // 取出单号
            String val = buff.getString("tbNo");
            // "{}" is stripped before the empty check, so a buffered "{}" is treated as no order
            // number.
            String tbNo = val.replace("{}", "");
            if ("".equals(tbNo)) {
                throw new DataValidateException(Lang.as("缓存出错，找不到要修改的在线采购单单号！"));
            }

            // 供应商
            String supCode = getSupCode(jspPage);
            // The order is downloaded from the stored supplier only to read its CusCode_.
            String supCorpNo = getSupCorpNo(supCode);

            // 远程栽入单据资料
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }
            DataSet dataDE = svr.dataOut();
            return dataDE.head().getString("CusCode_");
        }
    }

    // 取得供应商代码：根据供应商对接代码
    private String getSupCodeByVineCorp(String vineCorp) throws DataValidateException {
        // Maps a supplier's corporation number, from modify's corpNo parameter, to the local
        // supplier code, and throws DataValidateException when the service fails.
        ServiceSign svr = TradeServices.TAppTranDE.getSupCode.callLocal(this, DataRow.of("VineCorp_", vineCorp));
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        return svr.dataOut().head().getString("SupCode_");
    }

    // 检查上游是否有货
    private String checkStock(String supCorpNo, String tbNo) {
        // 远程栽入单据资料
        RemoteToken config = new RemoteToken(this, supCorpNo);
        // Returns the supplier's failure message, or null when the check passes.
        ServiceSign svr2 = TradeServices.TAppTranDE.checkStock.callRemote(config, DataRow.of("TBNo_", tbNo));
        if (svr2.isFail()) {
            return svr2.message();
        }
        return null;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Named function codes are dispatched through the base class's callDefault.
        return super.callDefault(funcCode);
    }
}
