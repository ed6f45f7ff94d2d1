/*
 * Builds an e-commerce order reconciliation page with a desktop grid view, a phone card view and a
 * detail page for one order. Both list views bind a search form to the same per-user buffer keyed
 * "FrmTradeBill", send the form row to the SvrTradeBill search service, render the returned rows
 * and total the order and share amounts. Each order number links to download, passing tbNo and
 * supCorpNo. download reads those values through its own buffer, calls the SvrTradeBill download
 * service, and hands the head to setTradeInfo and the rows to setPartInfo. Each view shows a "msg"
 * value stored in the buffer once, then clears it.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.phone.Block102;
import cn.cerc.ui.phone.Block112;
import cn.cerc.ui.phone.Block604;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.sytenix.ord.services.TranOCUserProfit;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the form under module TOrd behind the sell.order.wholesale permission; prototype scope
 * makes Spring create a new instance each time the bean is requested.
 */
@Webform(module = "TOrd", name = "电商订单对账", group = MenuGroupEnum.选购菜单)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class FrmTradeBill extends CustomForm {

    /**
     * Supplies the image sources used in setPartInfo: the default left logo, the Taobao icon and
     * the gift icon.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Desktop entry point: help text, a required date-range search defaulting to the last 30 days,
     * a result grid, and amount totals in the toolbar.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("网单对账"));

        UIToolbar toolbar = jspPage.getToolBar(this);

        // The share amount is only displayed here and arrives from the service as MarAmount_; for
        // example, retail 100, cost 60, ratio 0.5 and quantity 2 give ((100 - 60) * 0.5 + 60) * 2
        // = 160.
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("上游确认客户收货自动计算分成"));
        section1.addLine(Lang.as("计算公式：分成金额 = （（零售价 - 进货价）* 分成比例 + 进货价）* 数量"));

        // The buffer key matches the one in execute_phone, so search values persist per user
        // across both views; try-with-resources closes the buffer on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTradeBill")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(//
                    style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)));
            // The defaults are set before loadConfig and readAll so that submitted values replace
            // them; for example, on 10 March the range starts at 8 February.
            search.dataRow().setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -30));
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 查询清单
            ServiceSign svr = TradeServices.SvrTradeBill.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据清单
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            // Each order number links to download and carries that row's TBNo_ and SupCorpNo_,
            // which download needs to find the order and its supplier.
            StringField col1 = new StringField(grid, Lang.as("订单单号"), "TBNo_", 4);
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("FrmTradeBill.download");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("supCorpNo", record.getString("SupCorpNo_"));
            });
            new DateField(grid, Lang.as("订单日期"), "TBDate_").setAlign("center");
            new DoubleField(grid, Lang.as("订单金额"), "TOriAmount_", 3);
            new DoubleField(grid, Lang.as("分成金额"), "MarAmount_", 4);
            new BooleanField(grid, Lang.as("是否付款"), "IsPay_", 4);

            //数据汇总
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("MarAmount_");
            sum.addField("TOriAmount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据汇总"));
            new StrongItem(section2).setName(Lang.as("订单金额")).setValue(sum.getDouble("TOriAmount_"));
            new StrongItem(section2).setName(Lang.as("分成金额")).setValue(sum.getDouble("MarAmount_"));

            // The message is cleared after it is shown so it does not reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Phone entry point. It adds a text search plus receiving and payment filters, its date range
     * defaults to the first of the current month through today, and action posts the form back to
     * the main FrmTradeBill route.
     */
    public IPage execute_phone() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("网单对账"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTradeBill")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmTradeBill").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // Keys are the values sent as Receiving_: an empty string means no filter, "2"
            // received and "1" not received, matching the == 2 check when cards are rendered.
            Map<String, String> status = new HashMap<>();
            status.put("", Lang.as("全部"));
            status.put("2", Lang.as("已确认收货"));
            status.put("1", Lang.as("未确认收货"));
            search.addBlock(style.getString(Lang.as("是否收货"), "Receiving_").toMap(status).placeholder(Lang.as("请点击选择收货状态")));

            // The payment filter sends IsPay_ as the strings "true" or "false", or an empty string
            // for all.
            Map<String, String> items = new HashMap<>();
            items.put("", Lang.as("全部"));
            items.put("true", Lang.as("已结账"));
            items.put("false", Lang.as("未结账"));
            search.addBlock(style.getString(Lang.as("是否结账"), "IsPay_").toMap(items).placeholder(Lang.as("请点击选择结账状态")));
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate().getDate());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 查询清单
            ServiceSign svr = TradeServices.SvrTradeBill.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据清单
            UIGroupBox cardBox = new UIGroupBox(jspPage.getContent());
            // One card per row; the title is an HTML anchor whose text is the order number and
            // whose target is the same download link the desktop grid uses.
            while (dataOut.fetch()) {
                UrlRecord url = new UrlRecord();
                url.setName(dataOut.getString("TBNo_"));
                url.setSite("FrmTradeBill.download");
                url.putParam("tbNo", dataOut.getString("TBNo_"));
                url.putParam("supCorpNo", dataOut.getString("SupCorpNo_"));
                Block604 card = new Block604(cardBox);
                card.getTitle().setText(String.format("<a href='%s'>%s</a>", url.getUrl(), url.getName()));
                card.addItem(Lang.as("订单日期"), dataOut.getFastDate("TBDate_").getDate());
                card.addItem(Lang.as("订单金额"), dataOut.getDouble("TOriAmount_"));
                card.addItem(Lang.as("分成金额"), dataOut.getDouble("MarAmount_"));
                card.addItem(Lang.as("是否结账"), dataOut.getBoolean("IsPay_") ? Lang.as("已结账") : Lang.as("未结账"));
                // Only Receiving_ equal to 2 shows as received; any other value, including 1 or 0,
                // shows as not received.
                card.addItem(Lang.as("是否收货"), dataOut.getInt("Receiving_") == 2 ? Lang.as("已收货") : Lang.as("未收货"));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("上游确认客户收货自动计算分成"));
            section1.addLine(Lang.as("计算公式：分成金额 = （（零售价 - 进货价）* 分成比例 + 进货价）* 数量"));

            //数据汇总
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("MarAmount_");
            sum.addField("TOriAmount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据汇总"));
            new StrongItem(section2).setName(Lang.as("订单金额")).setValue(sum.getDouble("TOriAmount_"));
            new StrongItem(section2).setName(Lang.as("分成金额")).setValue(sum.getDouble("MarAmount_"));

            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("结账汇总"));
            // SumPaid, Paid and Unpaid come from the result head, not from summing the cards.
            new StrongItem(section3).setName(Lang.as("总金额")).setValue(dataOut.head().getDouble("SumPaid"));
            new StrongItem(section3).setName(Lang.as("已结账金额")).setValue(dataOut.head().getDouble("Paid"));
            new StrongItem(section3).setName(Lang.as("未结账金额")).setValue(dataOut.head().getDouble("Unpaid"));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Detail page for one order. A left menu entry leads back to the list, and it uses its own
     * buffer key, separate from the list views.
     */
    public IPage download() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTradeBill", Lang.as("网单对账"));
        header.setPageTitle(Lang.as("网单详情"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTradeBill.download")) {

            jspPage.addScriptCode(html -> html.print("block301_showDescSpec();"));

            // Without an order number the page stops with an error and never calls the download
            // service.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的网单单号"));
                return jspPage;
            }

            String supCorpNo = jspPage.getValue(buff, "supCorpNo");

            // The head of the service input carries the order number and the supplier company;
            // exec returns false when the call fails, and its message is shown.
            LocalService svr = new LocalService(this, TradeServices.SvrTradeBill.download.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("SupCorpNo_", supCorpNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataRow record = dataOut.head();

            // The head row fills the order section and the data rows fill the goods section; the
            // supplier passed on comes from the request, not from the head.
            setTradeInfo(jspPage, record);
            setPartInfo(jspPage, dataOut, supCorpNo);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("计算公式：分成金额 = （（零售价 - 进货价）* 分成比例 + 进货价）* 数量"));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Renders the head fields as label/value rows; the amounts are written with getString, so they
     * appear as stored rather than formatted.
     */
    private void setTradeInfo(UICustomPage jspPage, DataRow record) {
        Block102 title = new Block102(jspPage.getContent());
        title.getTitle().setText(Lang.as("订单信息"));

        UIGroupBox box = new UIGroupBox(jspPage.getContent());

        new Block112(box).setLeftText(Lang.as("网上单号："))
                .setRightText(record.getString("ManageNo_"));
        new Block112(box).setLeftText(Lang.as("单据日期："))
                .setRightText(record.getFastDate("TBDate_").getDate());
        new Block112(box).setLeftText(Lang.as("订单金额："))
                .setRightText(record.getString("TOriAmount_"));
        new Block112(box).setLeftText(Lang.as("分成金额："))
                .setRightText(record.getString("MarAmount_"));

        // The share ratio is not part of the service output; it is looked up for the head's
        // SupCorpNo_ and formatted with floatToStr.
        String supCorpNo = record.getString("SupCorpNo_");
        double margin = TranOCUserProfit.getProfitMargin(this, supCorpNo);
        new Block112(box).setLeftText(Lang.as("分成比例："))
                .setRightText(Utils.floatToStr(margin));
    }

    /**
     * Renders one block per order line. Logo precedence is the part's own icon, then the
     * supplier's first iconImage file, then the configured default.
     */
    private void setPartInfo(UICustomPage jspPage, DataSet dataOut, String supCorpNo) {
        Block102 caption = new Block102(jspPage.getContent());
        caption.getTitle().setText(Lang.as("商品信息"));

        UIGroupBox box = new UIGroupBox(jspPage.getContent());

        String supInfoLogo = imageConfig.BLOCK301_LEFT();
        MyOss myOss = new MyOss(this);
        // Only the first file link found is used; with no link, the configured default logo stays.
        DataSet setCorpFile = myOss.getFileLinkList(supCorpNo, null,
                supCorpNo, null, "iconImage", true, null, null, "", null);
        if (!setCorpFile.eof())
            supInfoLogo = setCorpFile.getString("url_");

        // Rewinds the cursor before the fetch loop, because the head and rows were read earlier.
        dataOut.first();
        while (dataOut.fetch()) {
            MallBlock block = new MallBlock(box);
            String partCode = dataOut.getString("PartCode_");

            // Runs one Mongo query per line; an empty result falls back to the supplier logo.
            String partInfoLogo = getSupPartLogo(supCorpNo, partCode);
            if ("".equals(partInfoLogo))
                block.getLeftIcon().setSrc(supInfoLogo);
            else
                block.getLeftIcon().setSrc(partInfoLogo);

            UIImage taobaoIcon = new UIImage();
            UrlRecord url = block.getOperator();
            // The Taobao icon and the operator link are set only when the line has a ReadmeUrl_;
            // otherwise the operator URL is left untouched.
            String readmeUrl = dataOut.getString("ReadmeUrl_");
            if (!"".equals(readmeUrl)) {
                taobaoIcon.setSrc(imageConfig.TAOBAO());
                block.addIcon(taobaoIcon);
                url.setSite(readmeUrl);
            }

            // Free items get a gift icon, and their share amount below is shown as "0" whatever
            // MarginAmount_ holds.
            boolean isFree = dataOut.getBoolean("IsFree_");
            if (isFree) {
                UIImage giftIcon = new UIImage();
                giftIcon.setSrc(imageConfig.ZENG());
                block.addIcon(giftIcon);
            }

            // The spec is appended with a full-width comma only when it is non-empty, so "Cup"
            // with "500ml" becomes "Cup，500ml", while "Cup" with no spec stays "Cup".
            String title = dataOut.getString("Desc_");
            if (!"".equals(dataOut.getString("Spec_")))
                title += "，" + dataOut.getString("Spec_");
            block.setTitle(title);
            block.setRightText(Lang.as("进货"));

            block.add(Lang.as("订单价"), dataOut.getString("OriUP_"));
            block.add(Lang.as("数量"), dataOut.getString("Num_"));
            block.add(Lang.as("进货价"), dataOut.getString("GoodUP_"));
            block.add(Lang.as("分成金额"), isFree ? "0" : dataOut.getString("MarginAmount_"));
        }
    }

    /**
     * Looks up the part-info collection by supplier company and part code, with both values passed
     * through safeString before they go into the quoted filter, and returns iconImage_ of the
     * first match or an empty string when there is none.
     */
    private String getSupPartLogo(String supCorpNo, String partCode) {
        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getPartInfo());
        mongo.add("where corpNo_='%s' and partCode_='%s'", Utils.safeString(supCorpNo), Utils.safeString(partCode));
        mongo.open();

        return mongo.eof() ? "" : mongo.getString("iconImage_");
    }

    /**
     * Hands every function id to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
