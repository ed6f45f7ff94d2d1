/*
 * Lets a user list, add and delete the temporary discount reasons used with retail slips. execute
 * downloads the reasons through the coupon service and shows them in a grid with a delete link on
 * each row. It also embeds a hidden form that a dialog uses to post a new reason. append and
 * delete each check one request parameter, call the matching coupon service, and redirect back
 * here so the list reloads. A failed call is raised as a WorkingException.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.sign.PdmServices;

@Webform(module = "TRetail", name = "临时优惠维护", group = MenuGroupEnum.日常操作)
@Permission(value = "sell.stock.out.retail")
@Component
@Scope("prototype")
public class TFrmDiscReason extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.addLeftMenu("TFrmTranBE.tempPreferentialAppendBody", Lang.as("临时优惠"));
        header.setPageTitle(Lang.as("临时优惠维护"));

        UIFooter footer = jspPage.getFooter();
        // The footer button only opens the dialog; the save itself happens when the hidden form
        // below posts to append.
        footer.addButton(Lang.as("增加"), "javascript:appendReason()");


        // appendReason copies the markup of the hidden #reason div into a MessageDialog, so that
        // div id must stay in step. The dialog's own buttons are hidden because the copied form
        // carries its own submit button.
        jspPage.addScriptFunction(html -> {
            html.println("function appendReason() {");
            html.println("var box = new MessageDialog('%s');", Lang.as("临时优惠"));
            html.println("box.content = $('#reason').html();");
            html.println("box.showButton = false;");
            html.println("box.show();");
            html.println("}");
        });

        jspPage.appendContent(html -> {
            html.println("<div id='reason' style='display: none;'>");
            html.println("<form method=\"post\">");
            html.println("<label for=\"subject\">%s：</label>", Lang.as("优惠原因"));
            // The name subject must match the parameter read by append; the browser blocks an
            // empty submit, and append repeats the check on the server.
            html.println("<input id=\"subject\" name=\"subject\" autofocus required=\"required\" />");
            html.println("<div style='margin: 0.5em;'>");
            // formaction sends the post to this form's append method rather than to the page
            // address.
            html.println("<button name=\"submit\" value=\"append\" formaction=\"TFrmDiscReason.append\">%s</button>", Lang.as("保存"));
            html.println("</div>");
            html.println("</form>");
            html.println("</div>");
        });

        // On failure only the message is shown: no grid or toolbar is built.
        ServiceSign svr = PdmServices.TAppCoupon.download.callLocal(this);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        ItField it = new ItField(grid);

        StringField col1 = new StringField(grid, Lang.as("优惠原因"), "Subject_", 20);

        OperaField opera = new OperaField(grid);
        opera.setShortName("");
        opera.setValue(Lang.as("删除"));
        // Each row's delete link carries that row's UID_ as the uid parameter read by delete.
        opera.createUrl((rs, url) -> {
            url.setSite("TFrmDiscReason.delete");
            url.putParam("uid", rs.getString("UID_"));
        });

        if (this.getClient().isPhone())
            grid.addLine().addItem(it, col1, opera);

        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmDiscReason");

        UISheetUrl section1 = new UISheetUrl(toolbar);
        UrlRecord url = section1.addUrl();

        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        ShoppingRecord record = shop.read(TBType.BE);
        url.setName(Application.getBean(this, IMenuBar.class)
                .buildShopName(this, record.getTb(), getClient().isPhone()));
        url.setSite(shop.getShopPage(record));
        return jspPage;
    }

    public Object delete() throws DataValidateException, WorkingException {
        String uid = getRequest().getParameter("uid");
        // stopRun aborts before any service call when uid is null, empty or only spaces, so "  "
        // is rejected.
        DataValidateException.stopRun(Lang.as("调用错误，临时优惠UID为空无法删除！"), uid == null || "".equals(uid.trim()));
        ServiceSign svr = PdmServices.TAppCoupon.delete.callLocal(this, DataRow.of("UID_", uid));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        // Redirecting makes the browser load execute again, so the list shows the change.
        return new RedirectPage(this, "TFrmDiscReason");
    }

    public Object append() throws DataValidateException, WorkingException {
        String subject = getRequest().getParameter("subject");
        DataValidateException.stopRun(Lang.as("调用错误，优惠原因不允许为空！"), subject == null || "".equals(subject.trim()));
        // The subject is sent untrimmed, with Check set to true.
        ServiceSign svr = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject, "Check", true));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return new RedirectPage(this, "TFrmDiscReason");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Names such as append or delete are dispatched by the inherited default.
        return super.callDefault(funcCode);
    }

}
