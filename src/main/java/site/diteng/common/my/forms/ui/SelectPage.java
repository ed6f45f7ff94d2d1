/*
 * Handles both steps of product selection in exec. When the request posts partCode values and the
 * form is a ShoppingForm, each code becomes a ShopRecord and is passed to appendBody. On success,
 * the result message goes into the user's buffer named after the owner page and the user is
 * redirected there. Otherwise, or after a failed append, the list is shown, with any message: a
 * search form and a grid form that both post to id, holding at most 200 of the session corp's
 * products ordered by code.
 */
package site.diteng.common.my.forms.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import jakarta.servlet.http.HttpServletRequest;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;

/**
 * The product selection page of a document page: lists the corp's products (searchable), and adds
 * the products posted back (partCode, with num_&lt;code&gt; or num, isFree, remark) to the document
 * through the page's ShoppingForm.appendBody, then returns to the document.
 */
public class SelectPage {
    private final IForm form;
    private final String id;

    public SelectPage(IForm form, String id) {
        this.form = form;
        this.id = id;
    }

    /** The document page this selection adds to: "TFrmX.modify" for "TFrmX.selectProduct". */
    public String getOwnerPage() {
        // For "TFrmTranOD.selectProduct" the dot is at index 10, which gives "TFrmTranOD.modify";
        // an id without a dot is used whole, so "TFrmX" gives "TFrmX.modify".
        int index = id.indexOf('.');
        return (index < 0 ? id : id.substring(0, index)) + ".modify";
    }

    private boolean showPrice = true;

    /** Whether the list shows the product prices. */
    public SelectPage setShowPrice(boolean showPrice) {
        this.showPrice = showPrice;
        return this;
    }

    private boolean showSpare = true;

    /** Whether each product can be marked as a free (spare) item when added. */
    public SelectPage setShowSpare(boolean showSpare) {
        this.showSpare = showSpare;
        return this;
    }

    /** params: pairs of field and value the real page filters or prices by (customer, warehouse...). */
    public IPage exec(Object... params) {
        HttpServletRequest request = form.getRequest();
        String[] codes = request.getParameterValues("partCode");
        // Posted codes are ignored unless the form is a ShoppingForm; the list is then shown
        // again.
        if (codes != null && form instanceof ShoppingForm shopping)
            return append(shopping, request, codes);
        return showList(request, null);
    }

    private IPage append(ShoppingForm shopping, HttpServletRequest request, String[] codes) {
        List<ShopRecord> items = new ArrayList<>();
        for (String code : codes) {
            // The grid posts one quantity per product as num_<code>; a shared num is the fallback,
            // and any value Utils.isNumeric rejects becomes 1.
            String num = request.getParameter("num_" + code);
            if (num == null || "".equals(num))
                num = request.getParameter("num");
            double value = Utils.isNumeric(num) ? Double.parseDouble(num) : 1;
            // A checkbox is only sent when checked, so an item is free when either its own
            // isFree_<code> or the shared isFree equals "true".
            boolean free = "true".equals(request.getParameter("isFree_" + code))
                    || "true".equals(request.getParameter("isFree"));
            ShopRecord item = new ShopRecord(code.trim(), value, free);
            // The single remark parameter is copied onto every item of the post.
            String remark = request.getParameter("remark");
            if (remark != null)
                item.setRemark(remark);
            items.add(item);
        }
        JspPageDialog page = new JspPageDialog(form);
        ShoppingHandle sh = new ShoppingHandle();
        // Errors from appendBody become messages on sh, so a failure shows the list again with the
        // message instead of raising the error.
        try {
            shopping.appendBody(page, sh, items);
        } catch (IOException | WorkingException e) {
            sh.addMessage(e.getMessage());
        }
        if (sh.isResult()) {
            // The message is stored for this user under the owner page's buffer name before the
            // redirect; try-with-resources closes the buffer.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getSession().getUserCode(),
                    getOwnerPage())) {
                buff.setValue("msg", sh.getMessage());
            }
            return new RedirectPage(form, getOwnerPage());
        }
        return showList(request, sh.getMessage());
    }

    private IPage showList(HttpServletRequest request, String message) {
        UICustomPage page = new UICustomPage(form);
        page.getHeader().addLeftMenu(getOwnerPage(), "返回单据");
        page.getHeader().setPageTitle("选择商品");
        if (message != null)
            page.setMessage(message);
        // searchText is null on the first visit; escape turns null into "", so the box starts
        // empty.
        String searchText = request.getParameter("SearchText_");
        UIForm search = new UIForm(page.getContent());
        search.setAction(id);
        new UIText(search).setText(String.format(
                "<div class=\"formField\"><label>查询条件</label><input name=\"SearchText_\" value=\"%s\">"
                        + "<button type=\"submit\" name=\"search\" value=\"1\">查询</button></div>",
                escape(searchText)));

        MysqlQuery query = new MysqlQuery(form);
        query.add("select Code_,Desc_,Spec_,Unit_,OutUP_ from %s", "PartInfo");
        var where = query.addWhere().eq("CorpNo_", form.getSession().getCorpNo());
        // A blank or whitespace-only search adds no filter and lists the corp's products from the
        // start of the code order.
        if (searchText != null && !"".equals(searchText.trim()))
            where.like("Desc_", searchText.trim(), cn.cerc.db.core.SqlWhere.LinkOptionEnum.All);
        where.build();
        query.add("order by Code_");
        // At most 200 rows are loaded, so a broad search shows only the first 200 by code.
        query.setMaximum(200);
        query.openReadonly();
        DataSet products = new DataSet().appendDataSet(query);

        UIForm items = new UIForm(page.getContent());
        items.setAction(id);
        DataGrid grid = new DataGrid(items);
        grid.setDataSet(products);
        // Each checked box posts its product code as a partCode value, which gives exec the codes
        // array for append.
        new StringField(grid, "选择", "Code_").createText((row, html) -> html.print(
                "<input type=\"checkbox\" name=\"partCode\" value=\"%s\">", escape(row.getString("Code_"))));
        new StringField(grid, "商品编号", "Code_");
        new StringField(grid, "品名", "Desc_");
        new StringField(grid, "规格", "Spec_");
        new StringField(grid, "单位", "Unit_");
        if (showPrice)
            new DoubleField(grid, "单价", "OutUP_");
        // Named num_<code> so that append can pair each quantity with its product.
        new StringField(grid, "数量", "Num").createText((row, html) -> html.print(
                "<input type=\"number\" step=\"any\" name=\"num_%s\" value=\"1\">", escape(row.getString("Code_"))));
        if (showSpare)
            new StringField(grid, "赠品", "isFree").createText((row, html) -> html.print(
                    "<input type=\"checkbox\" name=\"isFree_%s\" value=\"true\">", escape(row.getString("Code_"))));
        UIComponent buttons = new UIText(items).setText("<div class=\"buttons\"><button type=\"submit\">加入单据</button></div>");
        buttons.getClass();
        return page;
    }

    /**
     * Ampersands are replaced first, so the entities added afterwards are not escaped again: "<"
     * becomes "&lt;" and not "&amp;lt;".
     */
    private static String escape(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
