package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIText;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.CusCreditLiit;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.page.UIPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.TotalSecurityEntity;
import site.diteng.common.pur.services.CredentialTicket;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    public interface Plugin_TFrmTranBC_modify extends Plugin {

        default void modify_attachSheetUrl(UISheetUrl section) {

        }

        default void modify_attachFooter(IHandle handle, UIFooter footer) {

        }

        default void modify_attachPrint(UISheetUrl section, String tbNo, ExportFile export, String status) {

        }
    }

    /**
     * Binds every security code in list to the given bill and line, starting from the first
     * record; the first failing call stops the loop with a WorkingException, and codes bound
     * before it stay bound.
     */
    private void excelAppend(DataSet list, String tbNo, String it) throws WorkingException {
        list.first();
        while (list.fetch()) {
            ServiceSign svr = TradeServices.TAppTranBC.updateSecurityBC.callLocal(this, DataRow.of("SecurityCode_", list.getString("SecurityCode_"), "BCNo_", tbNo, "BCIt_", it));
            if (svr.isFail())
                throw new WorkingException(svr.message());
        }
    }

    public IPage securityGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBC.securityCode");
        try {
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String outBoxCode = jspPage.getValue(buff, "OutBoxCode_");
            String bcNo = jspPage.getValue(buff, "tbNo");
            String bcIt = jspPage.getValue(buff, "it");
            // num must be a parseable integer; a missing or non-numeric value throws
            // NumberFormatException before any service is called.
            int num = Integer.parseInt(jspPage.getValue(buff, "num"));
            // A scanned code that starts with "http" is a full URL; only its "c" query parameter
            // is the security code sent to the service.
            if (securityCode.startsWith("http")) {
                securityCode = (String) TotalSecurityEntity.getQueryParams(securityCode).get("c");
            }
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", securityCode);
            headIn.setValue("OutBoxCode_", outBoxCode);
            ServiceSign svr;
            // A positive num binds the code to this bill line, otherwise the code is unbound; when
            // an outer box code is given, the box-level service is called instead of the
            // single-code one.
            if (num > 0) {
                headIn.setValue("BCNo_", bcNo);
                headIn.setValue("BCIt_", bcIt);
                if (Utils.isEmpty(outBoxCode))
                    svr = TradeServices.TAppTranBC.updateSecurityBC.callLocal(this, headIn);
                else
                    svr = TradeServices.TAppTranBC.updateSecurityBCALL.callLocal(this, headIn);
            } else
                svr = TradeServices.TAppTranBC.deleteSecurityBC.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, "TFrmTranBC.securityCode");
            } else {
                // After a successful bind the service may assign a line, so the returned BCIt_
                // replaces the requested one before redirecting back to the scan page.
                if (num > 0)
                    bcIt = svr.dataOut().head().getString("BCIt_");
                buff.setValue("msg", Lang.as("扫描成功！"));
                buff.setValue("success", true);
                return new RedirectPage(this, "TFrmTranBC.securityCode")
                        .put("tbNo", bcNo)
                        .put("it", bcIt);
            }
        } finally {
            // The buffer is closed in finally so the message and flags written above are saved
            // even when a service call or parseInt throws.
            buff.close();
        }
    }

    /**
     * Unbinds one security code taken from the request and redirects to the scan page with the
     * result message stored in the user's form buffer.
     */
    public IPage deleteSecurityBC() {
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBC.securityCode");
        try {
            String securityCode = getRequest().getParameter("securityCode");
            LocalService svr = new LocalService(this, TradeServices.TAppTranBC.deleteSecurityBC.id());
            if (!svr.exec("SecurityCode_", securityCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        } finally {
            buff.close();
        }
        return new RedirectPage(this, "TFrmTranBC.securityCode");
    }

    /**
     * Builds the totals area of the bill: quantity, amount, spare-item value, payments, volume and
     * weight, receivables and credit limit. Throws when the receivable lookup fails, while a
     * failed credit-limit lookup only shows a message.
     */
    private void initDataTotal(UICustomPage jspPage, UISheetLine section, DataSet dataOut, UserPriceControlEnum upControl) throws WorkingException {
        DataRow head = dataOut.head();
        double totalNum = 0;
        double spareAmount = 0;
        double totalNumWeight = 0;
        double totalVolume = 0;

        // Spare amount is valued at the original unit price, e.g. 2 spare items at 15.5 add 31;
        // volume is per unit, so it is multiplied by quantity, while NumWeight is summed as it is.
        for (dataOut.first(); dataOut.fetch(); ) {
            totalNum += dataOut.getDouble("Num_");
            spareAmount += dataOut.getDouble("SpareNum_") * dataOut.getDouble("OriUP_");
            totalNumWeight += dataOut.getDouble("NumWeight");
            totalVolume += dataOut.getDouble("Volume_") * dataOut.getDouble("Num_");
        }
        double tOriAmount = head.getDouble("TOriAmount_");
        String cusCode = head.getString("CusCode_");
        String tbNo = head.getString("TBNo_");

        // 如果销售单没签核，显示结账
        if (head.getInt("Status_") == 0 && !"201002".equals(getCorpNo())) {
            section.getOperaUrl().setName(Lang.as("结账"))
                    .setUrl("TFrmTranBC.accounts")
                    .setId("accounts");
        }
        UIComponent line1 = new UIComponent(section);
        new StrongItem(line1).setName(Lang.as("总数量")).setValue(totalNum).setId("totalNum");

        // 根据用户权限控制，进行屏蔽
        if (upControl != UserPriceControlEnum.upHide) {
            new StrongItem(line1).setName(Lang.as("，总金额")).setValue(tOriAmount).setId("totalAmount");
        }

        if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
            UIComponent line7 = new UIComponent(section);
            new StrongItem(line7).setName(Lang.as("总重量")).setValue(totalNumWeight);
        }
        UIComponent line2 = new UIComponent(section);
        new StrongItem(line2).setName(Lang.as("赠品金额")).setValue(spareAmount).setId("spareAmount");
        new StrongItem(line2).setName(Lang.as("，现金收款")).setValue(head.getDouble("CashAmount_"));
        UIComponent line3 = new UIComponent(section);
        new StrongItem(line3).setName(Lang.as("刷卡")).setValue(head.getDouble("BankAmount_"));
        new UIText(line3).setText(Lang.as("，账户：") + head.getString("BankName_"));
        UIComponent line4 = new UIComponent(section);
        new StrongItem(line4).setName(Lang.as("代收")).setValue(head.getDouble("FastAmount_"));
        new UIText(line4).setText(Lang.as("，企业：") + head.getString("FastName_"));
        // The volume/weight line is shown only when either total is non-zero, so bills without
        // these data stay short.
        if (totalVolume != 0 || totalNumWeight != 0) {
            UIComponent line7 = new UIComponent(section);
            new StrongItem(line7).setName(Lang.as("总体积")).setValue(totalVolume).setId("totalVolume");
            new StrongItem(line7).setName(Lang.as("，总重量")).setValue(totalNumWeight).setId("totalWeight");
        }
        ServiceSign svr2 = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", cusCode));
        if (svr2.isFail()) {
            throw new WorkingException(svr2.message());
        }
        // The service returns the receivable with the opposite sign, so it is negated here; a
        // Redis entry for this corp, customer and bill (key "corp-cus-tbNo") then overrides it.
        double arAmount = -svr2.dataOut().head().getDouble("ARAmount_");

        // Redis中存有本单对应的应收帐款时，以其为准
        String redisAmount = Redis.getValue(String.join("-", getCorpNo(), cusCode, tbNo));
        if (!Utils.isEmpty(redisAmount)) {
            arAmount = Double.parseDouble(redisAmount);
        }
        // Total receivable is the receivable excluding this bill plus this bill's amount, e.g.
        // 1200 owed plus a 300 bill gives 1500; for corp 212025 other draft bills are added below.
        double cashAmount = arAmount + tOriAmount;
        UIComponent line5 = new UIComponent(section);
        // Receivable figures are shown only to users holding the acc.ar.manage permission.
        PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
        if (ps.isExecute()) {
            if (head.getInt("Status_") == 0 || head.getInt("Status_") == 2) { // 未签核
                // arAmount == 0 ? 0 : arAmount turns a negative zero from the negation above into
                // plain 0, so "-0" is never displayed.
                new StrongItem(line5).setName(Lang.as("不含本单应收")).setValue(arAmount == 0 ? 0 : arAmount).setId("arAmount");

                // 增加草稿单处理
                if ("212025".equals(getCorpNo())) {
                    UIComponent line9 = new UIComponent(section);
                    // 草稿单合计 = 本单合计 + 其他草稿单合计
                    new StrongItem(line9).setName(Lang.as("草稿单合计")).setValue(head.getDouble("DraftAmount") + tOriAmount);
                    cashAmount += head.getDouble("DraftAmount");
                }

                UIComponent line8 = new UIComponent(section);
                new StrongItem(line8).setName(Lang.as("合计应收")).setValue(cashAmount).setId("cashAmount");
            } else
                new StrongItem(line5).setName(Lang.as("应收帐款")).setValue(arAmount == 0 ? 0 : arAmount);
        }
        if (CusCreditLiit.isOn(this)) {
            ServiceSign callRemote = CrmServices.TAppCusInfo.getCusCreditLimit.callLocal(this, DataRow.of("CusCode_", cusCode));
            if (callRemote.isFail())
                jspPage.setMessage(callRemote.message());
            else {
                DataSet result = callRemote.dataOut();
                double cusCredits = result.head().getDouble("CusCredits");
                UIComponent line6 = new UIComponent(section);
                new StrongItem(line6).setName(Lang.as("可用额度")).setValue(cusCredits);
                // 增加一个本单可用额度
                if (head.getInt("Status_") == 0) {
                    UIComponent line7 = new UIComponent(section);
                    new StrongItem(line7).setName(Lang.as("可用额度(含本单)")).setValue(cusCredits - tOriAmount);
                }
            }
        }
    }

    /**
     * Builds the toolbar links for the bill according to its status: 0 unapproved, 1 approved, 2
     * in approval, -1 excluded from attachment and lot-number links.
     */
    private void initLinkOpera(UIPage page, DataSet dataOut, boolean enableNotODToBC) throws WorkingException {
        UIToolbar toolbar = page.getToolBar();
        int status = dataOut.head().getInt("Status_");
        UISheetUrl section3 = new UISheetUrl(toolbar);
        String tbNo = dataOut.head().getString("TBNo_");
        String cusCode = dataOut.head().getString("CusCode_");
        if (status == 0) {
            // 仅未签核的单据显示以下操作
            section3.addUrl().setName(Lang.as("临时优惠")).setSite("javascript:callForm('TFrmTranBC.tempPreferential');");
            section3.addUrl().setName(Lang.as("库存检查")).setSite("javascript:callForm('TFrmTranBC.stockCheck');");
            section3.addUrl().setName(Lang.as("从销售订单导入")).setSite(String.format("TFrmTranBC.selectODToBC?cusCode=%s", cusCode));
            section3.addUrl().setName(Lang.as("从销售退货单导入")).setSite(String.format("TFrmTranBC.selectAGToBC?cusCode=%s", cusCode));
            section3.addUrl().setName(Lang.as("本单批次打折")).setSite("TFrmTranBC.batchDiscount");
            section3.addUrl().setName(Lang.as("更新商品单价")).setSite("TFrmTranBC.updateOriUP");
            section3.addUrl().setName(Lang.as("按品名规格重排序号")).setSite("TFrmTranBC.setItByDesc");
            section3.addUrl().setName(Lang.as("按类别及品名规格排序")).setSite("TFrmTranBC.setSortByClassDesc");
            section3.addUrl().setSite("TFrmTranBC.submission").setName(Lang.as("送检")).putParam("tbNo", tbNo);
            if (!getClient().isPhone())
                section3.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranBC.setCustomGrid");
        }

        // Plugins run after the status-0 links and before the rest, so links they add appear in
        // that position.
        PluginFactory.getPlugins(this, Plugin_TFrmTranBC_modify.class).forEach(item -> {
            item.modify_attachSheetUrl(section3);
        });

        if (isPhone())
            section3.addUrl().setSite("TWebTranBCConfig.saveInspection").setName(Lang.as("出货复检"));
        if (status == 2)
            section3.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
        if (status != -1) {
            section3.addUrl(NumBadgeItem.get(page, Lang.as("夹带附档"), "TFrmTranBC.uploadFile", tbNo)).putParam("status", String.valueOf(status));
            section3.addUrl().setName(Lang.as("批号管理")).setSite("TFrmTranBC.selectLotNo").putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
            section3.addUrl().setName(Lang.as("查看批号明细")).setSite("TFrmTranBC.searchLotNoDetail");
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                section3.addUrl().setName(Lang.as("指定发货批号")).setSite("TFrmTranBC.selectLotNo").putParam("tbNo", tbNo).putParam("status", String.valueOf(status)).putParam("appointLotNo", "true");
            }
        }
        if (status == 1) {
            section3.addUrl().setName(Lang.as("备货")).setSite(String.format("TFrmTranSN.bcCreateTranSN?tbNo=%s", tbNo));
            // 佣金排除设置（自定义菜单）
            boolean isCustom = CusMenus.isOrderMenu(this, "FrmExcludeCommission");
            if (isCustom) {
                section3.addUrl().setName(Lang.as("佣金排除设置")).setSite(String.format("FrmExcludeCommission?tbNo=%s", tbNo));
            }
            PassportRecord ps = new PassportRecord(this, "acc.data.input");
            if (ps.isExecute()) {
                // With no voucher number yet, a link to the source-records page for this BC bill
                // on its own date is offered; otherwise the voucher is opened with "-1" appended
                // to the number.
                String accNo = dataOut.head().getString("ToAccNo_");
                if (Utils.isEmpty(accNo)) {
                    FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                    UrlRecord url3 = FinanceTools2.FrmSourceRecordsUrl(TBType.BC.name(), tbNo, tbDate, tbDate);
                    section3.addUrl(url3);
                } else {
                    UrlRecord url3 = section3.addUrl();
                    url3.setName(Lang.as("查看会计凭证"));
                    url3.setSite("TFrmAccBook.modify");
                    url3.putParam("tbNo", String.format("%s-1", accNo));
                    url3.setTarget("TFrmAccBook.modify");
                }
            }
        }
        section3.addUrl().setName(Lang.as("单据价格检查")).setSite("TFrmTranBC.checkOriUP");
        section3.addUrl().setName(Lang.as("统计赠品数量")).setSite("javascript:collectSpare('TFrmTranBC.collectSpare')");
        section3.addUrl().setName(Lang.as("重取库存")).setSite("javascript:callForm('TFrmTranBC.updateStock')");
        section3.addUrl().setName(Lang.as("更新品名规格")).setSite("TFrmTranBC.updateDescSpec");
        // The current bill's ticket is compared with the one held in memory; copying is offered
        // only when they differ, and pasting needs a stored ticket, an unapproved bill and
        // enableNotODToBC.
        CredentialTicket currentTicket = TicketFactory.create(dataOut.head().getString("TB_"));
        CredentialTicket memoryTicket = TicketFactory.load(this);
        currentTicket.setTBNo(tbNo);
        if (!currentTicket.equals(memoryTicket)) {
            UrlRecord url1 = section3.addUrl();
            url1.setName(Lang.as("复制此单到内存"));
            url1.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));
            if (status == 0 && memoryTicket != null && enableNotODToBC) {
                UrlRecord url2 = section3.addUrl();
                url2.setName(Lang.as("粘贴"));
                url2.setSite(memoryTicket.getPasteUrl("TFrmTranBC.modify", tbNo));
            }
        }

        //仓别分拣为自定义菜单项
        if (CusMenus.isOrderMenu(this, "FrmPrintCWSorting")) {
            //只有已签核且未发送过分拣单的单据才会显示
            if (status == 1 && dataOut.head().getInt("CWSortingCount_") <= 0) {
                UrlRecord col9 = section3.addUrl();
                col9.setName(Lang.as("发送仓别分拣单"));
                col9.setSite("TFrmTranBC.printCWSorting").putParam("tbNo", tbNo);
            }
        }
    }


}
