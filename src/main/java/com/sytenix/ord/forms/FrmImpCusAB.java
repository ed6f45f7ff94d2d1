/*
 * Lets a user look up a downstream customer's purchase orders and turn one of them into a sales
 * order, across three pages. execute reads a date range and a required corporate number, calls the
 * search service and lists the matching orders. Each order links to download with its order number
 * and the searched corporate number. download fetches that order's lines, marks items that have no
 * supplier part, and totals quantity and amount; its footer button calls appendToBC. appendToBC
 * asks the service to create the sales order, stores a result message in the buffer named after
 * download, and redirects back there, where the message is shown once and then cleared.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.TradeServices;

/**
 * Spring's prototype scope gives a new form instance each time one is requested from the context.
 */
@Webform(module = "TOrd", name = "下游进货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmImpCusAB extends CustomForm {

    /**
     * Builds the search form and the order list; the service call runs on every visit, including
     * the first, using the default dates.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可点击搜索框对下游进货单进行查询"));

        // 存储网页用户操作的状态数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmImpCusAB")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmImpCusAB");

            // 日期范围默认为当天
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Both dates default to today, so an unchanged search covers only the current day; the
            // defaults are written before readAll is called.
            search.current().setValue(fdDateFrom.getField(), new FastDate());
            
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate());

            StringField fdCusCorpNo = new StringField(search, Lang.as("企业编号"), "CusCorpNo_");
            fdCusCorpNo.setPlaceholder(Lang.as("下游企业编号不允许为空"));
            // The service needs a corporate number, so the field is marked required and focused
            // first.
            fdCusCorpNo.setRequired(true);
            fdCusCorpNo.setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // Called only after every field and the button are declared, so the current row has a
            // value for each of them.
            search.readAll();

            // 开始查询
            ServiceSign svr = TradeServices.SvrImpCusAB.search.callLocal(this, search.current());
            // On failure the page shows only the service message, with no customer link and no
            // grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            
            DataSet dataOut = svr.dataOut();
            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.setCaption(Lang.as("客户信息"));
            UrlRecord link = section1.addUrl();
            // The head row of the result carries the customer's name and code; the link opens
            // CusInfo in a new tab with that code.
            link.setName(dataOut.head().getString("CusName_"));
            link.setSite("CusInfo");
            link.setTarget("_blank");
            link.putParam("code", dataOut.head().getString("CusCode_"));

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("单号"), "TBNo_");
            col1.setShortName("");
            col1.setAlign("center");

            DateField col2 = new DateField(grid, Lang.as("日期"), "TBDate_");
            col2.setAlign("center");

            DoubleField col3 = new DoubleField(grid, Lang.as("金额"), "TOriAmount_", 4);
            StringField col4 = new StringField(grid, Lang.as("备注"), "Remark_", 12);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // Built once per row: the order number comes from the row, but the corporate number
            // comes from the search row. For example, order X with searched number C links to
            // download with tbNo=X and cusCorpNo=C.
            opera.createUrl((record, url) -> {
                String tbNo = record.getString("TBNo_");
                String cusCorpNo = search.current().getString("CusCorpNo_");
                
                url.setSite("FrmImpCusAB.download");
                url.putParam("tbNo", tbNo);
                url.putParam("cusCorpNo", cusCorpNo);
            });

            // Phone lines are added only for phone clients; other clients keep the grid's default
            // column layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
            
            // A stored message is shown once and then reset to empty, so reloading the page does
            // not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the lines of one downstream order, plus a button that turns it into a sales order.
     */
    public IPage download() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("明细"));

        UIFooter footer = jspPage.getFooter();
        // The footer button posts to appendToBC, which reads from the same buffer this page uses.
        footer.addButton(Lang.as("生成销售单"), "FrmImpCusAB.appendToBC");

        // 存储网页用户操作的状态数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmImpCusAB.download")) {
            // 下载下游进货单上传的业务数据
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Each of the two keys is checked before the service call; a missing one ends the page
            // with its message and no grid.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("下游进货单号不允许为空"));
                return jspPage;
            }
            String cusCorpNo = jspPage.getValue(buff, "cusCorpNo");
            if ("".equals(cusCorpNo)) {
                jspPage.setMessage(Lang.as("下游企业编号不允许为空"));
                return jspPage;
            }

            // The download service receives only the order number and the corporate number.
            ServiceSign svr = TradeServices.SvrImpCusAB.download.callLocal(this, DataRow.of("TBNo_", tbNo, "CusCorpNo_", cusCorpNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            
            DataSet dataOut = svr.dataOut();
            
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setShortName("");
            it.setAlign("center");
            it.setReadonly(true);
            StringField col1 = new StringField(grid, Lang.as("下游商品"), "PartCode_", 12);
            col1.setShortName("");
            // Joins description and spec with a comma. Desc_ "Bolt" and Spec_ "M6" print
            // "Bolt,M6"; an empty spec prints just "Bolt".
            col1.createText((record, html) -> {
                String descSpec = record.getString("Desc_");
                String spec = record.getString("Spec_");
                if (!"".equals(spec)) {
                    descSpec= descSpec + "," + spec;
                }
                // Desc_ and Spec_ are escaped before they are printed as markup.
                html.println(escapeHtml(descSpec));
            });
            StringField col2 = new StringField(grid, Lang.as("对照否"), "SupPart_", 4);
            col2.setAlign("center");
            col2.createText((record, html) -> {
                String supPart = record.getString("SupPart_");
                // An empty SupPart_ means the item has no supplier part, shown as a red "no"; any
                // other value shows "yes".
                if ("".equals(supPart)) {
                    html.println(String.format("<font color=\"red\">%s</font>", Lang.as("否")));
                } else {
                    html.println(Lang.as("是"));
                }
            });
            
            // Columns without a variable still appear in the default grid but are left out of the
            // phone lines.
            new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
            new DoubleField(grid, Lang.as("件数"), "Num1_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
            new DoubleField(grid, Lang.as("折数"), "Discount_", 4);

            DoubleField col8 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            DoubleField col9 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }
            
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            // Tells the user that every item must have a supplier part before a sales order can be
            // created.
            section1.addLine(Lang.as("所有商品进行对照才能生成销售单"));
            
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            
            // Totals Num_ and OriAmount_ over the rows. Two lines with quantities 3 and 5 and
            // amounts 30 and 50 show 8 and 80.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();
            
            new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("Num_")).setId("totalNum");
            new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_")).setId("totalAmount");

            // Shows the message that appendToBC stored before it redirected here, then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates a sales order from the order shown by download. Every outcome is reported by a
     * message in the buffer, followed by a redirect to download.
     */
    public IPage appendToBC() {
        JspPage jspPage = new JspPage(this);

        // Opens the buffer named after download so that the message written here is the one
        // download reads and shows.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmImpCusAB.download")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // A missing key is reported through the buffer and a redirect, not on a page of its
            // own.
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("下游进货单号不允许为空"));
                return new RedirectPage(this, "FrmImpCusAB.download");
            }
            String cusCorpNo = jspPage.getValue(buff, "cusCorpNo");
            if ("".equals(cusCorpNo)) {
                buff.setValue("msg", Lang.as("下游企业编号不允许为空"));
                return new RedirectPage(this, "FrmImpCusAB.download");
            }

            ServiceSign svr = TradeServices.SvrImpCusAB.appendToBC.callLocal(this, DataRow.of("TBNo_", tbNo, "CusCorpNo_", cusCorpNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                DataSet ds = svr.dataOut();
                // tbNo is reused to hold the number of the new sales order that the service
                // returned.
                tbNo = ds.head().getString("TBNo_");
                
                // 提示信息中附上已生成销售单的链接
                UrlRecord url = new UrlRecord();
                url.setName(tbNo);
                url.setSite("TFrmTranBC.modify");
                url.putParam("tbNo", tbNo);

                // For a new order BC001 the message is the success text followed by 【<a
                // href="…">BC001</a>】, linking to TFrmTranBC.modify with tbNo=BC001.
                String message = String.format("%s【<a href=\"%s\">%s</a>】", Lang.as("生成销售单成功，销售单号"), url.getUrl(), url.getName());
                buff.setValue("msg", message);
            }
        }

        // Reached after both success and failure, so the user always goes back to the download
        // page and its message.
        return new RedirectPage(this, "FrmImpCusAB.download");
    }

    /**
     * Replaces the five HTML special characters with entities and returns an empty string for
     * null. For example, A&B<1> becomes A&amp;B&lt;1&gt;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Dispatches by function code through the base form's default handling.
        return super.callDefault(funcCode);
    }
}
