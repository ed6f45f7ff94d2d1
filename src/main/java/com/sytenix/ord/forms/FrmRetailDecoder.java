/*
 * Shows a retail receipt from a QR code to guest users, on a page with no navigation, aside or
 * header. The code request parameter goes to the QR code API. The data_ JSON it returns names an
 * account (corp_no_) and an order number (tb_no_). The account must be present in ourInfoList
 * before the order report is fetched remotely under that account's token. The page then shows shop
 * and order header, the order lines as chunks on phones or a grid elsewhere, and a footer with
 * amounts, item count and the scan count.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIMuiInfo;
import site.diteng.common.my.forms.ui.parts.UIContent;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Description("零售小票预览")
@Permission("guest")
@Component
@Scope("prototype")
@Webform(module = "TRetail", name = "零售小票预览", group = MenuGroupEnum.日常操作)
public class FrmRetailDecoder extends AbstractForm {
    private static final Logger log = LoggerFactory.getLogger(FrmRetailDecoder.class);

    @Autowired
    private OurInfoList ourInfoList;

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.disableNav();
        page.disableAside();
        page.disableHeader();
        var code = this.getRequest().getParameter("code");
        DataSet dataQR = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", code));
        // isFail hands the failure message to the page for display; it is also logged before
        // returning the page with no receipt.
        if (dataQR.isFail(page::setMessage)) {
            log.error(dataQR.message());
            return page;
        }
        var scanNum = dataQR.getInt("scan_num_");
        DataRow data = new DataRow().setJson(dataQR.getString("data_"));
        String corpNo = data.getString("corp_no_");
        String tbNo = data.getString("tb_no_");
        // A QR code whose account is not in ourInfoList stops here with an error message, before
        // any remote call.
        var optional = ourInfoList.get(corpNo);
        if (optional.isEmpty()) {
            page.setMessage(Lang.as("无效的二维码信息，二维码帐套不存在"));
            return page;
        }
        // RemoteToken ties the call to the account named in the QR code rather than the visiting
        // user, so the report comes from that account's data.
        var svr = TradeServices.TAppTranBE.GetPrintReport1.callRemote(new RemoteToken(this, corpNo),
                DataRow.of("CorpNo_", corpNo, "TBNo_", tbNo));
        if (svr.isFail(page::setMessage)) {
            return page;
        }
        DataSet dataSet = svr.dataOut();
        DataRow head = dataSet.head();
        // 先显示抬头
        UIContent content = page.getContent();
        {
            UIMuiInfo shopInfo = new UIMuiInfo(content);
            String shortName = ourInfoList.getShortName(corpNo);
            shopInfo.addTitle(shortName);
            shopInfo.addLine(Lang.as("电话"), head.getString("Tel1_"));
            shopInfo.addLine(Lang.as("单号"), head.getString("TBNo_"));
        }
        // 明细
        if (this.getClient().isPhone()) {
            VuiChunk chunk = new VuiChunk(content);
            chunk.dataSet(dataSet);
            var style = chunk.defaultStyle();
            var line1 = new VuiBlock3101(chunk);
            line1.slot0(style.getIt());
            line1.slot1(style.getString(Lang.as("商品"), "Name_").hideTitle(true));
            line1.slot2(style.getRowString(Lang.as("数量"), "Num_"));
            line1.ratio(1, 8, 2);
            var line3 = new VuiBlock3201(chunk);
            line3.slot0(style.getNumber(Lang.as("原价"), "GoodUP_"));
            line3.slot1(style.getNumber(Lang.as("售价"), "OirUP_"));
            line3.slot2(style.getString(Lang.as("金额"), "OriAmount"));
        } else {
            var grid = page.createGrid(content, dataSet);
            new ItField(grid);
            new StringField(grid, Lang.as("商品"), "Name_", 12);
            new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            new DoubleField(grid, Lang.as("原价"), "GoodUP_", 4);
            new DoubleField(grid, Lang.as("售价"), "OirUP_", 4);
            new StringField(grid, Lang.as("金额"), "OriAmount", 4);
        }

        // 尾部
        {
            var orderInfo = new UIMuiInfo(content);
            orderInfo.addLine(Lang.as("应收金额"), head.getString("TOriAmount_"));
            orderInfo.addLine(Lang.as("实收金额"), head.getString("PayAmount_"));
            orderInfo.addLine(Lang.as("找零金额"), head.getString("GiveAmount_"));
            orderInfo.addLine(Lang.as("折让金额"), head.getString("TotalReduce"));
            // Item count is the sum of Num_ over all detail rows, each read as an int.
            var total = dataSet.records().stream().mapToInt(dataRow -> dataRow.getInt("Num_")).sum();
            // Cash is the amount paid minus change, rounded to two decimals. For example, paid 100
            // and change 12.5 give 87.5, and "0.##" prints it as 87.5. A whole result such as 50
            // prints as 50.
            var cashAmount = Utils.roundTo(head.getDouble("PayAmount_") - head.getDouble("GiveAmount_"), -2);
            orderInfo.addLine(Lang.as("现金"), Utils.formatFloat("0.##", cashAmount));
            orderInfo.addLine(Lang.as("日期"), head.getString("AppDate_"));
            orderInfo.addLine(Lang.as("制单"), head.getString("AppUser_"));
            orderInfo.addLine(Lang.as("商品数量"), Utils.formatFloat("0.##", total));
            // scan_num_ from the QR record is shown as the number of times the receipt has been
            // queried.
            orderInfo.addLine(Lang.as("查询次数"), Utils.formatFloat("0.##", scanNum));
            var div = new UIDiv(content);
            div.setText(Lang.as("如果您对订单有疑问，可联系店铺进行确认。"));
        }
        return page;
    }

    /**
     * Function codes go to the default dispatcher of the base form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
