/*
 * Opens the quick retail registration flow. `execute` picks the customer code: the user's own
 * default first, then the company default. It stores that code, a source marker and the default
 * VIP card number in the user's "TFrmTranBE.modify" buffer. It then looks for the current user's
 * draft documents and either lists them for selection or falls through to `append`. `append` reads
 * those buffered values back into the "TFrmTranBE.appendHead" buffer, registers a BE entry with
 * the shopping bean, and redirects to barcode scanning. `execute` must run first, or `append`
 * finds no customer code or card in the buffer.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.BEDefaultCusCode;
import site.diteng.common.admin.services.options.user.BEUserDefaultCusCode;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "快速零售登记", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TEasyEnrollBE extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // Both buffers are keyed by the current user, so values written here reach later pages for
        // the same user. They close when this block ends, before the final `append()` call opens
        // the same keys again.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify");
             MemoryBuffer easybuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmDefault.moduleMenu")) {

            buff.setValue("source", "easyEnrollBE");

            String cusCode = Application.getBean(BEUserDefaultCusCode.class).getValue(this);
            // Only an empty user value triggers the company fallback. The check below also catches
            // a null from either source.
            if ("".equals(cusCode))
                cusCode = BEDefaultCusCode.getCusCode(this);  //企业默认客户代码

            if (cusCode == null || "".equals(cusCode) ) {
                String inputUrl = "TFrmMyInputMode";
                String optionUrl = "TFrmVineOptions.modify?code=BEDefaultCusCode";
                // The four %s slots take an opening and a closing anchor for each link, in order:
                // the input-mode page, then the options page for BEDefaultCusCode. The text is
                // kept under "msg" in the module menu's buffer before the redirect.
                easybuff.setValue("msg", String.format(Lang.as("您还未设置快速零售客户信息，请前往 %s我的喜好%s 或  %s系统参数%s 设置"), String.format("<a href=%s>", inputUrl), "</a>", String.format("<a href=%s>", optionUrl), "</a>"));
                return new RedirectPage(this, "FrmDefault.moduleMenu").put("module", "TRetail");
            } else {
                buff.setValue("cusCode", cusCode);  // 快速零售的客户代码存入
            }

            // A failed card lookup stops the flow with the service message, so `append` is never
            // reached without a card number in the buffer.
            ServiceSign callCard_0 = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
            if (callCard_0.isFail()) {
                jspPage.setMessage(callCard_0.message());
                return jspPage;
            } else {
                // Only the head row of the service output is read, taking its CardNo_ field.
                buff.setValue("vipCard", callCard_0.dataOut().head().getString("CardNo_"));
            }

            // 查询草稿单
            ServiceSign callTran_0 = TradeServices.TAppTranBE.search.callLocal(
                    this, DataRow.of("SalesCode_", this.getUserCode(), "Status_", 0));
            // The filter is the current user as salesperson with Status_ 0, which is the draft
            // state this form resumes.
            if (callTran_0.isFail()) {
                jspPage.setMessage(callTran_0.message());
                return jspPage;
            }
            DataSet dataSet = callTran_0.dataOut();

            int num = dataSet.size();

            // With one or more drafts the user chooses here and the method returns. With zero,
            // control leaves the try block and a new draft is started straight away.
            if (num > 0) {
                UIHeader header = jspPage.getHeader();
                header.setPageTitle(Lang.as("快速零售登记"));

                // 底部
                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("增加"), "TEasyEnrollBE.append");

                // 多单选择
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp sheet = new UISheetHelp(toolbar);
                // %d is filled with num. For example, 3 drafts gives a line reporting 3
                // unprocessed drafts.
                sheet.addLine(Lang.as("您目前尚有 %d 张草稿单未处理"), num);
                sheet.addLine(Lang.as("您可以选择以下单据继续作业，或者添加新的草稿单"));

                easybuff.setValue("num", num);

                // Each row of the grid is one draft from the search result.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
                ItField it = new ItField(grid);

                TBLinkField tbNo = new TBLinkField(grid, Lang.as("零售单号"), "TBNo_");
                tbNo.setShortName("");

                DateField tbDate = new DateField(grid, Lang.as("单据日期"), "TBDate_");
                CusField cusField = new CusField(grid, Lang.as("客户"), "CusCode_", "CusName");
                StringField totalAmount = new StringField(grid, Lang.as("总金额"), "TOriAmount_", 4);
                StringField cashAmount = new StringField(grid, Lang.as("现金金额"), "CashAmount_", 4);
                StringField bankAmount = new StringField(grid, Lang.as("刷卡金额"), "BankAmount_", 4);
                StringField fastAmounr = new StringField(grid, Lang.as("代收金额"), "FastAmount_", 4);

                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("选择"));
                // Each row's select link opens TFrmTranBE.modify with that row's TBNo_ as tbNo,
                // resuming that draft.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranBE.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                // Only phone clients get this four-line arrangement. No addLine calls are made for
                // other clients.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, tbNo, opera);
                    grid.addLine().addItem(tbDate, cusField).setTable(true);
                    grid.addLine().addItem(totalAmount, cashAmount).setTable(true);
                    grid.addLine().addItem(bankAmount, fastAmounr).setTable(true);
                }
                return jspPage;
            }
        }
        // 无草稿单时，缓存写入后直接新增
        return append();
    }

    // 添加新的零售单
    public IPage append() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify");
             MemoryBuffer buffBE = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.appendHead")) {

            // 客户代码及VipCard
            String cusCode = jspPage.getValue(buff, "cusCode");
            // Both values were written by `execute`. If `execute` has not run for this user, these
            // reads return whatever the buffer holds.
            String vipCard = jspPage.getValue(buff, "vipCard");
            // The head-append buffer receives the customer under "code" and the card under
            // "VipCard_".
            buffBE.setValue("code", cusCode);
            buffBE.setValue("VipCard_", vipCard);
            buff.setValue("cusCode", cusCode);

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // This runs before the redirect so the scanning page starts with a BE entry
            // registered.
            shop.write(TBType.BE, "BE0000", 0);

            return new RedirectPage(this, "TWebScanBarcode");
        }
    }

    @Override
    public String _call(String src) throws Exception {
        // Requests are routed through the default dispatcher, which is how "TEasyEnrollBE.append"
        // from the footer button reaches `append`.
        return super.callDefault(src);
    }
}
