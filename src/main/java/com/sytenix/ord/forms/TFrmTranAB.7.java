package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    // 查询上游的销售单
    public IPage searchBCToAB() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader pageHeader = jspPage.getHeader();
        pageHeader.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        pageHeader.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        pageHeader.setPageTitle(Lang.as("导入上游销售单"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.searchBCToAB")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("$('form.search ul li input[type=checkbox] + label').css('max-width','16em');");
            });
            //客户端输入页
            VuiForm search = new VuiForm(jspPage.getContent());
            // Starts from an empty row with strict(false), so values come from the buffer and the
            // request and do not need to match declared fields.
            search.action("TFrmTranAB.searchBCToAB").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchBCToAB_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("单据编号"), "TBNo_").autofocus(true)));
            // The order number defaults to "BC*", which narrows the search to sales orders. The
            // date range defaults to the current calendar month.
            search.dataRow().setValue("TBNo_", "BC*");
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.addBlock(formStyle.getString(Lang.as("运单号码"), "FastMail_"));
            search.addBlock(formStyle.getBoolean(Lang.as("含已收货单(谨慎使用否则重复入库) "), "IsReturn_"));
            search.loadConfig(this);
            // Request values read here override the defaults set above and are stored in buff for
            // the next visit.
            search.readAll(getRequest(), "submit");
            // 对服务进行调用，取出上游的销售单
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            String supCode = this.getSupCode();
            // The supplier code is required by both service calls. Without it the page shows a
            // message instead of querying.
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }
            headIn.setValue("SupCode_", supCode);
            ServiceSign svr = TradeServices.TAppTranBC.Search_BCToAB.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 显示页面内容，列出上游的销售单
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("销售单号"), "TBNo_", 6);
            col1.setShortName("");
            DateField col2 = new DateField(grid, Lang.as("销售日期"), "TBDate_");
            DoubleField col3 = new DoubleField(grid, Lang.as("总金额"), "TOriAmount_", 4);
            StringField col4 = new StringField(grid, Lang.as("物流公司"), "Logistics_", 4);
            StringField col5 = new StringField(grid, Lang.as("快递单号"), "FastMail_", 6);
            StringField col6 = new StringField(grid, Lang.as("备注"), "Remark_", 12);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue(Lang.as("选择"));
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranAB.getBCDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            // Grouped rows are set up only for phones. On other clients the grid keeps its default
            // one-row-per-record columns.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            UIToolbar bottom = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(bottom);
            help.addLine(Lang.as("查询上游的销售单"));

            // Shows a message left by another page, such as getBCDetail's redirect, then clears it
            // so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 选择上游销售单后显示明细
    public IPage getBCDetail() throws WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader pageHeader = jspPage.getHeader();
        pageHeader.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        pageHeader.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        pageHeader.addLeftMenu("TFrmTranAB.searchBCToAB", Lang.as("上游销售单"));
        pageHeader.setPageTitle(Lang.as("上游销售明细"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("添加"), "javascript:submitForm('form2','appendBC')");
        footer.addButton(Lang.as("整单导入"), "javascript:submitForm('form2','importBC')");
        footer.addButton(Lang.as("加入库存"), "javascript:submitForm('form2','pushToCW')");
        footer.setCheckAllTargetId("supPart");
        // This uses the same buffer key as searchBCToAB, so the search fields saved there (such as
        // IsReturn_) and the "msg" value are shared between the two pages. The tbNo from the grid
        // link is read through this buffer as well.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.searchBCToAB")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // A missing order number sends the user back to the search page, with the message left
            // in the shared buffer for that page to show.
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("上游销售单号不允许为空！"));
                return new RedirectPage(this, "TFrmTranAB.searchBCToAB");
            }
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            String supCode = this.getSupCode();
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }
            // 对服务进行调用，取出上游销售单明细
            DataRow headIn = DataRow.of("TBNo_", tbNo, "SupCode_", supCode);
            // The "include received orders" box from the search page is passed on as UnChecked_,
            // so the detail query can also return lines that were already received.
            boolean isReturn = "1".equals(jspPage.getValue(buff, "IsReturn_"));
            if (isReturn) {
                headIn.setValue("UnChecked_", true);
            }
            ServiceSign svr = TradeServices.TAppTranBC.Search_BC_Details.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIToolbar bottom = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(bottom);
            help.addLine(Lang.as("上游销售单明细"));

            // Totals of quantity and amount cover every returned line, not just the checked ones.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();
            UISheetLine sl = new UISheetLine(bottom);
            sl.setCaption(Lang.as("数据合计"));
            new StrongItem(sl).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(sl).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_"));
            // 显示页面内容，列出上游销售单明细
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            // Each checkbox value joins supplier part, part code, source order number and line
            // number with backticks, in that order, and importBC rebuilds the same order. Every
            // text part is escaped because it lands inside an HTML attribute. A backtick inside a
            // part code would shift the split fields.
            select.createText((dataRow, html) -> html.print("<input type=\"checkbox\" id=\"supPart\" name=\"supPart\""
                    + " value=\"%s`%s`%s`%s\"/>", escapeHtml(dataRow.getString("SupPart_")),
                    escapeHtml(dataRow.getString("PartCode_")), escapeHtml(dataRow.getString("TBNo_")),
                    dataRow.getInt("It_")));
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setReadonly(true);
            it.setShortName("");
            StringField col1 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
            col1.setShortName("").createText((dataRow, html) -> {
                if (!"".equals(dataRow.getString("Spec_"))) {
                    html.println(escapeHtml(dataRow.getString("Desc_")) + "," + escapeHtml(dataRow.getString("Spec_")));
                } else {
                    html.println(escapeHtml(dataRow.getString("Desc_")));
                }
            });
            StringField col2 = new StringField(grid, Lang.as("对照关系"), "", 5);
            col2.setAlign("center");
            col2.createText((dataRow, html) -> {
                String supPart = dataRow.getString("SupPart_");
                String partCode = dataRow.getString("PartCode_");
                String name;
                // A line counts as mapped only when both the supplier part and our part code are
                // present. Either side being blank marks it unmapped in red, with a link to the
                // mapping page.
                if ("".equals(supPart) || "".equals(partCode)) {
                    name = String.format("<font color=\"red\">%s</font>", Lang.as("未对照"));
                } else {
                    name = Lang.as("已对照");
                }
                UrlRecord url = new UrlRecord();
                url.setName(name);
                url.setSite("TFrmCollateSup");
                url.putParam("supCode", supCode);
                url.putParam("supPart", supPart);
                // The URL is escaped because its parameters come from data. The name is printed
                // raw because it is either a fixed label or the fixed red font markup built above.
                html.print(String.format("<a href='%s'>%s</a>", escapeHtml(url.getUrl()), url.getName()));
            });
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("赠数"), "SpareNum_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
            // 处理操作
            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                if ("importBC".equals(submit)) {
                    // Rewinds to the first row before looping; the grid and the SumRecord above
                    // have already read dataOut, and fetch() starts from the current position.
                    dataOut.first();
                    // Walks every row the service returned and builds the same
                    // "SupPart`PartCode`TBNo`It" strings the checkboxes post, so appendBC receives
                    // whole-order import and hand-picked rows in one format.
                    List<String> items = new ArrayList<>();
                    while (dataOut.fetch()) {
                        String partCode = dataOut.getString("PartCode_");
                        String supPart = dataOut.getString("SupPart_");
                        String supBCNo = dataOut.getString("TBNo_");
                        String supBCIt = dataOut.getString("It_");
                        items.add(supPart + "`" + partCode + "`" + supBCNo + "`" + supBCIt);
                    }
                    // Whole-order import skips the "nothing selected" check below, so it runs even
                    // when no checkbox was ticked; an empty detail list yields an empty array.
                    return appendBC(jspPage, items.toArray(new String[0]));
                }
                // Only reached for operations other than importBC. An empty selection stores a
                // message and redirects back to this page, where the message block at the end
                // shows it once.
                String[] partCodes = getRequest().getParameterValues("supPart");
                if (partCodes == null || partCodes.length == 0) {
                    buff.setValue("msg", Lang.as("请选择要处理的上游商品！"));
                    return new RedirectPage(this, "TFrmTranAB.getBCDetail");
                } else if ("appendBC".equals(submit)) {
                    return appendBC(jspPage, partCodes);
                } else if ("pushToCW".equals(submit)) {
                    return pushToCW(partCodes);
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
     * Null becomes an empty string. The five characters that are special in HTML text and in
     * quoted attributes are replaced by entities. For example, a"<b> becomes a&quot;&lt;b&gt;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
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
}
