/*
 * Web form controller for online order documents (TB type OE). It lists and searches orders on PC
 * and phone, and links orders from unknown buyers to a customer or member record. It also edits
 * heads and lines, changes status, and adds products picked on the shopping selection page.
 * Confirmed orders can be pushed into a sales order, a retail document or an outbound request.
 * Methods pass state through per-user MemoryBuffer entries named after pages, such as
 * "TFrmTranOE.modify" or "TFrmTranOE.searchCusInfo", holding tbNo, cusCode, cardNo and "msg". An
 * action writes "msg" into the buffer of the page it redirects to, and that page shows the text
 * once and clears it. The linking flow runs selectCusType, searchCusInfo or searchVipInfo,
 * setCusInfo or setVipInfo, then saveLinkCus or saveLinkVip; new orders go appendStep1,
 * SelectCusInfo, appendHead, then modify.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.phone.Block101;
import cn.cerc.ui.phone.Block102;
import cn.cerc.ui.phone.Block104;
import cn.cerc.ui.phone.Block108;
import cn.cerc.ui.phone.Block109;
import cn.cerc.ui.phone.Block110;
import cn.cerc.ui.phone.Block111;
import cn.cerc.ui.phone.Block112;
import cn.cerc.ui.phone.Block118;
import cn.cerc.ui.phone.Block301;
import cn.cerc.ui.phone.Block302;
import cn.cerc.ui.phone.Block304;
import cn.cerc.ui.phone.Block402;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.sytenix.ord.services.TAppTranOE;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.AdminTools;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.OEDefaultBusiness;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.LinkBothField;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pur.services.CredentialTicket;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a prototype-scoped Spring component, so each resolution gets a fresh form instance
 * with its own injected collaborators. Implementing ShoppingForm lets the product selection flow
 * call selectProduct and appendBody on it. Access requires the "sell.order.wholesale" permission.
 */
@Webform(module = "TOrd", name = "在线订货单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TFrmTranOE extends CustomForm implements ShoppingForm {
    /**
     * Used only by appendBody, which logs the checked business exceptions it catches before
     * reporting them to the shopping handle.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmTranOE.class);
    /**
     * Read only in initBodyFields of modify: when its industry maps to Original.CSM, the line grid
     * gets extra editable entrust columns.
     */
    @Autowired
    private ServerConfig serverConfig;
    /**
     * Used by pushToOD to pick the default currency when the currency-rate menu is not enabled for
     * the corp.
     */
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Corp information cache. searchCusInfo_phone reads the authentication flag of a linked corp,
     * and modify and modify_phone read Original_ of the current corp to choose the push button. A
     * missing corp makes the lookup throw.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Supplies the display name of the current user for the read-only salesman field when
     * ShowAllCus is off.
     */
    @Autowired
    private UserList userList;
    /**
     * Source of the icon URLs used for progress labels, attestation levels, interconnection badges
     * and default product pictures.
     */
    @Autowired
    private ImageConfig imageConfig;
    /**
     * Called directly by appendHead to create the order head, instead of going through a
     * TradeServices local call like the other service calls here.
     */
    @Autowired
    private TAppTranOE appTranOE;

    /**
     * Extension point run by appendBody after all picked items are merged into the downloaded
     * order and before the modify service saves it. Each plugin gets the whole dataset and may
     * change it. A DataException from any plugin stops the save, and its message goes to the
     * shopping handle.
     */
    public interface Plugin_TFrmTranOE_appendBody extends Plugin {
        public void appendBody_beforeCall(IHandle handle, DataSet dataIn) throws DataException;
    }

    /**
     * Builds the PC list page: a search form bound to the "TFrmTranOE" buffer, the search service
     * result in a grid, export links, an amount total and any pending handoff message.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("在线订货单"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加单据"), "TFrmTranOE.appendStep1");

        // This buffer keeps the search values between visits and receives "msg" from actions that
        // redirect back here. Try-with-resources closes it when the page is built, including on
        // the early return after a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranOE");
            // Phone clients post the search to execute_phone, which ignores these fields and
            // applies its own fixed filter.
            if (this.getClient().isPhone()) {
                search.action("TFrmTranOE.execute_phone");
            }
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            // Defaults are placed in the row before loadConfig and readAll run, so those later
            // calls start from these values; MaxRecord_ caps the result at 500 rows unless
            // changed.
            search.dataRow().setValue("MaxRecord_", 500);

            search.addBlock(formStyle.getString(Lang.as("订货单号"), "TBNo_"));
            search.dataRow().setValue("TBNo_", "DE*");

            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // The date range starts on the first day of the current month and ends today; for
            // example, opened on the 17th it covers the 1st through the 17th.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate()).
                    setValue("TBDate_To", new FastDate());

            // Customer type codes: -1 means no filter, and 0, 1 and 2 match the RadioField indexes
            // used by the grid column below.
            search.addBlock(formStyle.getString(Lang.as("客户类型"), "CusType_").toMap("-1", Lang.as("所有用户")).
                    toMap("0", Lang.as("企业用户")).toMap("1", Lang.as("会员用户")).toMap("2", Lang.as("未知用户")));
            search.dataRow().setValue("CusType_", "-1");

            // Progress codes run from -1 (no filter) to 4 and are sent to the search service as
            // the Process_ value.
            search.addBlock(formStyle.getString(Lang.as("出货进度"), "Process_").toMap("-1", Lang.as("所有进度")).
                    toMap("0", Lang.as("等待接收")).toMap("1", Lang.as("已接收，等待出货")).toMap("2", Lang.as("部分出货")).
                    toMap("3", Lang.as("全部出货")).toMap("4", Lang.as("交易完成")));
            search.dataRow().setValue("Process_", "-1");

            search.addBlock(StatusField.get("Status_"));
            search.dataRow().setValue("Status_", "1");

            search.addBlock(formStyle.getCodeName(Lang.as("订货客户"), "CusCode_", new String[]{DialogConfig.showCusDialog()}).placeholder(Lang.as("请点击获取客户")));
            // When ShowAllCus is on, the user may pick any salesman through a dialog. Otherwise
            // SalesCode_ is a hidden field pinned to the current user, and the name is written
            // both to the row and to the buffer so later visits that load from the buffer still
            // show it.
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(formStyle.getCodeName(Lang.as("责任业务"), "SalesCode_", new String[]{DialogConfig.showsalesmanDialog()}).placeholder(Lang.as("请点击获取责任业务")));
            } else {
                search.addBlock(formStyle.getHiddenField("SalesCode_", "SalesCode_"));
                search.addBlock(formStyle.getString(Lang.as("责任业务"), "SalesCode__name").readonly(true));
                //设置隐藏用户代码
                search.buffer().setValue("SalesCode_", this.getUserCode());
                //设置默认值
                search.dataRow().setValue("SalesCode__name", userList.getName(this.getUserCode()));
                //buff 中的数据会在一个从内存中完全读取带出
                search.buffer().setValue("SalesCode__name", userList.getName(this.getUserCode()));
            }
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The search service gets the filled search row. A failure shows its message and
            // returns the page without a grid, toolbar or totals.
            ServiceSign svr = TradeServices.TAppTranOE.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // The order number cell links to modify with tbNo as a URL parameter; modify then
            // keeps it in the "TFrmTranOE.modify" buffer for the follow-up actions.
            TBNoField col1 = new TBNoField(grid, Lang.as("订货单号"), "TBNo_", "Status_");
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("TFrmTranOE.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            DateField col2 = new DateField(grid, Lang.as("订单日期"), "TBDate_");

            // RadioField shows the label at the index equal to CusType_, so 0, 1 and 2 map to the
            // three labels added below in order.
            RadioField col3 = new RadioField(grid, Lang.as("客户类型"), "CusType_", 4);
            col3.add(Lang.as("企业用户"), Lang.as("会员用户"), Lang.as("未知用户"));

            StringField col4 = new StringField(grid, Lang.as("下游简称"), "CusCode_", 8);
            // Renders the buyer cell by CusType_. Type 0 links to CusInfo with the customer code
            // and this form as return target, and type 1 links to VipInfo with the card number.
            // Any other value shows a red "unbound" link to selectCusType for that order. Names go
            // through escapeHtml because they are inserted into hand-built anchor HTML.
            col4.createText((record, html) -> {
                String cusName = record.getString("CusName_");
                String cardNo = record.getString("CardNo_");
                String cardName = record.getString("CardName_");
                int cusType = record.getInt("CusType_");
                UrlRecord url = new UrlRecord();
                switch (cusType) {
                    case 0: // 企业用户
                        url.setSite("CusInfo");
                        url.putParam("code", record.getString("CusCode_"));
                        url.putParam("url", this.getClass().getSimpleName());
                        url.putParam("name", getName());
                        String str = String.format("<a href='%s' target=\"_blank\">%s</a>", url.getUrl(), escapeHtml(cusName));
                        html.print(str);
                        break;
                    case 1: // 会员用户
                        url.setSite("VipInfo");
                        url.putParam("code", cardNo);
                        str = String.format("<a href='%s' target=\"_blank\">%s</a>", url.getUrl(), escapeHtml(cardName));
                        html.print(str);
                        break;
                    default: // 未知用户
                        url.setSite("TFrmTranOE.selectCusType");
                        url.putParam("tbNo", record.getString("TBNo_"));
                        str = String.format("<a href='%s'><font color='red'>%s</font>%s</a>", url.getUrl(), Lang.as("未绑定"), Lang.as("（点击设置）"));
                        html.print(str);
                        break;
                }
            });

            DoubleField col5 = new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 3);

            // Labels are matched to Process_ by position, so the four add calls below cover codes
            // 0 to 3.
            RadioField col6 = new RadioField(grid, Lang.as("出货进度"), "Process_", 6);
            col6.add(String.format("<img src=\"%s\"/> %s", imageConfig.WAIT_ACCEPT(), Lang.as("等待接收")));
            col6.add(String.format("<img src=\"%s\"/> %s", imageConfig.SURE_RECEIVE(), Lang.as("已接收，等待出货")));
            col6.add(String.format("<img src=\"%s\"/> %s", imageConfig.ALL_OUT(), Lang.as("部分出货")));
            col6.add(String.format("<img src=\"%s\"/> %s", imageConfig.ALL_OUT(), Lang.as("全部出货")));

            DoubleField col7 = new DoubleField(grid, Lang.as("印数"), "PrintTimes_", 2);

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, Lang.as("备注"), "Remark_");

            // On phones the columns are regrouped into stacked lines so each record reads as a
            // card instead of a wide table row.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col7).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            } else {
                // On PC the remark row is hidden for records whose Remark_ is empty. The remark
                // cell spans all master columns except the blank first one; with 8 master fields
                // it spans 7.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_"))
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("在线订货单用于管理下游的在线订货，确认无误后需要转成销售订单，销售单进行出货"));
            section1.addLine(Lang.as("为便于管理订货，需要下游客户与上游客户建立对接关系"));

            // Both export links carry the search service id and its export key, so the export
            // reruns the same query that filled this grid.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("导出所有的在线订货明细"))
                    .setSite("TFrmTranOE.exportDetail");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());

            UrlRecord url2 = section2.addUrl();
            url2.setName(Lang.as("导出所有的在线订货清单"))
                    .setSite("TFrmTranOE.exportList");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // Totals TOriAmount_ over the rows returned by the search, not over the whole table;
            // with rows of 100 and 250.5 the toolbar shows 350.5.
            var sum = new SumRecord(dataOut);
            sum.addField("TOriAmount_");
            sum.run();
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));
            new StrongItem(section3).setName(Lang.as("总金额")).setValue(sum.getDouble("TOriAmount_"));

            // Other actions leave a message in this buffer before redirecting here. It is shown
            // once and then blanked so a reload does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the order list under this form's id; the export itself is produced
     * by ExportExcelQueue.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmTranOE", "TFrmTranOE.exportList");
    }

    /**
     * Same queued export, but the rows come from the download service, so the file holds order
     * lines instead of heads.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .setDownloadService(TradeServices.TAppTranOE.download)
                .export("TFrmTranOE", "TFrmTranOE.exportDetail");
    }

    /**
     * Phone list of confirmed orders waiting to be received. Rows are split by customer type into
     * three groups, and each row links to modify.
     */
    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("在线订货单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE")) {
            // Fixed filter Status_ = 1 and Process_ = 0; the phone view has no search form of its
            // own.
            ServiceSign svr = TradeServices.TAppTranOE.search.callLocal(this, DataRow.of("Status_", 1, "Process_", 0));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Sorting by date first makes each of the three groups below list its orders in date
            // order.
            dataOut.setSort("TBDate_");

            // 将订单分如下三个分别显示：绑定企业用户，绑定会员用户，未知类型
            dataOut.first();
            DataSet dataCus_link = new DataSet();
            DataSet dataVip_link = new DataSet();
            DataSet dataSet_unlink = new DataSet();
            // Each row is copied into the dataset for its CusType_: 0 to linked customers, 1 to
            // linked members, and any other value to the unlinked set.
            while (dataOut.fetch()) {
                int cusType = dataOut.getInt("CusType_");
                if (cusType == 0) {
                    dataCus_link.append();
                    dataCus_link.copyRecord(dataOut.current());
                } else if (cusType == 1) {
                    dataVip_link.append();
                    dataVip_link.copyRecord(dataOut.current());
                } else {
                    dataSet_unlink.append();
                    dataSet_unlink.copyRecord(dataOut.current());
                }
            }

            Block102 title1 = new Block102(jspPage.getContent());
            title1.getTitle().setText(Lang.as("已授权客户"));
            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            // Right after filling, eof is true only when no row was appended, so the placeholder
            // text appears only for an empty group.
            if (dataCus_link.eof()) {
                Block901 block = new Block901(box1);
                block.addLine(Lang.as("当前暂时没有建立授权关系的企业用户下单"));
            }
            dataCus_link.first();
            while (dataCus_link.fetch()) {
                Block101 line = new Block101(box1);
                // The title joins date, customer name and amount; for example
                // "2-digit-date：Name，120.0元" built from TBDate_, CusName_ and TOriAmount_.
                line.getTitle().setText(String.format(Lang.as("%s：%s，%s元"), dataCus_link.getFastDate("TBDate_").getDate(), dataCus_link.getString("CusName_"), dataCus_link.getDouble("TOriAmount_")));
                UrlRecord url = line.getUrl();
                url.setName(Lang.as("内容"));
                url.setSite("TFrmTranOE.modify");
                url.putParam("tbNo", dataCus_link.getString("TBNo_"));
            }

            Block102 title2 = new Block102(jspPage.getContent());
            title2.getTitle().setText(Lang.as("已授权会员"));
            UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
            if (dataVip_link.eof()) {
                Block901 block = new Block901(box2);
                block.addLine(Lang.as("当前暂时没有建立授权关系的会员用户下单"));
            }
            dataVip_link.first();
            while (dataVip_link.fetch()) {
                Block101 line = new Block101(box2);
                line.getTitle().setText(String.format(Lang.as("%s：%s，%s元"), dataVip_link.getFastDate("TBDate_").getDate(), dataVip_link.getString("CardName_"), dataVip_link.getDouble("TOriAmount_")));
                UrlRecord url = line.getUrl();
                url.setName(Lang.as("内容"));
                url.setSite("TFrmTranOE.modify");
                url.putParam("tbNo", dataVip_link.getString("TBNo_"));
            }

            // The unlinked group is shown only to the user configured as the OE default business
            // person; other users do not see orders from unknown buyers here.
            boolean defaultBusiness = getUserCode().equals(Application.getBean(OEDefaultBusiness.class).getValue(this));
            if (defaultBusiness) {
                Block102 title3 = new Block102(jspPage.getContent());
                title3.getTitle().setText(Lang.as("未授权类型"));
                UIGroupBox box3 = new UIGroupBox(jspPage.getContent());
                if (dataSet_unlink.eof()) {
                    Block901 block = new Block901(box3);
                    block.addLine(Lang.as("当前暂时没有未知类型的客户下单"));
                }

                dataSet_unlink.first();
                while (dataSet_unlink.fetch()) {
                    Block101 line = new Block101(box3);
                    line.getTitle().setText(String.format(Lang.as("%s：%s，%s元"), dataSet_unlink.getFastDate("TBDate_").getDate(), Lang.as("（空）"), dataSet_unlink.getDouble("TOriAmount_")));
                    UrlRecord url = line.getUrl();
                    url.setName(Lang.as("内容"));
                    url.setSite("TFrmTranOE.modify");
                    url.putParam("tbNo", dataSet_unlink.getString("TBNo_"));
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lets the user choose whether an unlinked order is bound to a customer record or a member
     * record. Both choices link onward with the same order number.
     */
    public IPage selectCusType() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", Lang.as("在线订货单"));
        header.addLeftMenu("TFrmTranOE.modify", Lang.as("修改在线订货单"));
        header.setPageTitle(Lang.as("选择关联类型"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请根据客户的认证信息和下单数量选择合适的关联类型"));
        section1.addLine(Lang.as("企业用户常用于批发流程作业，建议关联到客户基本档"));
        section1.addLine(Lang.as("会员用户常用于零售流程作业，建议关联到会员基本档"));

        // The order number comes from the modify buffer; if it is empty the page shows an error
        // instead of the two links.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，在线订货单号不允许为空！"));
                return jspPage;
            }

            UIGroupBox box = new UIGroupBox(jspPage.getContent());
            Block101 line1 = new Block101(box);
            line1.getTitle().setText(Lang.as("关联企业用户"));
            UrlRecord url1 = line1.getUrl();
            url1.setSite("TFrmTranOE.searchCusInfo");
            url1.putParam("tbNo", tbNo);

            Block101 line2 = new Block101(box);
            line2.getTitle().setText(Lang.as("关联会员用户"));
            UrlRecord url2 = line2.getUrl();
            url2.setSite("TFrmTranOE.searchVipInfo");
            url2.putParam("tbNo", tbNo);
        }

        return jspPage;
    }

    /**
     * PC search for customer records to bind to an order. It uses the "TFrmTranOE.searchCusInfo"
     * buffer, which setCusInfo and saveLinkCus also read for tbNo and cusCode.
     */
    public IPage searchCusInfo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", Lang.as("在线订货单"));
        header.addLeftMenu("TFrmTranOE.modify", Lang.as("修改在线订货单"));
        header.setPageTitle(Lang.as("客户列表"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.searchCusInfo")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，在线订货单号不允许为空！"));
                return jspPage;
            }

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });
            // The search form is bound to the same buffer, so typed conditions survive a redirect
            // back to this page.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranOE.searchCusInfo");

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("请根据电话号码联系相关人员，核实无误后请选择下游客户进行绑定！"));
            section1.addLine(Lang.as("若找不到符合条件的客户，请前往【客户管理】菜单进行登记！"));
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("客户管理"));
            url1.setSite("TFrmCusInfo");

            // getBookInfo returns the buyer's receiving details for the order. They are copied
            // into the search row before the fields and readAll are set up, so read-only fields
            // show the order's corp, address and contact.
            ServiceSign svr1 = TradeServices.TAppTranOE.getBookInfo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            search.current().copyValues(svr1.dataOut().head());

            StringField fdCusCorpNo = new StringField(search, Lang.as("下游帐套"), "CusCorpNo_");
            fdCusCorpNo.setReadonly(true);

            StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdSearchText.setAutofocus(true);

            CodeNameField fdAppUser;
            {
                fdAppUser = new CodeNameField(search, Lang.as("主责业务"), "SalesCode_");
                fdAppUser.setPlaceholder(Lang.as("请点击获取业务人员"));
                fdAppUser.setDialog(DialogConfig.showUserDialog());
            }

            StringField fdAddress = new StringField(search, Lang.as("收货地址"), "Address_");
            fdAddress.setReadonly(true);

            StringField fdMobile = new StringField(search, Lang.as("手机号码"), "Mobile_");

            StringField fdContect = new StringField(search, Lang.as("收货人员"), "Contact_");
            fdContect.setReadonly(true);

            ButtonField fdQuery = new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // The customer search runs with the whole search row, including values from the order
            // and the user's typed condition and salesman.
            ServiceSign svr2 = TradeServices.TAppTranOE.searchCusInfo.callLocal(this, search.current());
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            DataSet dataOut2 = svr2.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut2);
            ItField it = new ItField(grid);
            LinkBothField col1 = new LinkBothField(grid, Lang.as("客户简称"), "ShortName_", "VineCorp_");
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("Code_"));
                url.putParam("url", this.getClass().getSimpleName() + ".searchCusInfo");
            });
            StringField col2 = new StringField(grid, Lang.as("地址"), "Address_", 6);
            StringField col3 = new StringField(grid, Lang.as("联系人"), "Contact_", 6);
            StringField col4 = new StringField(grid, Lang.as("手机号码"), "Mobile_", 6);
            UserField col5 = new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");
            StringField col6 = new StringField(grid, Lang.as("状态"), "Final_", 4);
            col6.setAlign("center");
            col6.createText(((record, html) -> {
                if (record.getBoolean("Final_")) {
                    html.print(Lang.as("已生效"));
                } else {
                    html.print(Lang.as("未生效"));
                }
            }));

            OperaField opera = new OperaField(grid, Lang.as("操作"), 3);
            opera.setShortName("");
            // A "select" link to setCusInfo is offered only for customers whose VineCorp_ is
            // empty; customers already interconnected with a corp get no action.
            opera.createUrl((record, url) -> {
                if ("".equals(record.getString("VineCorp_"))) {
                    opera.setValue(Lang.as("选择"));
                    url.setSite("TFrmTranOE.setCusInfo");
                    url.putParam("cusCode", record.getString("Code_"));
                } else {
                    opera.setValue("");
                }
            });

            // Phone clients get a stacked layout; on PC the grid keeps its default single-line
            // columns.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Phone version of the customer search. It offers one-tap searches on the order's address,
     * contact or phone, plus a free-text search. Each result is shown with attestation level,
     * authentication badge and interconnection state.
     */
    public IPage searchCusInfo_phone() throws WorkingException, ServiceExecuteException, CorpNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", Lang.as("在线订货单"));
        header.addLeftMenu("TFrmTranOE.modify", Lang.as("修改在线订货单"));
        header.setPageTitle(Lang.as("关联客户档"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.searchCusInfo")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，在线订货单号不允许为空！"));
                return jspPage;
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("请根据电话号码联系相关人员，核实无误后请选择下游客户进行绑定！"));
            section1.addLine(Lang.as("若找不到符合条件的客户，请前往【客户管理】菜单进行登记！"));
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("客户管理"));
            url1.setSite("TFrmCusInfo");

            // Receiving details of the order feed both the read-only inputs and the one-tap search
            // values below.
            ServiceSign svr1 = TradeServices.TAppTranOE.getBookInfo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataRow record1 = svr1.dataOut().head();

            Block102 header1 = new Block102(jspPage.getContent());
            header1.getTitle().setText(Lang.as("依收件信息搜索"));

            UIForm aForm = new UIForm(jspPage.getContent());
            aForm.setAction("TFrmTranOE.searchCusInfo");

            UIGroupBox box1 = new UIGroupBox(aForm);
            Block111 line1 = new Block111(box1);
            line1.getLabel().setText(Lang.as("收货地址："));
            line1.getInput().setId("address");
            line1.getInput().setName("address");
            line1.getInput().setReadonly(true);
            line1.getInput().setText(record1.getString("Address_"));
            line1.getInput().setRows(3);
            line1.getSearch().setId("address_submit");
            line1.getSearch().setName("submit");
            line1.getSearch().setValue("address");
            line1.getSearch().setText(Lang.as("查询"));

            Block110 line2 = new Block110(box1);
            line2.getLabel().setText(Lang.as("收件人员："));
            line2.getInput().setId("contact");
            line2.getInput().setName("contact");
            line2.getInput().setReadonly(true);
            line2.getInput().setValue(record1.getString("Contact_"));
            line2.getSearch().setId("contact_submit");
            line2.getSearch().setName("submit");
            line2.getSearch().setValue("contact");
            line2.getSearch().setText(Lang.as("查询"));

            Block110 line3 = new Block110(box1);
            line3.getLabel().setText(Lang.as("联系电话："));
            line3.getInput().setId("mobile");
            line3.getInput().setName("mobile");
            line3.getInput().setReadonly(true);
            line3.getInput().setValue(record1.getString("Mobile_"));
            line3.getSearch().setId("mobile_submit");
            line3.getSearch().setName("submit");
            line3.getSearch().setValue("mobile");
            line3.getSearch().setText(Lang.as("查询"));

            Block102 header2 = new Block102(jspPage.getContent());
            header2.getTitle().setText(Lang.as("自定义查询条件"));

            UIForm aForm2 = new UIForm(jspPage.getContent());
            aForm2.setAction("TFrmTranOE.searchCusInfo");
            UIGroupBox box21 = new UIGroupBox(aForm2);

            // The free-text value is read through the page buffer so the box keeps the last
            // search.
            String searchText = jspPage.getValue(buff, "searchText");
            Block104 line4 = new Block104(box21);
            line4.getInput().setId("searchText");
            line4.getInput().setName("searchText");
            line4.getInput().setValue(searchText);
            line4.getInput().setAutofocus(true);
            line4.getSubmit().setName("searchText_submit");
            line4.getSubmit().setName("submit");
            line4.getSubmit().setValue("searchText");

            DataRow headIn2 = new DataRow();
            // The submit value picks the search text. "address", "contact" and "mobile" copy that
            // field from the order, and "searchText" uses the typed text. Without a submit, as on
            // first entry, the search matches the order's mobile number in Mobile_ instead of
            // SearchText_.
            String submit = this.getRequest().getParameter("submit");
            if (submit != null) {
                if ("address".equals(submit))
                    headIn2.setValue("SearchText_", record1.getString("Address_"));
                if ("contact".equals(submit))
                    headIn2.setValue("SearchText_", record1.getString("Contact_"));
                if ("mobile".equals(submit))
                    headIn2.setValue("SearchText_", record1.getString("Mobile_"));
                if ("searchText".equals(submit))
                    headIn2.setValue("SearchText_", searchText);
            } else {
                headIn2.setValue("Mobile_", record1.getString("Mobile_"));
            }

            ServiceSign svr2 = TradeServices.TAppTranOE.searchCusInfo.callLocal(this, headIn2);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataOut2 = svr2.dataOut();
            UIGroupBox box31 = new UIGroupBox(jspPage.getContent());
            dataOut2.first();
            // For each candidate the block gets a default icon. Attestation category, corp logo
            // and authentication are then looked up per row, so one result causes separate Mongo,
            // OSS and cache lookups.
            while (dataOut2.fetch()) {
                String corpNo = dataOut2.getString("VineCorp_");
                Block301 block = new Block301(box31);
                block.getLeftIcon().setSrc(imageConfig.BLOCK301_LEFT());

                // 获取客户认证级别
                int category = 0;
                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getBookInfo());
                mongo.add("where corpNo_='%s'", dataOut2.getInt("VineCorp_"));
                mongo.open();
                if (!mongo.eof()) {
                    category = mongo.getInt("attestCategory_");
                }

                MyOss myOss = new MyOss(this);
                DataSet setCorpFile = myOss.getFileLinkList(
                        corpNo, null, corpNo, null, "iconImage", true, null, null, "", null);
                // The corp icon replaces the default only when OSS returns a file row with a
                // non-empty URL.
                if (!setCorpFile.eof()) {
                    String iconImage = setCorpFile.getString("url_");
                    if (Utils.isNotEmpty(iconImage))
                        block.getLeftIcon().setSrc(iconImage);
                }
                UISpan auth = null;
                if (!"".equals(corpNo)) {
                    // A linked corp missing from ourInfoList throws CorpNotFindException, which
                    // leaves this method and aborts the page.
                    boolean isAuthentication = ourInfoList.get(corpNo).orElseThrow(() -> new CorpNotFindException(corpNo)).getAuthentication_();
                    if (isAuthentication) {
                        // 该帐套已经是认证用户
                        auth = new UISpan();
                        auth.setRole("green");
                        auth.setText(Lang.as("已认证"));
                    }
                }
                UIImage img = getCatImage(category);
                String vineCorp = dataOut2.getString("VineCorp_");
                UrlRecord url = block.getOperator();
                // An already interconnected customer gets a JavaScript message and a link badge
                // instead of a link to setCusInfo, so it cannot be bound again from here.
                if (!"".equals(vineCorp)) {
                    url.setSite("javascript:showMsg(\"%s\")", Lang.as("该客户已经存在互联关系"));
                    block.addIcon(img);
                    block.addIcon(new UIImage().setSrc(imageConfig.LINK_BOTH()).setAlt(Lang.as("互联客户")));
                } else {
                    url.setSite("TFrmTranOE.setCusInfo");
                    url.putParam("cusCode", dataOut2.getString("Code_"));
                    block.addIcon(img);
                }

                // The authentication badge, when present, is rendered as HTML in front of the
                // short name.
                block.setTitle("%s%s", auth != null ? auth.toString() : "", dataOut2.getString("ShortName_"));
                block.add(Lang.as("电话"), dataOut2.getString("Mobile_"));
                block.add(Lang.as("姓名"), dataOut2.getString("Contact_"));
                block.add(Lang.as("地址"), dataOut2.getString("Address_"));
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Escapes the five HTML-special characters for text placed in hand-built markup; null becomes
     * an empty string. For example A&B<"x'> becomes A&amp;B&lt;&quot;x&#39;&gt;.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Maps attestation category 1 to 4 to four distinct images; 0, negatives and values above 4
     * get the default image.
     */
    private UIImage getCatImage(int attestCategory) {
        UIImage img = new UIImage();
        switch (attestCategory) {
            case 1:
                img.setSrc(imageConfig.FLOWER());
                break;
            case 2:
                img.setSrc(imageConfig.STAR());
                break;
            case 3:
                img.setSrc(imageConfig.MOON());
                break;
            case 4:
                img.setSrc(imageConfig.SUN());
                break;
            default:
                img.setSrc(imageConfig.GRASS());
                break;
        }
        return img;
    }

    /**
     * Confirmation page before binding: it shows the order's registration data next to the chosen
     * customer record, with buttons to confirm (saveLinkCus) or search again.
     */
    public IPage setCusInfo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", Lang.as("在线订货单"));
        header.addLeftMenu("TFrmTranOE.modify", Lang.as("修改在线订货单"));
        header.addLeftMenu("TFrmTranOE.selectCusType", Lang.as("选择客户类型"));
        header.addLeftMenu("TFrmTranOE.searchCusInfo", Lang.as("客户列表"));
        header.setPageTitle(Lang.as("设置关联客户"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("确认关联"), "TFrmTranOE.saveLinkCus");
        footer.addButton(Lang.as("重新查询"), "TFrmTranOE.searchCusInfo");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请谨慎操作，一经绑定不允许私自修改！！！"));
        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName(Lang.as("客户管理"));
        url.setSite("TFrmCusInfo");

        // tbNo and cusCode are both read from the search buffer; an empty value in either stops
        // the page with an error before any service call.
        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.searchCusInfo")) {
            String tbNo = jspPage.getValue(buff2, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，在线订货单号不允许为空！"));
                return jspPage;
            }
            String cusCode = jspPage.getValue(buff2, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("缓存出错，客户代码不允许为空！"));
                return jspPage;
            }

            //查询接收到的订单信息
            ServiceSign svr1 = TradeServices.TAppTranOE.getBookInfo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataRow record1 = svr1.dataOut().head();
            Block102 header1 = new Block102(jspPage.getContent());
            header1.getTitle().setText(Lang.as("客户注册资料"));
            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            new Block112(box1).setLeftText(Lang.as("企业名称：")).setRightText(record1.getString("ShortName_"));
            new Block112(box1).setLeftText(Lang.as("收件地址：")).setRightText(record1.getString("Address_"));
            new Block112(box1).setLeftText(Lang.as("收件人员：")).setRightText(record1.getString("Contact_"));
            new Block112(box1).setLeftText(Lang.as("联系电话：")).setRightText(record1.getString("Mobile_"));

            //查询选择的客户信息
            ServiceSign svr2 = TradeServices.TAppTranOE.getCusInfo.callLocal(this, DataRow.of("CusCode_", cusCode));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataRow record2 = svr2.dataOut().head();
            Block102 header2 = new Block102(jspPage.getContent());
            header2.getTitle().setText(Lang.as("客户基本资料"));
            UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
            new Block112(box2).setLeftText(Lang.as("客户简称：")).setRightText(record2.getString("CusName_"));
            new Block112(box2).setLeftText(Lang.as("客户地址：")).setRightText(record2.getString("Address_"));
            new Block112(box2).setLeftText(Lang.as("负责人员：")).setRightText(record2.getString("SalesName_"));
            new Block112(box2).setLeftText(Lang.as("电话号码：")).setRightText(record2.getString("Mobile_"));
        }

        return jspPage;
    }

    /**
     * Binds the order to the chosen customer, then sends the user to set brand sharing for that
     * customer.
     */
    public IPage saveLinkCus() {
        UICustomPage jspPage = new UICustomPage(this);
        // Three buffers are open at once: the brand-sharing page receives the success message, the
        // search buffer supplies and then loses tbNo and cusCode, and the customer edit page
        // receives the code.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.setShareBrand")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.searchCusInfo")) {
                try (MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.modify")) {
                    String tbNo = jspPage.getValue(buff2, "tbNo");
                    if ("".equals(tbNo)) {
                        jspPage.setMessage(Lang.as("缓存出错，在线订货单号不允许为空！"));
                        return jspPage;
                    }
                    String cusCode = jspPage.getValue(buff2, "cusCode");
                    if ("".equals(cusCode)) {
                        jspPage.setMessage(Lang.as("缓存出错，客户代码不允许为空！"));
                        return jspPage;
                    }

                    // On failure the message is shown on this page, and the buffers keep their
                    // values so the user can retry.
                    ServiceSign svr2 = TradeServices.TAppTranOE.setCusInfo.callLocal(this, DataRow.of("TBNo_", tbNo, "CusCode_", cusCode));
                    if (svr2.isFail()) {
                        jspPage.setMessage(svr2.message());
                        return jspPage;
                    }
                    buff1.setValue("msg", Lang.as("成功绑定客户，请您根据实际情况对该客户设置相应的品牌授权！"));
                    // Clearing the search buffer after a successful bind drops the stale tbNo and
                    // cusCode, so a later setCusInfo or saveLinkCus reports the cache error
                    // instead of rebinding.
                    buff2.clear();
                    buff3.setValue("code", cusCode);
                    String cardNo = svr2.dataOut().head().getString("CardNo_");
                    // The redirect carries CardNo_ from the service output as the cardNo parameter
                    // of the brand-sharing page.
                    return new RedirectPage(this, String.format("TFrmCusInfo.setShareBrand?cardNo=%s", cardNo));
                }
            }
        }
    }

    /**
     * Phone-style member search mirroring searchCusInfo_phone, but bound to the
     * "TFrmTranOE.searchVipInfo" buffer, which setVipInfo and saveLinkVip also read.
     */
    public IPage searchVipInfo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", Lang.as("在线订货单"));
        header.addLeftMenu("TFrmTranOE.modify", Lang.as("修改在线订货单"));
        header.setPageTitle(Lang.as("关联会员档"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.searchVipInfo")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，在线订货单号不允许为空！"));
                return jspPage;
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("请根据电话号码联系相关人员，核实无误后请选择会员进行绑定！"));
            section1.addLine(Lang.as("若找不到符合条件的会员，请前往【会员管理】菜单进行登记！"));
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("会员管理"));
            url1.setSite("TFrmCusInfo1");

            ServiceSign svr1 = TradeServices.TAppTranOE.getBookInfo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataRow record1 = svr1.dataOut().head();

            Block102 header1 = new Block102(jspPage.getContent());
            header1.getTitle().setText(Lang.as("依收件信息搜索"));

            UIForm aForm = new UIForm(jspPage.getContent());
            aForm.setAction("TFrmTranOE.searchVipInfo");

            UIGroupBox box1 = new UIGroupBox(aForm);
            Block111 line1 = new Block111(box1);
            line1.getLabel().setText(Lang.as("收货地址："));
            line1.getInput().setId("address");
            line1.getInput().setName("address");
            line1.getInput().setReadonly(true);
            line1.getInput().setText(record1.getString("Address_"));
            line1.getInput().setRows(3);
            line1.getSearch().setId("address_submit");
            line1.getSearch().setName("submit");
            line1.getSearch().setValue("address");
            line1.getSearch().setText(Lang.as("查询"));

            Block110 line2 = new Block110(box1);
            line2.getLabel().setText(Lang.as("收件人员："));
            line2.getInput().setId("contact");
            line2.getInput().setName("contact");
            line2.getInput().setReadonly(true);
            line2.getInput().setValue(record1.getString("Contact_"));
            line2.getSearch().setId("contact_submit");
            line2.getSearch().setName("submit");
            line2.getSearch().setValue("contact");
            line2.getSearch().setText(Lang.as("查询"));

            Block110 line3 = new Block110(box1);
            line3.getLabel().setText(Lang.as("联系电话："));
            line3.getInput().setId("mobile");
            line3.getInput().setName("mobile");
            line3.getInput().setReadonly(true);
            line3.getInput().setValue(record1.getString("Mobile_"));
            line3.getSearch().setId("mobile_submit");
            line3.getSearch().setName("submit");
            line3.getSearch().setValue("mobile");
            line3.getSearch().setText(Lang.as("查询"));

            Block102 header2 = new Block102(jspPage.getContent());
            header2.getTitle().setText(Lang.as("自定义查询条件"));

            UIForm aForm2 = new UIForm(jspPage.getContent());
            aForm2.setAction("TFrmTranOE.searchVipInfo");
            UIGroupBox box21 = new UIGroupBox(aForm2);

            String searchText = jspPage.getValue(buff, "searchText");
            Block104 line4 = new Block104(box21);
            line4.getInput().setId("searchText");
            line4.getInput().setName("searchText");
            line4.getInput().setValue(searchText);
            line4.getInput().setAutofocus(true);
            line4.getSubmit().setName("searchText_submit");
            line4.getSubmit().setName("submit");
            line4.getSubmit().setValue("searchText");

            DataRow headIn2 = new DataRow();
            // The submit value picks the search text the same way as the customer search. With no
            // submit the search matches the order's mobile number.
            String submit = this.getRequest().getParameter("submit");
            if (submit != null) {
                if ("address".equals(submit))
                    headIn2.setValue("SearchText_", record1.getString("Address_"));
                if ("contact".equals(submit))
                    headIn2.setValue("SearchText_", record1.getString("Contact_"));
                if ("mobile".equals(submit))
                    headIn2.setValue("SearchText_", record1.getString("Mobile_"));
                if ("searchText".equals(submit))
                    headIn2.setValue("SearchText_", searchText);
            } else {
                headIn2.setValue("Mobile_", record1.getString("Mobile_"));
            }

            ServiceSign svr2 = TradeServices.TAppTranOE.searchVipInfo.callLocal(this, headIn2);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            DataSet dataOut2 = svr2.dataOut();
            UIGroupBox box31 = new UIGroupBox(jspPage.getContent());
            dataOut2.first();
            // Each member is shown with name, address and phone. Members with a non-empty
            // VineCorp_ get a link badge and a JavaScript message instead of a link to setVipInfo.
            while (dataOut2.fetch()) {
                Block302 line = new Block302(box31);
                line.setTitle(dataOut2.getString("CardName_"));
                line.setDescribe(String.format(Lang.as("地址：%s, 电话：%s"), dataOut2.getString("Address_"), dataOut2.getString("Mobile_")));

                String vineCorp = dataOut2.getString("VineCorp_");
                UrlRecord url = line.getUrl();
                if (!"".equals(vineCorp)) {
                    String title = Lang.as("互联会员");
                    String img = String.format("<img src=\"%s\" title=\"%s\">", imageConfig.LINK_BOTH(), title);
                    line.setDescribe(line.getDescribe() + img);

                    url.setSite("javascript:showMsg(\"%s\")", Lang.as("该会员已经存在互联关系"));
                } else {
                    url.setSite("TFrmTranOE.setVipInfo");
                    url.putParam("cardNo", dataOut2.getString("CardNo_"));
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Confirmation page before binding a member: it shows the order's registration data next to
     * the chosen member card, with confirm and search-again buttons.
     */
    public IPage setVipInfo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", Lang.as("在线订货单"));
        header.addLeftMenu("TFrmTranOE.modify", Lang.as("修改在线订货单"));
        header.addLeftMenu("TFrmTranOE.searchVipInfo", Lang.as("会员列表"));
        header.setPageTitle(Lang.as("设置关联会员"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("确认关联"), "TFrmTranOE.saveLinkVip");
        footer.addButton(Lang.as("重新查询"), "TFrmTranOE.searchVipInfo");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请谨慎操作，一经绑定不允许私自修改！！！"));
        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName(Lang.as("会员管理"));
        url.setSite("TFrmCusInfo1");

        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.searchVipInfo")) {
            String tbNo = jspPage.getValue(buff2, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，在线订货单号不允许为空！"));
                return jspPage;
            }

            // The card number is stored in the member search buffer by the link that opened this
            // page; an empty value stops the page before any service call.
            String cardNo = jspPage.getValue(buff2, "cardNo");
            if ("".equals(cardNo)) {
                jspPage.setMessage(Lang.as("缓存出错，会员卡号不允许为空！"));
                return jspPage;
            }

            //查询接收到的订单信息
            ServiceSign svr1 = TradeServices.TAppTranOE.getBookInfo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataRow record1 = svr1.dataOut().head();
            Block102 header1 = new Block102(jspPage.getContent());
            header1.getTitle().setText(Lang.as("会员注册资料"));
            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            new Block112(box1).setLeftText(Lang.as("企业名称：")).setRightText(record1.getString("ShortName_"));
            new Block112(box1).setLeftText(Lang.as("收件地址：")).setRightText(record1.getString("Address_"));
            new Block112(box1).setLeftText(Lang.as("收件人员：")).setRightText(record1.getString("Contact_"));
            new Block112(box1).setLeftText(Lang.as("联系电话：")).setRightText(record1.getString("Mobile_"));

            //查询选择的会员信息
            ServiceSign svr2 = TradeServices.TAppTranOE.getVipInfo.callLocal(this, DataRow.of("CardNo_", cardNo));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            DataRow record2 = svr2.dataOut().head();
            Block102 header2 = new Block102(jspPage.getContent());
            header2.getTitle().setText(Lang.as("会员基本资料"));
            UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
            new Block112(box2).setLeftText(Lang.as("会员名称：")).setRightText(record2.getString("CardName_"));
            new Block112(box2).setLeftText(Lang.as("会员地址：")).setRightText(record2.getString("Address_"));
            new Block112(box2).setLeftText(Lang.as("零售分组：")).setRightText(record2.getString("CusName_"));
            new Block112(box2).setLeftText(Lang.as("电话号码：")).setRightText(record2.getString("Mobile_"));
        }
        return jspPage;
    }

    /**
     * Binds the order to the chosen member card, then opens member brand sharing. Buffers are used
     * the same way as saveLinkCus, with the member pages as targets.
     */
    public IPage saveLinkVip() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.setShareBrand")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.searchVipInfo")) {
                try (MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.modify")) {
                    String tbNo = jspPage.getValue(buff2, "tbNo");
                    if ("".equals(tbNo)) {
                        jspPage.setMessage(Lang.as("缓存出错，在线订货单号不允许为空！"));
                        return jspPage;
                    }
                    String cardNo = jspPage.getValue(buff2, "cardNo");
                    if ("".equals(cardNo)) {
                        jspPage.setMessage(Lang.as("缓存出错，会员卡号不允许为空！"));
                        return jspPage;
                    }
                    // The service gets order number and card number. On failure its message is
                    // shown here and the buffers keep their values.
                    ServiceSign svr2 = TradeServices.TAppTranOE.setVipInfo.callLocal(this, DataRow.of("TBNo_", tbNo, "CardNo_", cardNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(svr2.message());
                        return jspPage;
                    }
                    buff1.setValue("msg", Lang.as("成功绑定会员，请您根据实际情况对该会员设置相应的品牌授权！"));
                    buff2.clear();
                    buff3.setValue("code", cardNo);
                    // The card number in the redirect comes from the service output rather than
                    // the buffer value that was sent.
                    String linkCard = svr2.dataOut().head().getString("CardNo_");
                    return new RedirectPage(this, String.format("TFrmVipCard.setShareBrand?cardNo=%s", linkCard));
                }
            }
        }
    }

    /**
     * Edit page for one order, built by CustomModifyDocument, which downloads the order through
     * "TAppTranOE.download" and saves through "TAppTranOE.modify". The anonymous subclass supplies
     * head fields, line columns, footer buttons, totals, copy/paste links and buffer updates, with
     * status 0 meaning editable draft.
     */
    public IPage modify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", Lang.as("在线订货单"));
        header.setPageTitle(Lang.as("修改在线订货单"));

        // With ticket=1 the order named by tbNo is copied into the user's credential ticket before
        // the page builds. A failure only shows its message and the page still builds.
        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                TicketFactory.copyTicket(this, getCorpNo(), "TAppTranOE.copyTicket", TBType.OE.name(), getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/ord/oe/TFrmTranOE_modify.js");
                jspPage.addScriptFile("js/ord/oe/SelectBodyEntrust.js");
                // The current Status_ is passed to page_main so the script can switch the page
                // between editable and read-only. The autosave interval comes from the
                // TranAutoSave option.
                int status = search.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                    html.println("initBodyEntrust('%s', '%s', '%s', '%s');", "EntrustName_", "EntrustCode_", "GroupCode_", "EntrustCorp_");
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                CodeNameField col1;
                // The head's CusType_ chooses the buyer field: customer code for 0, member card
                // for 1, and customer code under a neutral label otherwise. The field is read-only
                // in each case.
                int cusType = this.dataOut().head().getInt("CusType_");
                if (cusType == 0) {
                    col1 = new CodeNameField(search, Lang.as("客户简称"), "CusCode_");
                    col1.setNameField("CusName_");
                } else if (cusType == 1) {
                    col1 = new CodeNameField(search, Lang.as("会员名称"), "CardNo_");
                    col1.setNameField("CardName_");
                } else {
                    col1 = new CodeNameField(search, Lang.as("下游简称"), "CusCode_");
                    col1.setNameField("CusName_");
                }
                col1.setReadonly(true);

                new StringField(search, Lang.as("订单单号"), "TBNo_").setReadonly(true);
                new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                new DoubleField(search, Lang.as("订单总额"), "TOriAmount_").setReadonly(true);
                new DateField(search, Lang.as("期望交期"), "ReceiveDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                new StringField(search, Lang.as("管理编号"), "ManageNo_");
                new StringField(search, Lang.as("备注"), "Remark_");
                new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
                new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");

                // For corps whose industry maps to CSM, editable group, corp and entrust code
                // columns plus a read-only owner column are added; their names match those passed
                // to initBodyEntrust above.
                if (Original.CSM == MyConfig.getOriginal(serverConfig.getIndustry())) {
                    StringField field1 = new StringField(grid, Lang.as("集团代码"), "GroupCode_");
                    field1.setReadonly(false);
                    StringField field2 = new StringField(grid, Lang.as("企业帐套"), "EntrustCorp_");
                    field2.setReadonly(false);
                    StringField field3 = new StringField(grid, Lang.as("企业代码"), "EntrustCode_");
                    field3.setReadonly(false);

                    StringField col8 = new StringField(grid, Lang.as("归属企业"), "EntrustName_", 6);
                    col8.setReadonly(true);
                }

                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                DoubleField col2 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                col2.getEditor().setOnUpdate("onGridEdit()");
                // Quantity is editable only while the order is a draft; edits call onGridEdit in
                // the page script.
                col2.setReadonly(status != 0);

                DoubleField col3 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);

                DoubleField col4 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);

                DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);

                DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);

                BooleanField col7 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 2);

                OperaField opera = new OperaField(grid);
                opera.setName(Lang.as("查看"));
                // The delete column is added only for drafts, so confirmed or voided orders show
                // no delete action.
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }

                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                opera2.setShortName("");
                opera2.createUrl(((record, url) -> {
                    // The remark toggle targets the row id built from the record number, for
                    // example tr3_1 for the third line, which is the remark line of that record.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                }));

                StringField fieldNone = new StringField(grid.getLine(1), "", "");
                fieldNone.createText((record, html) -> {
                });
                StringField fieldReMark = new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
                fieldReMark.setReadonly(status != 0);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // Phones get stacked lines, with the delete field only for drafts. On PC the
                // remark line is hidden for lines without a remark.
                if (getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(it, col1, opera, fdDelete);
                    } else {
                        grid.addLine().addItem(it, col1, opera);
                    }
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                } else {
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }

                return opera;
            }

            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                // Drafts get an add-product button. Confirmed orders get one push button: outbound
                // request for CSM corps, sales order for customer type 0, retail document for type
                // 1, and none for unlinked orders. Other statuses get neither.
                if (status == 0) {
                    footer.addButton(Lang.as("增加"), "TFrmTranOE.selectProduct");
                } else if (status == 1) {
                    // A missing corp record throws a RuntimeException carrying the corp number and
                    // aborts the page.
                    OurInfoEntity ourInfo = ourInfoList.get(getCorpNo()).orElseThrow(() -> new RuntimeException(getCorpNo()));
                    int cusType = dataSet.getInt("CusType_");
                    if (ourInfo.getOriginal_() == Original.CSM) {
                        footer.addButton(Lang.as("生成云仓销售订单"), "javascript:navigateTo('TFrmTranOE.pushToOW', '系统正在生成中...')");
                    } else if (cusType == 0) {
                        footer.addButton(Lang.as("生成销售订单"), "TFrmTranOE.pushToOD");
                    } else if (cusType == 1) {
                        footer.addButton(Lang.as("生成零售单"), "TFrmTranOE.pushToBE");
                    }
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("维护在线订货单的内容"));
                section1.addLine(Lang.as("在线订货单生效后现只允许作废或生成销售订单，无法撤销修改！"));
                section1.addLine(Lang.as("若要修改，请您将其先作废，然后复制此单到一张新单中进行修改！"));
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                var sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(section).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(section).setName(Lang.as("金额汇总")).setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                DataRow record = dataOut.head();
                int status = record.getInt("Status_");
                String tbNo = record.getString("TBNo_");
                UISheetUrl section = new UISheetUrl(toolbar);

                // The copy link appears when the order has lines, is not a draft and is not
                // already the ticket in memory. The paste link appears on drafts whenever a ticket
                // is held.
                CredentialTicket currentTicket = TicketFactory.create(TBType.OE.name());
                CredentialTicket memoryTicket = TicketFactory.load(this);
                currentTicket.setTBNo(tbNo);
                if (!dataOut.eof() && !currentTicket.equals(memoryTicket) && status != 0) {
                    UrlRecord url1 = section.addUrl();
                    url1.setName(Lang.as("复制此单到内存"));
                    url1.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));
                }
                if (memoryTicket != null && status == 0) {
                    UrlRecord url2 = section.addUrl();
                    url2.setName(Lang.as("粘贴"));
                    url2.setSite(memoryTicket.getPasteUrl("TFrmTranOE.modify", tbNo));
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow record, String tbNo, ExportFile export) {

            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow record, String tbNo, ExportFile export) {

            }

            // Keeps the customer code in the modify buffer for selectProduct. It also keeps the
            // shopping record in step with status: drafts are written with their line count, and
            // other statuses are removed so products cannot be added to them.
            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataSet) {
                DataRow head = dataSet.head();
                buff.setValue("cusCode", head.getString("CusCode_"));
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.OE, tbNo, dataSet.size());
                } else {
                    shop.delete(TBType.OE, tbNo);
                }
            }

            // Maps a requested status to its service: 0 to updateStatus0, 1 to updateStatus1, and
            // any other value to updateStatus3.
            @Override
            public String getUpdateStatusService(int updateStatus) {
                if (updateStatus == 0) {
                    return "TAppTranOE.updateStatus0";
                } else if (updateStatus == 1) {
                    return "TAppTranOE.updateStatus1";
                } else {
                    return "TAppTranOE.updateStatus3";
                }
            }
        };
        // Form id, name and the download/modify service ids must be set before execute, which
        // loads the order and invokes the callbacks above.
        build.setFormId("TFrmTranOE");
        build.setFormName(Lang.as("在线订货单"));
        build.setServiceDownload("TAppTranOE.download");
        build.setServiceModify("TAppTranOE.modify");
        build.execute();

        return jspPage;
    }

    /**
     * Phone edit page. It downloads the order itself and builds footer buttons from status and
     * customer type. It then shows the summary with receivable, editable delivery date and remark,
     * receiving details, product blocks with quantity steppers, and the operation log from Mongo.
     */
    public IPage modify_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", Lang.as("在线订货单"));
        header.setPageTitle(Lang.as("修改在线订货单"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("维护在线订货单的内容"));
        section1.addLine(Lang.as("在线订货单现生效后只允许作废或生成销售订单，无法撤销修改！"));
        section1.addLine(Lang.as("若要修改，请您将其先作废，然后复制此单到一张新单中进行修改！"));

        //扩展：JS文件
        jspPage.addScriptFile("js/ord/oe/TFrmTranOE_modify.js");

        //扩展：增加自定义CSS
        jspPage.addCssFile("css/product-li-phone.css");

        // The order number comes from the modify buffer; without it the page stops with an error.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到在线订货单号！"));
                return jspPage;
            }

            ServiceSign svr1 = TradeServices.TAppTranOE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dataOut = svr1.dataOut();
            DataRow record1 = dataOut.head();
            int status = record1.getInt("Status_");
            int cusType = record1.getInt("CusType_");

            CredentialTicket currentTicket = TicketFactory.create(TBType.OE.name());
            CredentialTicket memoryTicket = TicketFactory.load(this);
            currentTicket.setTBNo(tbNo);

            // Drafts get save, confirm, void and an optional paste button. Confirmed orders get
            // void plus one push target chosen like initBottom: CSM corps first, then customer
            // type 0 or 1.
            if (status == 0) {
                footer.addButton(Lang.as("保存"), "javascript:saveOE()");
                footer.addButton(Lang.as("生效"), "TFrmTranOE.updateStatus1");
                footer.addButton(Lang.as("作废"), "TFrmTranOE.updateStatus3");
                if (memoryTicket != null) {
                    footer.addButton(Lang.as("粘贴"), memoryTicket.getPasteUrl("TFrmTranOE.modify", tbNo));
                }
            } else if (status == 1) {
                footer.addButton(Lang.as("作废"), "TFrmTranOE.updateStatus3");
                OurInfoEntity ourInfo = ourInfoList.get(getCorpNo()).orElseThrow(() -> new RuntimeException(getCorpNo()));
                if (ourInfo.getOriginal_() == Original.CSM) {
                    footer.addButton(Lang.as("生成出库申请单"), "TFrmTranOE.pushToOW");
                } else if (cusType == 0) {
                    footer.addButton(Lang.as("生成销售订单"), "TFrmTranOE.pushToOD");
                } else if (cusType == 1) {
                    footer.addButton(Lang.as("生成零售单"), "TFrmTranOE.pushToBE");
                }
            }
            // The copy button appears under the same condition as the PC copy link.
            if (!dataOut.eof() && !currentTicket.equals(memoryTicket) && status != 0) {
                //1.复制
                footer.addButton(Lang.as("复制"), String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));
            }

            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_");
            sum.run();

            // The hidden tbNo input is how the phone page script learns which order it is editing.
            UIInputText input = new UIInputText();
            input.setStyle("display: none;").setValue(tbNo).setId("tbNo");
            jspPage.getContent().addComponent(input);

            Block102 title1 = new Block102(jspPage.getContent());
            title1.getTitle().setText(Lang.as("订单汇总"));
            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            new Block112(box1).setLeftText(Lang.as("采购单号：")).setRightText(record1.getString("TBNo_"));
            // Customer and member orders show the linked name. Unlinked orders instead get links
            // to both search pages and extra help text on choosing the link type.
            if (cusType == 0)
                new Block112(box1).setLeftText(Lang.as("客户简称：")).setRightText(record1.getString("CusName_"));
            else if (cusType == 1)
                new Block112(box1).setLeftText(Lang.as("会员名称：")).setRightText(record1.getString("CardName_"));
            else {
                Block118 line12 = new Block118(box1);
                line12.setLeftText(Lang.as("下游简称："));
                UrlRecord url1 = line12.addUrl();
                url1.setName(Lang.as("关联客户"));
                url1.setSite("TFrmTranOE.searchCusInfo");
                url1.putParam("tbNo", tbNo);
                UrlRecord url2 = line12.addUrl();
                url2.setName(Lang.as("关联会员"));
                url2.setSite("TFrmTranOE.searchVipInfo");
                url2.putParam("tbNo", tbNo);
                UISheetHelp section2 = new UISheetHelp(toolbar);
                section2.addLine(Lang.as("请根据客户的认证信息和下单数量选择合适的关联类型"));
                section2.addLine(Lang.as("企业用户常用于批发流程作业，建议关联到客户基本档"));
                section2.addLine(Lang.as("会员用户常用于零售流程作业，建议关联到会员基本档"));
            }
            new Block112(box1).setLeftText(Lang.as("总计数量：")).setRightText(sum.getString("Num_"));
            new Block112(box1).setLeftText(Lang.as("合计金额：")).setRightText(record1.getString("TOriAmount_"));
            // A failed receivable lookup ends the page with the error, so nothing after the
            // summary is rendered.
            try {
                new Block112(box1).setLeftText(Lang.as("应收账款：")).setRightText(getARAmont(record1));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }
            Block109 line16 = new Block109(box1);
            line16.getLabel().setText(Lang.as("期望交期："));
            line16.getInput().setId("ReceiveDate_");
            line16.getInput().setName("ReceiveDate_");
            line16.getInput().setValue(record1.getFastDate("ReceiveDate_").getDate());
            line16.getSelect().setOnclick(DialogConfig.getDialog(DialogConfig.showDateDialog(), line16.getId()));

            Block108 line17 = new Block108(box1);
            line17.getLabel().setText(Lang.as("订单备注："));
            line17.getInput().setId("Remark_");
            line17.getInput().setName("Remark_");
            line17.getInput().setValue(record1.getString("Remark_"));

            ServiceSign svr2 = TradeServices.TAppTranOE.getBookInfo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataRow record2 = svr2.dataOut().head();

            Block102 title2 = new Block102(jspPage.getContent());
            title2.getTitle().setText(Lang.as("收货资料"));
            UIForm aform = new UIForm(jspPage.getContent());
            UIGroupBox box21 = new UIGroupBox(aform);

            new Block112(box21).setLeftText(Lang.as("收货地址：")).setRightText(record2.getString("Address_"));
            Block108 line22 = new Block108(box21);
            line22.getLabel().setText(Lang.as("收件人员："));
            line22.getInput().setId("Contact_");
            line22.getInput().setName("Contact_");
            line22.getInput().setValue(record2.getString("Contact_"));
            Block108 line23 = new Block108(box21);
            line23.getLabel().setText(Lang.as("联系电话："));
            line23.getInput().setId("Mobile_");
            line23.getInput().setName("Mobile_");
            line23.getInput().setValue(record2.getString("Mobile_"));

            Block102 title3 = new Block102(jspPage.getContent());
            title3.getTitle().setText(Lang.as("订货明细"));

            String bookImg = AdminTools.getBookImage(this, this.getCorpNo(), imageConfig.BLOCK301_LEFT());

            // Each line first gets the corp's book image, then the part's icon from Mongo replaces
            // it when one exists and is non-empty.
            for (DataRow item : dataOut) {
                item.setValue("ImgUrl_", bookImg);

                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getPartInfo());
                mongo.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), item.getString("PartCode_"));
                mongo.open();

                if (!mongo.eof()) {
                    String iconImage = mongo.getString("iconImage_");
                    if (!"".equals(iconImage))
                        item.setValue("ImgUrl_", iconImage);
                }
            }
            UIGroupBox box31 = new UIGroupBox(jspPage.getContent());
            for (DataRow item : dataOut) {
                Block402 productBlock = new Block402(box31);
                productBlock.setTitle(String.format("%s,%s", item.getString("Desc_"), item.getString("Spec_")));
                if (item.hasValue("ImgUrl_"))
                    productBlock.getProduct().setSrc(item.getString("ImgUrl_"));
                productBlock.getProduct().setOnclick("location.href=TFrmProSearch.productDetail?partcode=" + item.getString("PartCode_"));

                productBlock.getInput().setName("num");
                productBlock.getInput().setId(item.getString("It_"));
                productBlock.getInput().setValue(item.getString("Num_"));
                // Unit price, discount and amount are read once and baked into the stepper
                // handlers, so the page script computes new amounts without a server call.
                var oriUP = item.getDouble("OriUP_", -2);
                var discount = item.getDouble("Discount_", -2);
                var oriAmount = item.getDouble("OriAmount_", -2);
                productBlock.getInput().setOninput(String.format("count(this,%s,%s)", oriUP, discount));
                productBlock.getAdd().setOnclick(String.format("count(this,%s,%s,1)", oriUP, discount));
                productBlock.getDiff().setOnclick(String.format("count(this,%s,%s,-1)", oriUP, discount));

                productBlock.getDescribe().setText(String.format(Lang.as("库存: %s"), item.getDouble("Stock_", -2)));
                productBlock.getRemark().setText(String.format(Lang.as("单价：%s 折数：%s 金额：%s"), oriUP, discount, oriAmount));
                productBlock.getRemark().setId("remark");
            }

            UIGroupBox box41 = new UIGroupBox(jspPage.getContent());
            Block102 block102 = new Block102(box41);
            block102.getTitle().setText(Lang.as("订单操作记录"));
            // The operation log is the message_ child dataset of this order's document in the
            // TranDEH collection; without a document a "no records" line is shown.
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getTranDEH());
            mongo.add("where corpNo_='%s' and tbNo_='%s' ", getCorpNo(), tbNo);
            mongo.open();
            if (mongo.eof()) {
                Block901 block901 = new Block901(box41);
                block901.addLine(Lang.as("当前订单没有操作记录"));
            } else {
                DataSet dataLog = mongo.getChildDataSet("message_");
                while (dataLog.fetch()) {
                    Block304 block302 = new Block304(box41);
                    block302.setTitle(dataLog.getString("time_"));
                    block302.setDescribe(dataLog.getString("content_"));
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Returns the buyer's receivable as text by calling the customer or member receivable service.
     * The sign of ARAmount_ is flipped, so a service value of -150.0 is shown as "150.0". Unlinked
     * orders return a placeholder without a call, and a failed call throws WorkingException with
     * the service message.
     */
    private String getARAmont(DataRow record) throws WorkingException {
        String ARAmont = "";
        int cusType = record.getInt("CusType_");
        double arAmount;
        if (cusType == 0) {
            String cusCode = record.getString("CusCode_");
            ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", cusCode));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            arAmount = -svr.dataOut().head().getDouble("ARAmount_");
        } else if (cusType == 1) {
            String cardNo = record.getString("CardNo_");
            ServiceSign svr = CrmServices.TAppVipCard.getARAmount.callLocal(this, DataRow.of("CardNo_", cardNo));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            arAmount = -svr.dataOut().head().getDouble("ARAmount_");
        } else {
            return Lang.as("（空）");
        }
        // Concatenating the double uses Java's default formatting, so whole amounts show a
        // trailing ".0".
        ARAmont = "" + arAmount;
        return ARAmont;
    }

    /**
     * Returns the order to draft through the service, stores a success or failure message in the
     * modify buffer, and redirects to modify, which shows it. An empty tbNo returns the dialog
     * page with an error instead.
     */
    public IPage updateStatus0() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到在线订货单号！"));
                return jspPage;
            }

            ServiceSign svr = TradeServices.TAppTranOE.updateStatus0.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", String.format(Lang.as("单据撤销失败，原因：%s"), svr.message()));
            } else {
                buff.setValue("msg", Lang.as("单据撤销成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranOE.modify");
    }

    /**
     * Confirms the order. Buffer and redirect handling match updateStatus0, and the result message
     * goes to the modify page.
     */
    public IPage updateStatus1() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到在线订货单号！"));
                return jspPage;
            }
            ServiceSign svr = TradeServices.TAppTranOE.updateStatus1.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", String.format(Lang.as("单据生效失败，原因：%s"), svr.message()));
            } else {
                buff.setValue("msg", Lang.as("单据生效成功！"));
            }
            return new RedirectPage(this, "TFrmTranOE.modify");
        }
    }

    /**
     * Voids the order. Buffer and redirect handling match updateStatus0.
     */
    public IPage updateStatus3() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到在线订货单号！"));
                return jspPage;
            }
            ServiceSign svr = TradeServices.TAppTranOE.updateStatus3.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", String.format(Lang.as("单据作废失败，原因：%s"), svr.message()));
            } else {
                buff.setValue("msg", Lang.as("单据作废成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranOE.modify");
    }

    /**
     * AJAX save from the phone edit page. The posted JSON holds head values and lines with It_,
     * Num_ and Remark_. They are merged into a fresh download of the order and saved through the
     * modify service, and the JSON ResultMessage is written to the response.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo;
        // tbNo is read straight from the buffer here, and the buffer is closed before the service
        // calls.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 先调用 download 查询单据是否存在
        LocalService svr1 = new LocalService(this, TradeServices.TAppTranOE.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        // Saving a fresh download keeps fields the page did not post; only head values present in
        // the posted head overwrite the stored ones.
        DataSet dataOut = svr1.dataOut();
        // 只复制表头数据
        dataOut.head().copyValues(dataSet.head());

        // Only these three line fields are copied from the post, so prices, discounts and free
        // flags stay as stored on the server.
        FieldDefs defs = new FieldDefs();
        List.of("It_", "Num_", "Remark_").forEach(code -> defs.add(code));
        dataSet.first();
        while (dataSet.fetch()) {
            // A posted line number not found in the order aborts the whole save with a message,
            // before anything is sent to the modify service.
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
            // Free lines carry their whole quantity as spare quantity and no amount. Other lines
            // get amount = Num_ × OriUP_ rounded by Utils.roundTo; for example 3 × 12.5 gives
            // 37.5.
            if (dataOut.getBoolean("IsFree_")) {
                dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                dataOut.setValue("OriAmount_", 0);
            } else {
                dataOut.setValue("SpareNum_", 0);
                dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
            }
        }
        ServiceSign svr = TradeServices.TAppTranOE.modify.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr.message());
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * AJAX delete of one order line, named by the "it" request parameter. A missing tbNo throws
     * DataValidateException out of the method; service results are written to the response as a
     * ResultMessage.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到在线订货单号！"), "".equals(tbNo));

            ServiceSign svr = TradeServices.TAppTranOE.deleteBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail())
                rm.setMessage(svr.message());
            else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
        }

        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Edit page for a single order line built by BuildModifyRecord, which downloads and saves
     * through the given download and modify services. Only quantity and remark are editable.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOE", Lang.as("在线订货单"));
        header.addLeftMenu("TFrmTranOE.modify", Lang.as("修改在线订货单"));
        header.setPageTitle(Lang.as("修改在线订货单单身"));

        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                var headIn = search.current();
                jspPage.addScriptFile("js/ord/oe/TFrmTranOE_modifyBody.js");
                jspPage.addScriptCode(html -> {
                    // Status_ is passed to the page script so it can lock the line form when the
                    // order is not a draft.
                    html.print("page_main(%s);", headIn.getInt("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical search, DataRow record) {
                // Description and spec are joined with a full-width comma, and the spec part is
                // skipped when empty.
                new StringField(search, Lang.as("品名规格"), "descSpec")
                        .createText((rs, html) -> {
                            var descSpec = rs.getString("Desc_");
                            var spec = rs.getString("Spec_");
                            if (!"".equals(spec))
                                descSpec += "，" + spec;
                            html.println(descSpec);
                        })
                        .setReadonly(true);
                new StringField(search, Lang.as("单位"), "Unit_").setReadonly(true);
                new DoubleField(search, Lang.as("数量"), "Num_").setOninput("Num_oninput()").setOnclick("this.select()");
                new DoubleField(search, Lang.as("标准价"), "GoodUP_").setReadonly(true);
                new DoubleField(search, Lang.as("折数"), "Discount_").setReadonly(true);
                new DoubleField(search, Lang.as("单价"), "OriUP_").setReadonly(true);
                new DoubleField(search, Lang.as("金额"), "OriAmount_").setReadonly(true);
                new DoubleField(search, Lang.as("赠品数量"), "SpareNum_").setReadonly(true);
                new BooleanField(search, Lang.as("赠品"), "IsFree_").setReadonly(true);
                new StringField(search, Lang.as("备注"), "Remark_");
            }

            @Override
            public void beforePost(DataSet dataIn) {
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("维护在线订货单单身"));
            }
        }.build(jspPage, this, "TFrmTranOE", "TAppTranOE.download", "TAppTranOE.modify");
    }

    /**
     * Redirect-style line delete used from the edit page. It reports the result through the modify
     * buffer's "msg" instead of a JSON response and does not check tbNo before calling the
     * service.
     */
    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");

            ServiceSign svr = TradeServices.TAppTranOE.deleteBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", Lang.as("删除成功！"));
        }
        return new RedirectPage(this, "TFrmTranOE.modify");
    }

    /**
     * Starts a new order. It empties the appendHead buffer so an old customer code cannot be
     * reused, then configures the customer selection page to return its choice to appendHead.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.appendHead")) {
            buff.clear();
        }

        // selectTarget names the page the selection returns to, and proirPage names the page to go
        // back to; salesMode is set to "0".
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            buff.setValue("selectTarget", "TFrmTranOE.appendHead");
            buff.setValue("proirPage", "TFrmTranOE");
            buff.setValue("selectTitle", Lang.as("选择客户"));
        }

        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * Creates the order head for the customer chosen on SelectCusInfo and opens it in modify.
     * Errors are sent back to the selection page through its "msg" buffer entry.
     */
    public IPage appendHead() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.appendHead")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
                // The customer code is read from the appendHead buffer, which appendStep1 emptied,
                // so an empty value means no customer was chosen since then.
                String cusCode = jspPage.getValue(buff1, "code");
                if ("".equals(cusCode)) {
                    buff2.setValue("msg", Lang.as("客户代码不允许为空"));
                    return new RedirectPage(this, "SelectCusInfo");
                }

                var svr = appTranOE.append(this, DataRow.of("CusCode_", cusCode));
                if (svr.isFail()) {
                    buff2.setValue("msg", svr.message());
                    return new RedirectPage(this, "SelectCusInfo");
                }

                // The new order number from the service head is passed to modify as a URL
                // parameter.
                String tbNo = svr.head().getString("TBNo_");
                return new RedirectPage(this, String.format("TFrmTranOE.modify?tbNo=%s", tbNo));
            }
        }
    }

    /**
     * Opens the shared product selection page for this form. The customer code comes straight from
     * Redis under the owner page's buffer key, where modify's updateBuffer stored it.
     */
    @Override
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranOE.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("CusCode_", buff.getString("cusCode"));
    }

    /**
     * Called back by the product selection page with the picked items. Each item is merged into
     * the downloaded order by part code and free flag, with quantities in boxes or units and
     * prices from the customer price chain. Plugins then run, the order is saved, and the outcome
     * and line count go to the shopping handle and the cart record. An empty item list returns at
     * once with no message.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        if (items.size() == 0)
            return;

        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    sh.addMessage(Lang.as("缓存出错，找不到在线订货单号！"));
                    return;
                }

                ServiceSign svr1 = TradeServices.TAppTranOE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }

                DataSet dataDE = svr1.dataOut();
                String cusCode = dataDE.head().getString("CusCode_");
                GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                // Prices are prepared in one batch for items that are not yet in the order, so the
                // price lookups for new lines below can be served from that batch.
                items.forEach(item1 -> {
                    String partCode1 = item1.getPartCode();
                    boolean spareStatus1 = item1.isSpare();
                    if (!dataDE.locate("PartCode_;IsFree_", partCode1, spareStatus1))
                        price.prepare(partCode1);
                });

                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    // SelectProduct returns the product's standard price, box rate and box-sales
                    // flag for this customer; a failure stops the whole batch before anything is
                    // saved.
                    ServiceSign svr2 = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of("Code_", partCode, "CusCode_", cusCode));
                    if (svr2.isFail()) {
                        sh.addMessage(svr2.message());
                        return;
                    }
                    DataSet dataSet = svr2.dataOut();
                    boolean spareStatus = item.isSpare();
                    double num = item.getNum();
                    double rate1 = dataSet.getDouble("Rate1_");
                    // An existing line with the same part and free flag is updated instead of
                    // adding a duplicate line.
                    if (dataDE.locate("PartCode_;IsFree_", partCode, spareStatus)) {
                        // With modifyNum=true the picked quantity replaces the line quantity, and
                        // the remark is taken from the item.
                        if (Boolean.parseBoolean(getRequest().getParameter("modifyNum"))) {
                            dataDE.setValue("Num_", num);
                            dataDE.setValue("Remark_", item.getRemark());
                        } else if (dataSet.getBoolean("BoxSales_")) {
                            // For box sales, the existing quantity is rounded up to whole boxes
                            // before adding boxes. With Num_ 14 and Rate1_ 12, ceil gives 2, and
                            // adding 1 box yields (2 + 1) × 12 = 36.
                            int num1 = Utils.ceil(dataDE.getDouble("Num_") / rate1);
                            dataDE.setValue("Num_", (num1 + num) * rate1);
                            dataDE.setValue("BoxSales_", true);
                        } else {
                            dataDE.setValue("Num_", dataDE.getDouble("Num_") + num);
                        }
                        // Spare quantity follows the new quantity for free lines and is 0 for
                        // others.
                        dataDE.setValue("SpareNum_", spareStatus ? dataDE.getDouble("Num_") : 0);
                    } else {
                        dataDE.append();
                        dataDE.setValue("GoodUP_", dataSet.getDouble("GoodUP_"));

                        // Unit price falls back through the customer price, last price and base
                        // price, and then to the standard price when none of them yields a value.
                        dataDE.setValue("OriUP_", price.of(partCode).orGetCCPrice(0D).orGetLastPrice().orGetBasePrice().orElse(dataDE.getDouble("GoodUP_")));
                        // Discount is unit price over standard price, for example 8 / 10 = 0.8;
                        // when either price is zero the discount is 1 to avoid dividing by zero.
                        if (dataDE.getDouble("OriUP_") != 0D && dataDE.getDouble("GoodUP_") != 0D)
                            dataDE.setValue("Discount_", dataDE.getDouble("OriUP_") / dataDE.getDouble("GoodUP_"));
                        else
                            dataDE.setValue("Discount_", 1);

                        // For box-sales products the picked count is in boxes, so 2 boxes with
                        // Rate1_ 12 gives Num_ 24; otherwise it is taken as units.
                        if (dataSet.getBoolean("BoxSales_")) {
                            dataDE.setValue("Num_", num * rate1);
                            dataDE.setValue("BoxSales_", true);
                        } else {
                            dataDE.setValue("Num_", num);
                            dataDE.setValue("BoxSales_", false);
                        }

                        dataDE.setValue("IsFree_", spareStatus);
                        dataDE.setValue("SpareNum_", spareStatus ? dataDE.getDouble("Num_") : 0);
                        dataDE.setValue("PartCode_", partCode);
                    }
                    // The remark is taken from the picked item for both new and existing lines,
                    // replacing any earlier remark.
                    dataDE.setValue("Remark_", item.getRemark());
                    dataDE.post();
                }

                try {
                    // Plugins run after all lines are merged and before saving, so they see and
                    // may change the complete order.
                    for (var item : PluginFactory.getPlugins(this, Plugin_TFrmTranOE_appendBody.class)) {
                        item.appendBody_beforeCall(this, dataDE);
                    }
                } catch (DataException e) {
                    sh.addMessage(e.getMessage());
                    return;
                }

                ServiceSign svr3 = TradeServices.TAppTranOE.modify.callLocal(this, dataDE);
                if (svr3.isFail()) {
                    sh.addMessage(svr3.message());
                    return;
                }

                sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
                sh.setResult(true);
                sh.setNum(dataDE.size());
                // The cart record is written with the new line count so the shopping page shows
                // how many lines the order holds.
                Application.getBean(this, ShoppingImpl.class).write(TBType.OE, tbNo, dataDE.size());
            }
        } catch (PartNotFindException | CusNotFindException | WorkingException | DataValidateException e) {
            log.error(e.getMessage(), e);
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Turns a confirmed member order into a retail document. It imports the order lines, builds a
     * draft head with fixed payment, currency and tax values, merges lines through copyDataToBE,
     * and sums the amount. It then appends the document and opens it in its edit page with the new
     * number in that page's buffer.
     */
    public IPage pushToBE() throws CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
                String tbNo_OE = jspPage.getValue(buff1, "tbNo");
                if ("".equals(tbNo_OE)) {
                    buff1.setValue("msg", Lang.as("在线订货单号不允许为空！"));
                    return new RedirectPage(this, "TFrmTranOE.modify");
                }

                ServiceSign svr1 = TradeServices.TAppTranBE.importFromOE.callLocal(this, DataRow.of("TBNo_", tbNo_OE));
                if (svr1.isFail()) {
                    buff1.setValue("msg", svr1.message());
                    return new RedirectPage(this, "TFrmTranOE.modify");
                }
                DataSet dataOut1 = svr1.dataOut();

                DataSet dataIn2 = new DataSet();
                DataRow headIn2 = dataIn2.head();
                // The retail head gets a new GUID and today's date, and ManageNo_ holds the online
                // order number so the retail document can be traced back to it.
                headIn2.setValue("ID_", Utils.newGuid());
                headIn2.setValue("TB_", TBType.BE.name());
                headIn2.setValue("TBDate_", new FastDate());//单号日期
                headIn2.setValue("ManageNo_", tbNo_OE);//管理编号
                headIn2.setValue("Remark_", dataOut1.head().getString("Remark_"));
                String whCode = DefaultCWCode.getString(this);
                headIn2.setValue("WHCode_", whCode);
                String cardNo = dataOut1.head().getString("CardNo_");
                // Retail documents need a member card; an order without one is sent back to modify
                // with a message.
                if ("".equals(cardNo)) {
                    buff1.setValue("msg", Lang.as("会员卡号为空，无法生成零售单！"));
                    return new RedirectPage(this, "TFrmTranOE.modify");
                }
                headIn2.setValue("CardNo_", cardNo);
                String cusCode;
                // Failure to resolve the customer behind the card is shown on this page instead of
                // redirecting.
                try {
                    cusCode = getCusCodeByCard(cardNo);
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
                headIn2.setValue("CusCode_", cusCode);
                boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                // The customer's salesman is looked up even when the option is off, so a card
                // whose customer is not in the cache throws CusNotFindException out of the method.
                var salesCode = cusList.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getSalesCode_();
                if (salesValueByCusInfo)
                    headIn2.setValue("SalesCode_", salesCode);
                else
                    headIn2.setValue("SalesCode_", this.getUserCode());//建档业务
                headIn2.setValue("PayType_", 1);//付款方式
                headIn2.setValue("OrdType_", 0);//付款属性
                headIn2.setValue("Currency_", "CNY");//币别
                headIn2.setValue("Tax_", 0);//税别
                headIn2.setValue("ExRate_", 1);//汇率
                headIn2.setValue("TBDate_", new FastDate());//建档日期
                headIn2.setValue("Status_", 0);//状态
                headIn2.setValue("Final_", false);

                copyDataToBE(dataOut1, dataIn2);

                SumRecord sum = new SumRecord(dataIn2);
                sum.addField("OriAmount_");
                sum.run();

                // The head total is the sum of the line amounts computed in copyDataToBE, so free
                // lines add nothing.
                headIn2.setValue("TOriAmount_", sum.getValue("OriAmount_"));
                headIn2.setValue("CashAmount_", 0);//现金支付
                headIn2.setValue("GiveAmount_", 0);

                ServiceSign svr2 = TradeServices.TAppTranBE.append.callLocal(this, dataIn2);
                if (svr2.isFail()) {
                    buff1.setValue("msg", svr2.message());
                    return new RedirectPage(this, "TFrmTranOE.modify");
                }
                DataSet dataOut2 = svr2.dataOut();
                // The new retail number goes into the retail edit buffer, where that page reads it
                // with the success message.
                buff2.setValue("tbNo", dataOut2.head().getString("TBNo_"));
                buff2.setValue("msg", Lang.as("在线订货单成功生成零售单"));
                return new RedirectPage(this, "TFrmTranBE.modify");
            }
        }
    }

    /**
     * Resolves the customer code linked to a member card through the service; a failure throws
     * WorkingException with the service message.
     */
    private String getCusCodeByCard(String cardNo) throws WorkingException {
        ServiceSign svr = TradeServices.TAppTranOE.getCusCodeByCard.callLocal(this, DataRow.of("CardNo_", cardNo));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut().head().getString("CusCode_");
    }

    /**
     * Copies order lines into the retail dataset, merging lines that share part code, special
     * order number and free state. Num1_ is the box count Num_ / Rate1_, and OriAmount_ is
     * recomputed after each source line.
     */
    private void copyDataToBE(DataSet dataOut1, DataSet dataIn2) {
        dataOut1.first();
        while (dataOut1.fetch()) {
            var partCode = dataOut1.getString("PartCode_");
            var spNo = dataOut1.getString("SPNo_");
            var isFree = dataOut1.getDouble("SpareNum_") > 0;
            // A repeat of an already copied part adds its quantity; with Num_ 24, a second line of
            // 6 and Rate1_ 12, Num_ becomes 30 and Num1_ 2.5.
            if (dataIn2.locate("PartCode_;SPNo_;IsFree_", partCode, spNo, isFree)) {// 定位找相同的商品，并且判断之前有没有相同的赠品
                dataIn2.edit();
                dataIn2.setValue("Num_", dataIn2.getDouble("Num_") + dataOut1.getDouble("Num_"));
                dataIn2.setValue("Num1_", dataIn2.getDouble("Num_") / dataIn2.getDouble("Rate1_"));
                dataIn2.setValue("Remark_", dataOut1.getString("Remark_"));
            } else {
                dataIn2.append();
                // The line number is the record number, so new lines are numbered 1, 2, 3 in
                // append order.
                dataIn2.setValue("It_", dataIn2.recNo()); // 录入序号
                dataIn2.setValue("CWCode_", dataIn2.head().getString("WHCode_"));
                dataIn2.setValue("PartCode_", partCode);
                dataIn2.setValue("Desc_", dataOut1.getString("Desc_"));
                dataIn2.setValue("Spec_", dataOut1.getString("Spec_"));
                dataIn2.setValue("Num_", dataOut1.getDouble("Num_"));
                dataIn2.setValue("Unit_", dataOut1.getString("Unit_"));
                dataIn2.setValue("Unit1_", dataOut1.getString("BoxUnit_"));
                dataIn2.setValue("Rate1_", dataOut1.getDouble("BoxNum_"));
                dataIn2.setValue("SpareNum_", dataOut1.getDouble("SpareNum_"));
                dataIn2.setValue("IsFree_", dataIn2.getDouble("SpareNum_") > 0);
                dataIn2.setValue("GoodUP_", dataOut1.getDouble("GoodUP_"));
                dataIn2.setValue("Discount_", dataOut1.getDouble("Discount_"));
                dataIn2.setValue("OriUP_", dataOut1.getDouble("OriUP_"));
                dataIn2.setValue("Remark_", dataOut1.getString("Remark_"));
                // A zero box rate is replaced by 1 so the box count division below and in later
                // merges cannot divide by zero.
                if (dataIn2.getDouble("Rate1_") == 0)
                    dataIn2.setValue("Rate1_", 1);
                dataIn2.setValue("Num1_", dataIn2.getDouble("Num_") / dataIn2.getDouble("Rate1_"));
                dataIn2.setValue("UPControl_", dataOut1.getInt("UPControl_"));
                dataIn2.setValue("CurStock_", dataOut1.getDouble("Stock_"));
                dataIn2.setValue("CostUP_", 0);//成本单价
                dataIn2.setValue("Finish_", 0);
                dataIn2.setValue("Final_", false);
                dataIn2.setValue("Status_", 0);
            }
            // Free lines carry no amount; others get quantity × unit price, for example 30 × 4.5 =
            // 135.
            if (!dataIn2.getBoolean("IsFree_"))
                dataIn2.setValue("OriAmount_", dataIn2.getDouble("Num_") * dataIn2.getDouble("OriUP_"));
            else
                dataIn2.setValue("OriAmount_", 0);
        }
    }

    /**
     * Turns a confirmed customer order into a sales order. It imports the lines and builds the
     * head with customer, currency, rate, freight and salesman, merges lines through copyDataToOD,
     * and sums the amount. It then appends the order and opens it in the sales order edit page.
     */
    public IPage pushToOD() throws CusNotFindException, WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
                String tbNo_OE = jspPage.getValue(buff1, "tbNo");
                if ("".equals(tbNo_OE)) {
                    buff1.setValue("msg", Lang.as("在线订货单号不允许为空！"));
                    return new RedirectPage(this, "TFrmTranOE.modify");
                }

                ServiceSign svr1 = TradeServices.TAppTranOD.importFromOE.callLocal(this, DataRow.of("TBNo_", tbNo_OE));
                if (svr1.isFail()) {
                    buff1.setValue("msg", svr1.message());
                    return new RedirectPage(this, "TFrmTranOE.modify");
                }
                DataSet dataOut1 = svr1.dataOut();
                //拷贝头信息
                DataSet dataIn2 = new DataSet();
                DataRow headIn2 = dataIn2.head();
                headIn2.setValue("TB_", TBType.OD.name());
                headIn2.setValue("TBDate_", new FastDate()); //单号日期
                // CusOrdNo_ records the online order number, and the delivery date is set three
                // days after today.
                headIn2.setValue("CusOrdNo_", tbNo_OE);
                headIn2.setValue("OutDate_", new FastDate().inc(Datetime.DateType.Day, 3)); //交货日期
                headIn2.setValue("Remark_", dataOut1.head().getString("Remark_"));
                headIn2.setValue("ManageNo_", dataOut1.head().getString("ManageNo_"));
                // The user's local default outbound warehouse is preferred; when it is empty the
                // corp default warehouse is used.
                String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
                if ("".equals(localWHCode))
                    localWHCode = DefaultCWCode.getString(this);
                headIn2.setValue("WHCode_", localWHCode);

                String cusCode = dataOut1.head().getString("CusCode_");
                if ("".equals(cusCode)) {
                    buff1.setValue("msg", Lang.as("客户代码为空，无法抛转成销售订单！"));
                    return new RedirectPage(this, "TFrmTranOE.modify");
                }

                // A customer code that no longer matches a customer record throws
                // CusNotFindException out of the method instead of redirecting.
                CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
                headIn2.setValue("CusCode_", cusCode);//客户编号
                headIn2.setValue("RecCode_", cusCode);//收货方

                boolean currencyRateControl = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                // With the currency-rate menu enabled the customer's own currency is used;
                // otherwise the corp default currency. The rate comes from that currency's
                // NewRate_, or 1 when the currency record is not found.
                if (currencyRateControl) {
                    headIn2.setValue("Currency_", entity.getCurrency_());//币别
                } else {
                    var code = currencyRate.getDefaultCurrency(this);
                    headIn2.setValue("Currency_", code);//币别
                }
                headIn2.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn2.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1d));
                boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);
                var salesCode = entity.getSalesCode_();
                var freightWay = entity.getFreightWay_();
                headIn2.setValue("FreightWay_", freightWay);
                // With SalesValueByCusInfo on, the customer's salesman is used; otherwise the
                // current user.
                if (salesValueByCusInfo)
                    headIn2.setValue("SalesCode_", salesCode);
                else
                    headIn2.setValue("SalesCode_", this.getUserCode());//业务员

                copyDataToOD(dataOut1, dataIn2);

                SumRecord sum = new SumRecord(dataIn2);
                sum.addField("OriAmount_");
                sum.run();

                headIn2.setValue("TOriAmount_", sum.getValue("OriAmount_"));

                ServiceSign svr2 = TradeServices.TAppTranOD_append.execute.callLocal(this, dataIn2);
                if (svr2.isFail()) {
                    buff1.setValue("msg", svr2.message());
                    return new RedirectPage(this, "TFrmTranOE.modify");
                }
                DataSet dataOut2 = svr2.dataOut();
                // The new sales order number is stored in the sales order edit buffer together
                // with the success message shown there.
                buff2.setValue("tbNo", dataOut2.head().getString("TBNo_"));
                buff2.setValue("msg", Lang.as("在线订货单成功生成销售订单"));
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
        }
    }

    /**
     * Copies order lines into the sales order dataset, merging by part code, special order number
     * and free state like copyDataToBE. It also fills the sales order counters and keeps
     * CusPurNo_/CusPurIt_ pointing to the source order line.
     */
    private void copyDataToOD(DataSet dataOut1, DataSet dataIn2) {
        // When per-line warehouses are enabled, each line keeps the warehouse from the order line;
        // otherwise every new line uses the head warehouse.
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        dataOut1.first();
        while (dataOut1.fetch()) {
            var partCode = dataOut1.getString("PartCode_");
            var spNo = dataOut1.getString("SPNo_");
            var isFree = dataOut1.getDouble("SpareNum_") > 0;
            if (dataIn2.locate("PartCode_;SPNo_;IsFree_", partCode, spNo, isFree)) {// 定位找相同的商品，并且判断之前有没有相同的赠品
                dataIn2.edit();
                dataIn2.setValue("Num_", dataIn2.getDouble("Num_") + dataOut1.getDouble("Num_"));
                dataIn2.setValue("Num1_", dataIn2.getDouble("Num_") / dataIn2.getDouble("Rate1_"));
                dataIn2.setValue("Remark_", dataOut1.getString("Remark_"));
                // A merged line points to the last source line that was added to it.
                dataIn2.setValue("CusPurNo_", dataOut1.getString("TBNo_"));
                dataIn2.setValue("CusPurIt_", dataOut1.getString("It_"));
            } else {
                dataIn2.append();
                dataIn2.setValue("It_", dataIn2.recNo()); // 录入序号
                if (cwctrl)
                    dataIn2.setValue("CWCode_", dataOut1.getString("CWCode_"));
                else
                    dataIn2.setValue("CWCode_", dataIn2.head().getString("WHCode_"));
                dataIn2.setValue("PartCode_", dataOut1.getString("PartCode_")); //商品代码
                dataIn2.setValue("Num_", dataOut1.getDouble("Num_")); //订货数量
                dataIn2.setValue("SpareNum_", dataOut1.getDouble("SpareNum_")); //赠品数量
                dataIn2.setValue("IsFree_", dataIn2.getDouble("SpareNum_") > 0);
                dataIn2.setValue("GoodUP_", dataOut1.getDouble("GoodUP_")); //标准价
                dataIn2.setValue("Discount_", dataOut1.getDouble("Discount_")); //折数
                dataIn2.setValue("OriUP_", dataOut1.getDouble("OriUP_")); //单价
                dataIn2.setValue("Remark_", dataOut1.getString("Remark_"));
                dataIn2.setValue("CusPurNo_", dataOut1.getString("TBNo_"));
                dataIn2.setValue("CusPurIt_", dataOut1.getString("It_"));
                dataIn2.setValue("Desc_", dataOut1.getString("Desc_"));
                dataIn2.setValue("Spec_", dataOut1.getString("Spec_"));
                dataIn2.setValue("Unit_", dataOut1.getString("Unit_"));
                dataIn2.setValue("Unit1_", dataOut1.getString("BoxUnit_")); //包装单位
                dataIn2.setValue("Rate1_", dataOut1.getDouble("BoxNum_"));  //箱容
                // A zero box rate becomes 1 so the box count, for example 24 / 12 = 2, never
                // divides by zero.
                if (dataIn2.getDouble("Rate1_") == 0)
                    dataIn2.setValue("Rate1_", 1);
                dataIn2.setValue("Num1_", dataIn2.getDouble("Num_") / dataIn2.getDouble("Rate1_"));//箱数
                dataIn2.setValue("UPControl_", dataOut1.getInt("UPControl_"));
                dataIn2.setValue("OutDate_", dataIn2.head().getFastDate("OutDate_"));
                dataIn2.setValue("CurStock_", dataOut1.getDouble("Stock_"));
                dataIn2.setValue("OutNum_", 0); //已出数
                dataIn2.setValue("SpareOut_", 0); //已出赠品数
                dataIn2.setValue("RetNum_", 0); //已出退货数
                dataIn2.setValue("CostUP_", 0); //成本单价
                dataIn2.setValue("Finish_", 0); //结束代码
                dataIn2.setValue("MakeNum_", 0); //制单数
                dataIn2.setValue("InNum_", 0); //入库数
                dataIn2.setValue("MKFinish_", 0); //制单结束代码
                dataIn2.setValue("Final_", false); //底稿生效
                dataIn2.setValue("Status_", 0); //状态
                // Each new line gets its own GUID as update key, and the delivery date is copied
                // from the head.
                dataIn2.setValue("UpdateKey_", Utils.newGuid()); //底稿更新唯一码
                dataIn2.setValue("SPNo_", spNo);  //特殊订单编号
            }
            // Amount is recomputed after every merge; free lines stay at 0.
            if (!dataIn2.getBoolean("IsFree_"))
                dataIn2.setValue("OriAmount_", dataIn2.getDouble("Num_") * dataIn2.getDouble("OriUP_")); // 金额 = 数量 * 单价
            else
                dataIn2.setValue("OriAmount_", 0);
        }
    }

    /**
     * Turns a confirmed order of a CSM corp into outbound request documents through the CSM
     * service, then opens the request edit page. Failures return to modify with the message in its
     * buffer.
     */
    public IPage pushToOW() throws CusNotFindException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranOW.modify")) {
                String tbNo = jspPage.getValue(buff1, "tbNo");
                if ("".equals(tbNo)) {
                    buff1.setValue("msg", Lang.as("在线订货单号不允许为空！"));
                    return new RedirectPage(this, "TFrmTranOE.modify");
                }

                ServiceSign svr1 = CsmServices.SvrTranOW.importFromOE.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    buff1.setValue("msg", svr1.message());
                    return new RedirectPage(this, "TFrmTranOE.modify");
                }
                DataSet ds = svr1.dataOut();

                // A missing customer code stops the push before appendFromOE is called.
                String cusCode = ds.head().getString("CusCode_");
                if ("".equals(cusCode)) {
                    buff1.setValue("msg", Lang.as("客户代码为空，无法抛转成销售订单！"));
                    return new RedirectPage(this, "TFrmTranOE.modify");
                }

                ServiceSign svr = CsmServices.SvrTranOW.appendFromOE.callLocal(this, ds);
                if (svr.isFail()) {
                    buff1.setValue("msg", String.format(Lang.as("在线订货单成功生成出库申请单失败，原因：%s"), svr.message()));
                    return new RedirectPage(this, "TFrmTranOE.modify");
                }

                // The service returns its new numbers in "tbNos"; the text goes into the success
                // message and is passed to the target page as its tbNo parameter.
                String tbNos = svr.dataOut().head().getString("tbNos");
                buff2.setValue("msg", String.format(Lang.as("在线订货单成功生成出库申请单【%s】"), tbNos));
                return new RedirectPage(this, "FrmTranOW.modify").put("tbNo", tbNos);
            }
        }
    }

    /**
     * AJAX change of the entrust code on one order line. The line is named by "it" and the new
     * code by "code". Any exception, including service failures raised through elseThrow, becomes
     * the message of the JSON result instead of an error page.
     */
    public IPage saveEntrust() throws IOException, ServiceExecuteException {
        ResultMessage rm = new ResultMessage();
        String it = getRequest().getParameter("it");
        String code = getRequest().getParameter("code");
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOE.modify")) {
                String tbNo = buff.getString("tbNo");
                if ("".equals(tbNo)) {
                    rm.setMessage(Lang.as("单号不能为空"));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // 根据单号下载资料
                DataSet dataOut = TradeServices.TAppTranOE.download.callLocal(this, DataRow.of("TBNo_", tbNo)).elseThrow();
                // Ownership can be changed only while Process_ is 0; later progress values are
                // rejected before any entrust lookup.
                if (dataOut.head().getInt("Process_") != 0) throw new WorkingException(Lang.as("当前不是等待出货状态，请勿变更订单归属！"));
                dataOut.first();
                // When the line is found, the part's current entrust group and code are compared
                // with the group of the chosen entrust code; when the line is not found the order
                // is still saved unchanged except for the isCsm flag.
                if (dataOut.locate("It_", it)) {
                    String partCode = dataOut.getString("PartCode_");
                    var partEntrust = CsmServices.SvrEntrustCus.getPartEntrust.callLocal(this, DataRow.of("partCode", partCode)).elseThrow();
                    String partGroup = partEntrust.getString("group_code_");
                    String partEnCode = partEntrust.getString("code_");
                    var bEntrust = CsmServices.SvrEntrustCus.download.callLocal(this, DataRow.of("code_", code)).elseThrow();
                    String bGroup = bEntrust.getString("group_code_");
                    // 系统现有订单代码不为空的情况要账套做判断；系统现有订单代码为空的情况直接判断集团分组代码
                    if (!partEnCode.equals(code) && Utils.isEmpty(partGroup) && Utils.isEmpty(bGroup) || !partGroup.equals(bGroup)) {
                        throw new WorkingException(String.format(Lang.as("商品【%s】的所属企业【%s】与【%s】, 不是同集团下的企业！"), partCode, partEntrust.getString("short_name_"), bEntrust.getString("short_name_")));
                    }
                    dataOut.setValue("EntrustCode_", code);
                }
                // 处理当前的订单
                dataOut.head().setValue("isCsm", true);
                TradeServices.TAppTranOE.modify.callLocal(this, dataOut).isOkElseThrow();
                rm.setResult(true);
                rm.setMessage(Lang.as("修改成功！"));
            }
        } catch (Exception e) {
            rm.setMessage(e.getMessage());
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Dispatches a function id to the handler chosen by the base class's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
