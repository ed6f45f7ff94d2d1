/*
 * Puts products into the user's shopping cart, which ShoppingImpl tracks as a draft document per
 * document type. execute sends the user to the page of the newest cart record. addDetail picks the
 * form bean for the type tb and lets that ShoppingForm append the line; stock counts instead write
 * the line straight into the count tables through countStock. Both report through a
 * ShoppingHandle, whose message and line count end in request attributes and, unless turned off, a
 * JSON reply.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.entity.PartStockEntityCache.PartStockRecord;

/**
 * The user's shopping cart: adds a scanned product to the draft document of the cart (see
 * ShoppingImpl) through the page of that document type, or for a stock count (AE) here.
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
        // String.valueOf turns a missing tb attribute into the text "null", not a Java null.
        String tb = String.valueOf(request.getAttribute("tb"));
        String partCode = (String) request.getAttribute("partCode");
        // A scanned stock record supplies the product only when partCode is empty.
        if (Utils.isEmpty(partCode) && request.getAttribute("item") instanceof PartStockRecord item)
            partCode = item.getPartCode();
        // Quantity order: a Number attribute, then the num parameter with 1 as its default.
        double num = request.getAttribute("num") instanceof Number value ? value.doubleValue()
                : Utils.strToDoubleDef(request.getParameter("num"), 1);

        ShoppingHandle sh = new ShoppingHandle();
        JspPageDialog dialog = new JspPageDialog(this);
        // Types in FORMS map to their page, others to TFrmTran plus the type: XJ gives FrmTranXJ,
        // BC gives TFrmTranBC.
        String formId = FORMS.getOrDefault(tb, "TFrmTran" + tb);
        // Checks run in order: empty product, stock count, then a registered bean that is a
        // ShoppingForm; only the last appends through a form.
        if (Utils.isEmpty(partCode))
            sh.addMessage(Lang.as("商品编号不允许为空！"));
        else if (TBType.AE.name().equals(tb))
            countStock(dialog, sh, partCode, num, request.getParameter("remark"));
        else if (!Application.containsBean(formId)
                || !(Application.getBean(this, formId) instanceof ShoppingForm form))
            sh.addMessage(String.format(Lang.as("不支持的单别：%s"), tb));
        else {
            // Reuses the cart's existing draft of this type when there is one, so the form appends
            // to that draft.
            ShoppingRecord record = Application.getBean(this, ShoppingImpl.class).read(() -> tb);
            if (record != null)
                sh.setSr(record);
            ShopRecord item = new ShopRecord(partCode, num, Boolean.parseBoolean(request.getParameter("spareStatus")));
            item.setRemark(request.getParameter("remark"));
            try {
                // Errors from the form become the message rather than leaving the request.
                form.appendBody(dialog, sh, List.of(item));
                sh.addMessage(dialog.getMessage());
            } catch (Exception e) {
                sh.addMessage(e.getMessage());
            }
        }
        // Num is stored as a whole number: a counted 2.5 gives 2.
        if (dialog.get("Num") instanceof Number value)
            request.setAttribute("Num", value.intValue());
        request.setAttribute("message", sh.getMessage());
        // Only an explicit Boolean false skips the JSON page; a missing attribute still returns
        // one.
        if (Boolean.FALSE.equals(request.getAttribute("OutJson")))
            return null;
        return new JsonPage(this).setResultMessage(sh.isResult(), sh.getMessage()).put("num", sh.getNum());
    }

    /**
     * The stock count (AE, whose page belongs to the stock module) of the user's draft TFrmTranAE.modify: the
     * product's line, added when missing, takes num as its counted stock NewStock_.
     */
    private void countStock(JspPageDialog dialog, ShoppingHandle sh, String partCode, double num, String remark) {
        // The draft count number is the one the user's TFrmTranAE.modify page keeps in its buffer.
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
            tbNo = buff.getString("tbNo");
        }
        MysqlQuery head = new MysqlQuery(this);
        head.add("select WHCode_ from %s", "TranC2H");
        // Only a draft (Status_ 0) count of this corp is accepted; its warehouse becomes the new
        // line's CWCode_.
        head.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", TBType.AE.name()).eq("TBNo_", tbNo).eq("Status_", 0).build();
        head.openReadonly();
        if (head.eof()) {
            sh.addMessage(String.format(Lang.as("盘点草稿单 %s 不存在"), tbNo));
            return;
        }
        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from %s", "TranC2B");
        body.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        body.open();
        // An existing line for the product is edited in place, so scanning it again replaces its
        // counted quantity rather than adding to it.
        if (body.locate("PartCode_", partCode))
            body.edit();
        else {
            MysqlQuery part = new MysqlQuery(this);
            part.add("select Desc_,Spec_,Unit_ from %s", "PartInfo");
            part.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", partCode).build();
            part.openReadonly();
            if (part.eof()) {
                sh.addMessage(String.format(Lang.as("商品 %s 不存在"), partCode));
                return;
            }
            // Lines are read in It_ order, so the last holds the highest number: It_ 1 to 3 give
            // 4, an empty body gives 1.
            int it = body.size() == 0 ? 0 : body.records().get(body.size() - 1).getInt("It_");
            body.append();
            body.setValue("CorpNo_", getCorpNo());
            body.setValue("TBNo_", tbNo);
            body.setValue("It_", it + 1);
            body.setValue("PartCode_", partCode);
            body.setValue("Desc_", part.getString("Desc_"));
            body.setValue("Spec_", part.getString("Spec_"));
            body.setValue("Unit_", part.getString("Unit_"));
            body.setValue("CWCode_", head.getString("WHCode_"));
            // CurStock_ records the book stock when the line is added; an edited line keeps its
            // earlier value.
            body.setValue("CurStock_", GetStockTotal.getStockNum(this, getCorpNo(), partCode));
            body.setValue("Final_", false);
        }
        // NewStock_ and the remark are set on both new and edited lines; an empty remark leaves
        // the old one.
        body.setValue("NewStock_", num);
        if (!Utils.isEmpty(remark))
            body.setValue("Remark_", remark);
        body.post();
        dialog.put("Num", num);
        sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
        sh.setResult(true);
        // The line count after the post, e.g. 4 when a new product joins three lines, goes both to
        // the reply and to the cart record.
        sh.setNum(body.size());
        Application.getBean(this, ShoppingImpl.class).write(TBType.AE, tbNo, body.size());
    }
}
