/*
 * Shows a scanned sales delivery note on a phone-style page, then lets the buyer turn it into a
 * receiving note. execute downloads the QR payload, checks that it belongs to the current account,
 * fetches the sales note through a remote call and renders the head and lines. It then builds a
 * button link that carries the note number, the supplier code and one products parameter per line.
 * copySAToAB follows that link: it creates the receiving note head and hands the products values
 * to copyDAToAB. copyDAToAB looks up each referenced purchase order line, copies it into the note
 * and saves it. Outcome messages travel through per-user memory buffers to the page each redirect
 * opens.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIMuiInfo;
import site.diteng.common.my.forms.ui.UIPhone;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope makes Spring build a fresh form object each time one is requested, so
 * per-request state such as the request and page is not shared between users.
 */
@Description("销售单预览")
@Permission("users")
@Component
@Scope("prototype")
@Webform(module = "TOrd", name = "销售单预览", group = MenuGroupEnum.日常操作)
public class FrmTranSADecoder extends AbstractForm {
    private static final Logger log = LoggerFactory.getLogger(FrmTranSADecoder.class);
    /**
     * Supplies the default currency when the currency-rate menu is not ordered, and formats line
     * amounts by currency when it is.
     */
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Used both to confirm that the QR code's account exists and to show that account's short name
     * as the page title.
     */
    @Autowired
    private OurInfoList ourInfoList;

    @Override
    public IPage execute() {
        // Every early return hands back this same page, with any error text already set on it by
        // setMessage.
        UICustomPage page = new UICustomPage(this);
        // 解码
        var code = getRequest().getParameter("code");
        // The code parameter is the scanned QR key; the download returns the stored JSON payload
        // and how many times it has been scanned.
        var dataQR = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", code));
        // isFail copies the failure text onto the page before the method returns the page with no
        // further content.
        if (dataQR.isFail(page::setMessage)) {
            log.error(dataQR.message());
            return page;
        }
        // Shown further down as the query count, so the viewer can see how often this code was
        // scanned.
        var scanNum = dataQR.getInt("scan_num_");
        var data = new DataRow().setJson(dataQR.getString("data_"));
        var corpNo = data.getString("corp_no_");
        var tbNo = data.getString("tb_no_");
        var supCorpNo = data.getString("sup_corp_no_");
        // 检查
        if (!getCorpNo().equals(corpNo)) {
            page.setMessage(Lang.as("这不是您的进货单，无法查看！"));
            return page;
        }
        // 是否有效
        var optional = ourInfoList.get(corpNo);
        if (optional.isEmpty()) {
            page.setMessage(Lang.as("无效的二维码信息，二维码帐套不存在"));
            return page;
        }
        // The sales note is fetched by its number plus the seller's account, both taken from the
        // QR payload rather than from the request.
        var svrTranSA = TradeServices.SvrTranSA.download.callRemote(new RemoteToken(this, corpNo),
                DataRow.of("TBNo_", tbNo, "SupCorpNo_", supCorpNo));
        if (svrTranSA.isFail(page::setMessage)) {
            return page;
        }
        var dataSet = svrTranSA.dataOut();
        var head = dataSet.head();
        // 手机屏幕
        var phone = new UIPhone(page.getContent());

        // 基本信息
        var shopInfo = new UIMuiInfo(phone);
        var shortName = this.ourInfoList.getShortName(corpNo);
        shopInfo.addTitle(shortName);
        shopInfo.addLine(Lang.as("送货厂商"), head.getString("SupName_"));
        shopInfo.addLine(Lang.as("送货单号"), head.getString("TBNo_"));
        shopInfo.addLine(Lang.as("送货日期"), head.getString("DeliveryDate_"));
        shopInfo.addLine(Lang.as("下单日期"), head.getString("TBDate_"));
        shopInfo.addLine(Lang.as("联系电话"), head.getString("Tel_"));

        // 明细信息
        var chunk = new VuiChunk(phone);
        chunk.dataSet(dataSet);
        var style = chunk.defaultStyle();
        var line1 = new VuiBlock3101(chunk);
        line1.slot0(style.getIt());
        line1.slot1(style.getString(Lang.as("商品"), "Desc_").hideTitle(true));
        line1.slot2(style.getRowString(Lang.as("数量"), "Num_"));
        line1.ratio(1, 8, 2);

        // 更多金额信息
        var line3 = new VuiBlock3201(chunk);
        line3.slot0(style.getNumber(Lang.as("原价"), "GoodUP_"));
        line3.slot1(style.getNumber(Lang.as("售价"), "OriUP_"));
        line3.slot2(style.getString(Lang.as("金额"), "OriAmount_"));

        var orderInfo = new UIMuiInfo(phone);
        // Sums Num_ over all lines. For example, lines with 3 and 1.5 give 4.5, and the "0.####"
        // pattern prints it as 4.5 without trailing zeros.
        var total = dataSet.records().stream().mapToDouble(item -> item.getDouble("Num_")).sum();
        orderInfo.addLine(Lang.as("商品数量"), Utils.formatFloat("0.####", total));
        // The "0.##" pattern keeps at most two decimals and drops trailing zeros, so 12.50 shows
        // as 12.5.
        orderInfo.addLine(Lang.as("总金额"), Utils.formatFloat("0.##", head.getDouble("TOriAmount_")));
        orderInfo.addLine(Lang.as("制单"), head.getString("AppName_"));
        orderInfo.addLine(Lang.as("备注"), head.getString("Remark_"));
        orderInfo.addLine(Lang.as("查询次数"), String.valueOf(scanNum));
        // This link targets copySAToAB on this same form, and the two params are what that method
        // reads back as the note number and supCode.
        UrlRecord urlRecord = new UrlRecord().setSite("FrmTranSADecoder.copySAToAB");
        urlRecord.putParam("saTbNo", tbNo);
        urlRecord.putParam("supCode", head.getString("SupCode_"));
        // Resets the cursor so the fetch loop starts at the first line; the stream above did not
        // walk the cursor.
        dataSet.first();
        StringBuilder urlBuilder = new StringBuilder();
        while (dataSet.fetch()) {
            String purNo = dataSet.getString("PurNo_");
            String purIt = dataSet.getString("PurIt_");
            String partCode = dataSet.getString("PartCode_");
            // The three keys are joined with a backtick, which copyDAToAB splits on, and then
            // URL-encoded. For example, DA001, 3 and P100 become DA001%603%60P100.
            String s = Utils.encode(String.join("`",purNo, purIt, partCode), StandardCharsets.UTF_8.name());
            // Repeating the same parameter name lets the receiver read every line back as one
            // array with getParameterValues.
            String productsItem = "&" + "products" + "=" + s;
            urlBuilder.append(productsItem);
        }
        // The products pairs are appended after the URL that already holds the two params, and
        // each pair begins with its own "&".
        phone.getFooter().addButton(Lang.as("进货"), urlRecord.getUrl() + urlBuilder);
        return page;
    }

    /**
     * Runs when the buyer taps the button built in execute, and reads its parameters through the
     * page helper backed by this form's buffer.
     */
    public IPage copySAToAB() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // There are three buffers: one for this action's values, one for the preview form's error
        // message, and one for the success message shown on the receiving-note edit page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranSADecoder.copySAToAB");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranSADecoder");
             MemoryBuffer moifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify");) {
            String supCode = jspPage.getValue(buff, "supCode");
            String localWH = jspPage.getValue(buff, "localWH");
            String corpCode = jspPage.getValue(buff, "corpCode");
            // A blank or whitespace-only warehouse falls back to the company's default warehouse
            // option.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            // 创建进货单
            DataRow headIn = new DataRow();
            headIn.setValue("WHCode_", whCode);
            headIn.setValue("RecCode_", supCode);
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("PayType_", 1);
            // 采购币别
            var supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));
            // Only accounts with the currency-rate menu use the supplier's own currency; the
            // others use the system default.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                headIn.setValue("Currency_", supInfo.getCurrency_());
            } else {
                headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // 税率
            headIn.setValue("TaxRate_", supInfo.getTaxRate_());
            // The exchange rate is the chosen currency's latest rate, or 1.0 when no record exists
            // for that currency.
            headIn.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
            // 成本中心
            headIn.setValue("CostCorpNo_", corpCode);
            headIn.setValue("Tax_", 0);
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("TBDate_", new FastDate());
            // 非退货单
            headIn.setValue("IsReturn_", false);
            headIn.setValue("Final_", false);
            // The head is saved first so that a receiving note number exists before any lines are
            // copied into it.
            ServiceSign svr = StockServices.TAppTranAB.append.callLocal(this, headIn);
            // On failure the message is left in the preview form's buffer and the user is sent
            // back there.
            if (svr.isFail()) {
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranSADecoder");
            }
            // 读取进货单号
            String abTbNo = svr.dataOut().head().getString("TBNo_");

            UrlRecord urlRecord = new UrlRecord().setSite("TFrmTranAB.copyDAToAB");
            urlRecord.putParam("tbNo", abTbNo);
            // These are the backtick-joined line keys that execute appended to the button link.
            String[] products1 = getRequest().getParameterValues("products");
            // 复制采购单内容至收货单
            copyDAToAB(abTbNo, products1);
            moifyBuff.setValue("msg", Lang.as("进货成功！"));
            return new RedirectPage(this,
                    "TFrmTranAB.modify?tbNo=" + abTbNo);
        } catch (SupNotFindException | DataValidateException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads the receiving note, merges one line per products entry and saves everything at the
     * end. Any failure throws a RuntimeException before modify is reached, so nothing is written.
     */
    public void copyDAToAB(String tbNo, String[] products) throws DataValidateException {
        Map<String, Object> map = new HashMap<>();
        // Try-with-resources closes the record holder even when a line throws midway.
        try (TranABRecord tranAB = new TranABRecord(this)) {
            DataSet dsAB = tranAB.open(tbNo);
            DataRow headAB = dsAB.head();
            String supCode = headAB.getString("SupCode_");
            String currency = headAB.getString("Currency_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            StringBuilder msg = new StringBuilder();
            for (String item : products) {
                // Each entry splits into purchase order number, line number and part code, in the
                // order execute joined them.
                String tbNoDA = item.split("`")[0];
                String tbNoDA_it = item.split("`")[1];
                String partCode = item.split("`")[2];
                // The search is narrowed by the note's supplier as well, so a line belonging to
                // another supplier comes back empty.
                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this,
                        DataRow.of("SupCode_", supCode, "TBNo_", tbNoDA, "It_", tbNoDA_it, "PartCode_", partCode));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    throw new RuntimeException(svr.message());
                }
                DataSet dataSource = svr.dataOut();
                // An empty result stops the whole copy with the order number and line in the
                // message.
                if (dataSource.eof()) {
                    throw new RuntimeException(
                            String.format(Lang.as("采购单%s-%s不存在，复制失败！"), tbNoDA, tbNoDA_it));
                }
                // 收货单 数据
                var sourceFields = "TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Rate1_,Unit1_,GoodUP_,Discount_,OriUP_,UPControl_,SpareNum_,NotFNum,CWCode_,Remark_,BoxOriUP_,OriAmount_";
                var targetFields = "PurNo_,PurIt_,PartCode_,Desc_,Spec_,Unit_,Rate1_,Unit1_,GoodUP_,Discount_,OriUP_,UPControl_,SpareNum_,Num_,CWCode_,Remark_,BoxOriUP_,OriAmount_";
                // A line already holding the same part, order and order line is overwritten
                // instead of added, so a repeated products entry updates one row.
                if (!dsAB.locate("PartCode_;PurNo_;PurIt_", new Object[]{partCode, tbNoDA, tbNoDA_it})) {
                    dsAB.append();
                }
                // A currency mismatch is only collected, so every mismatching line is listed in
                // one message instead of stopping at the first.
                if (isOrderMenu && !currency.equals(dataSource.getString("Currency_"))) {
                    msg.append(String.format(
                            Lang.as("%s订单 %s 序 %s 对应币别与当前进货单币别不一致，不允许导入！"),
                            tbNoDA.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外"), tbNoDA,
                            tbNoDA_it
                    ) + "<br/>");
                } else {
                    dsAB.copyRecord(dataSource.current(), sourceFields.split(","), targetFields.split(","));
                    // Line numbers follow the row's position in the dataset, and TBNo_ links the
                    // row to the new note.
                    dsAB.setValue("It_", dsAB.recNo());
                    dsAB.setValue("TBNo_", tbNo);
                    dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                    // Converts to the secondary unit. For example, Num_ 24 with Rate1_ 12 gives
                    // Num1_ 2. A zero rate keeps Num_ itself and avoids dividing by zero.
                    dsAB.setValue("Num1_", dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));
                    // Spare quantity marks a line as free, and free lines carry zero amounts.
                    if (dsAB.getBoolean("IsFree_")) {
                        dsAB.setValue("OriAmount_", 0);
                        dsAB.setValue("BoxOriAmount_", 0);
                    } else {
                        // The amount is recomputed unless the customer plugin named here is
                        // enabled and the copied quantity equals the source's Num_; in that case
                        // the amount copied from the source is kept.
                        boolean isCorpNo = !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                                || dataSource.getDouble("Num_") != dsAB.getDouble("Num_");
                        if (isOrderMenu) {
                            // Under the currency menu, the product is rounded by the note's
                            // currency. For example, 2.5 × 4 gives 10 before formatting.
                            if (isCorpNo) {
                                dsAB.setValue("OriAmount_",
                                        currencyRate.formatAmount(this, currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                            }
                            // The box amount is only maintained when multi-unit quoting is
                            // switched on, and it uses the secondary-unit quantity.
                            if (multiQuote) {
                                dsAB.setValue("BoxOriAmount_",
                                        currencyRate.formatAmount(this, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                            }
                        } else {
                            if (isCorpNo) {
                                dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                            }
                            if (multiQuote) {
                                dsAB.setValue("BoxOriAmount_", dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"));
                            }
                        }
                    }
                    dsAB.setValue("Final_", false);
                    // 指定帐套：管理编号写入备注及单头
                    if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo()) || "212017".equals(getCorpNo())) {
                        dsAB.setValue("Remark_", dataSource.getString("ManageNo_"));
                        dsAB.head().setValue("ManageNo_", dataSource.getString("ManageNo_"));
                    }
                    // This account takes the receiver code from the order line into the head, so
                    // the last copied line's value wins.
                    if ("184022".equals(getCorpNo())) {
                        dsAB.head().setValue("RecCode_", dataSource.getString("RecCode_"));
                    }
                }
            }
            // Mismatch messages are joined with <br/> for HTML display and thrown before saving.
            if (!msg.toString().isEmpty()) {
                throw new RuntimeException(msg.toString());
            }
            // modify saves the head and all lines together; a false result carries its reason in
            // getMessage.
            if (!tranAB.modify()) {
                throw new RuntimeException(tranAB.getMessage());
            }
        }
    }

    /**
     * Passes the function code to the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
