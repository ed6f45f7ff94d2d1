package com.sytenix.ord.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.Permission;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.stock.entity.PartStockEntityCache.PartStockRecord;

/**
 * The user's shopping cart: adds a scanned product to the draft document of the cart (see
 * ShoppingImpl) through the page of that document type.
 */
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class TWebShopping extends CustomForm {

    /** The pages of the document types that are not named TFrmTran + type. */
    private static final Map<String, String> FORMS = Map.of("MLBE", "FrmMallBE", "CashBE", "FrmTranCheckoutBE",
            "ON", "FrmTranNoticeOC", "XJ", "FrmTranXJ", "FA", "FrmTranFA", "FO", "FrmTranFO");

    @Override
    public IPage execute() {
        ShoppingRecord record = Application.getBean(this, ShoppingImpl.class).getNewest();
        if (record != null)
            return new RedirectPage(this, Application.getBean(this, ShoppingImpl.class).getShopPage(record));
        UICustomPage page = new UICustomPage(this);
        page.setMessage(Lang.as("您还没有往购物车里添加任何商品！"));
        return page;
    }

    /**
     * Adds one product to the draft of document type tb. Reads the request attributes item (or
     * partCode), num (else the parameter num, else 1), tb and OutJson, and the parameters spareStatus
     * and remark; sets the attribute Num (Integer) to the line's quantity and message to the result.
     */
    public IPage addDetail() {
        var request = getRequest();
        String tb = String.valueOf(request.getAttribute("tb"));
        String partCode = (String) request.getAttribute("partCode");
        if (Utils.isEmpty(partCode) && request.getAttribute("item") instanceof PartStockRecord item)
            partCode = item.getPartCode();
        double num = request.getAttribute("num") instanceof Number value ? value.doubleValue()
                : Utils.strToDoubleDef(request.getParameter("num"), 1);

        ShoppingHandle sh = new ShoppingHandle();
        JspPageDialog dialog = new JspPageDialog(this);
        String formId = FORMS.getOrDefault(tb, "TFrmTran" + tb);
        if (Utils.isEmpty(partCode))
            sh.addMessage(Lang.as("商品编号不允许为空！"));
        else if (!Application.containsBean(formId)
                || !(Application.getBean(this, formId) instanceof ShoppingForm form))
            sh.addMessage(String.format(Lang.as("不支持的单别：%s"), tb));
        else {
            ShoppingRecord record = Application.getBean(this, ShoppingImpl.class).read(() -> tb);
            if (record != null)
                sh.setSr(record);
            ShopRecord item = new ShopRecord(partCode, num, Boolean.parseBoolean(request.getParameter("spareStatus")));
            item.setRemark(request.getParameter("remark"));
            try {
                form.appendBody(dialog, sh, List.of(item));
                sh.addMessage(dialog.getMessage());
            } catch (Exception e) {
                sh.addMessage(e.getMessage());
            }
        }
        if (dialog.get("Num") instanceof Number value)
            request.setAttribute("Num", value.intValue());
        request.setAttribute("message", sh.getMessage());
        if (Boolean.FALSE.equals(request.getAttribute("OutJson")))
            return null;
        return new JsonPage(this).setResultMessage(sh.isResult(), sh.getMessage()).put("num", sh.getNum());
    }
}
