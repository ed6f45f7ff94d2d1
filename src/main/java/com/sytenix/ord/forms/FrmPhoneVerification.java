/*
 * Lets a visitor who is not logged in reach a purchase order's details by entering that order's
 * view code. The execute method resolves the request's code through the QR-code service into a
 * company number and an order number. It then loads the order header from that company's server to
 * find the supplier, and reads the supplier's stored view code. Logged-in sessions skip all of
 * this and are redirected to FrmSpecialDecoder with the same code. With no stored code a notice
 * page is shown; otherwise a password form posts back here, and a matching entry redirects to
 * FrmCreateQRCodeDA.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.UIHintInputBox;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiSupInfo;
import site.diteng.trade.api.ApiTranDA;

@Webform(module = "my", name = "查看码验证", group = MenuGroupEnum.其它工具)
@Component
@Scope("prototype")
@Permission("guest")
@Description("查看码验证")
public class FrmPhoneVerification extends CustomForm {

    /**
     * Supplies the image address that is shown when the supplier has no view code set.
     */
    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() throws Exception {
        String qrNo = getRequest().getParameter("code");

        // 已登录用户直接跳转到查看码解析页面
        if (getSession().logon()) {
            return new RedirectPage(this, "FrmSpecialDecoder").put("code", qrNo);
        }

        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("输入客户提供的采购查看码，采购查看码正确才可查看客户采购明细"));

        // 从二维码获取采购单号
        var dataQR = ((ApiQRCode) CspServer.target(ApiQRCode.class))
                .download(this, DataRow.of("code_", qrNo));
        // A failed QR lookup puts the service message on the page and stops here, because every
        // later step needs corp_no_ and tb_no_ from its payload.
        if (dataQR.isFail(jspPage::setMessage)) {
            return jspPage;
        }
        // The QR record holds its payload as JSON text in data_, which is parsed into a row
        // carrying the company and order numbers.
        var data = new DataRow().setJson(dataQR.getString("data_"));

        String corpNo = data.getString("corp_no_");
        String tbNo = data.getString("tb_no_");

        // 从采购单取得供应商代码
        var dsDA = ((ApiTranDA) ErpServer.target(ApiTranDA.class, corpNo))
                .getPurH(this, DataRow.of("TBNo_", tbNo));
        // The order header is fetched from the server of the company named in the QR payload, not
        // from the visitor's own context.
        if (dsDA.isFail(jspPage::setMessage)) {
            return jspPage;
        }
        // An empty result means that company has no order with this number, so the page stops with
        // a message naming tbNo.
        if (dsDA.eof()) {
            jspPage.setMessage(String.format(Lang.as("采购订单 %s 不存在！"), tbNo));
            return jspPage;
        }
        String supCode = dsDA.getString("SupCode_");

        // 最后从供应商取得采购验证码
        var sup = ((ApiSupInfo) ErpServer.target(ApiSupInfo.class, corpNo))
                .getSupInfo(this, DataRow.of("SupCode_", supCode));
        if (sup.isFail()) {
            jspPage.setMessage(sup.message());
            return jspPage;
        }
        String purCheckCode = sup.head().getString("PurCheckCode_");

        // 供应商提供的查看码为空，提示客户设置查看码
        if (Utils.isEmpty(purCheckCode)) {
            // With no stored code there is nothing to compare against, so only a notice image and
            // text are rendered and no input form is built.
            jspPage.addCssFile("css/FrmIndex.css");
            jspPage.addCssFile("css/FrmPurPassword.css");

            // 总 Div
            UIDiv content = new UIDiv(jspPage.getContent())
                    .setCssClass("main");
            {
                // 内层 Div
                UIDiv img = new UIDiv(content);
                {
                    // 图片
                    UIImage image = new UIImage(img);
                    image.setSrc(imageConfig.PurSearchPassword())
                            .setCssClass("loadImage");
                }
            }

            // 添加UISpan控件
            UISpan span = new UISpan(jspPage.getContent());
            span.setCssClass("imgText");
            span.setText("采购查看码未设置，如需查看该采购明细，请联系客户设置采购查看码！");

            // 返回消息
            return jspPage;
        }

        jspPage.addCssFile("css/FrmForgetPassword.css");
        jspPage.addCssFile("css/FrmPurPassword.css");
        // Desktop clients get one extra stylesheet on top of the two shared ones.
        if (!getClient().isPhone())
            jspPage.addCssFile("css/FrmForgetPassword-pc.css");


        // 提示信息
        UIGroupBox box = new UIGroupBox(jspPage.getContent());
        box.setCssClass("input_block");
        UIHintInputBox hintInputBox = new UIHintInputBox(box);
        // The form posts back to this page with the original code in the query, so each submission
        // repeats the whole lookup chain before the entry is checked.
        hintInputBox.getForm().setAction(String.format("FrmPhoneVerification?code=%s", qrNo));
        hintInputBox.addTitle("输入采购查看码查看客户的采购明细");
        hintInputBox.addLine(Lang.as("采购查看码"), "password", "purPassword", Lang.as("输入采购查看码")).setRequired(true);
        hintInputBox.addButton(Lang.as("确认")).setName("confirm").setValue("submit");

        // The confirm parameter is present only when the button was submitted; on a first visit it
        // is null and the empty form is returned.
        String submit = getRequest().getParameter("confirm");
        if (submit != null) {
            String purPassword = getRequest().getParameter("purPassword");
            // The comparison is exact and case-sensitive; a missing purPassword is null and cannot
            // equal the non-empty stored code.
            if (purCheckCode.equals(purPassword)) {

                // The entered code is passed on together with qrNo, so the target form receives
                // both values.
                return new RedirectPage(this, "FrmCreateQRCodeDA")
                        .put("code", qrNo)
                        .put("purPassword", purPassword);
            }

            jspPage.setMessage(Lang.as("输入的采购查看码与供应商采购查看码不一致，请重新输入！"));
            return jspPage;
        }


        return jspPage;
    }

    /**
     * Named function calls are routed to the base form's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
