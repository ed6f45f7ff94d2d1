/*
 * Builds the settings page of the combination gift coupon and reports its name and how many of
 * this kind one order may use. couponConfig first lays out the header menu, help text and a link
 * for adding products, then loads the coupon through the SvrCoupon.download service. It parses the
 * coupon's Config_ JSON into a data set and shows that set's rows in a grid. A failed load ends
 * with a page that carries the service message instead of the grid.
 */
package site.diteng.common.ord.forms.coupon;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.sign.TradeServices;

/**
 * Combination gift coupon (bean "couponCombination"): buying the listed products gives the listed gifts.
 * Its Config_ is a data set: head Class1_ (category the products must be in), Amount_, Num_,
 * SpareAmount_; rows PartCode_ and IsFree_ (a gift). One order uses one such coupon at a time.
 */
@Component("couponCombination")
public class CouponCombination implements ICoupon {

    @Override
    public String getSubject() {
        return Lang.as("组合赠送优惠券");
    }

    @Override
    public int maxSelect() {
        return 1;
    }

    @Override
    public IPage couponConfig(IForm form, String code) {
        // The header menus link back to the coupon list and to the modify page of this coupon
        // code.
        UICustomPage page = new UICustomPage(form);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmCoupon", Lang.as("优惠券管理"));
        header.addLeftMenu("FrmCoupon.modify?code=" + code, Lang.as("修改"));
        header.setPageTitle(Lang.as("配置"));
        UISheetHelp help = new UISheetHelp(page.getToolBar(form));
        help.addLine(Lang.as("设置购买哪些商品可使用此优惠券，以及可领取的赠品"));
        UISheetUrl urls = new UISheetUrl(page.getToolBar(form));
        // The link sends the coupon code and showSpare=true to FrmCoupon.selectProduct, where the
        // products and gifts are chosen.
        urls.addUrl().setName(Lang.as("添加商品或赠品")).setSite("FrmCoupon.selectProduct").putParam("code", code)
                .putParam("showSpare", "true");

        // The coupon is read by its Code_. On failure the page returns at once with the service
        // message and no grid.
        ServiceSign svr = TradeServices.SvrCoupon.download.callLocal(form, cn.cerc.db.core.DataRow.of("Code_", code));
        if (svr.isFail())
            return page.setMessage(svr.message());
        // An empty Config_ leaves config as a new empty DataSet, so the grid shows no rows rather
        // than failing.
        DataSet config = new DataSet();
        String json = svr.dataOut().head().getString("Config_");
        if (!"".equals(json))
            config.setJson(json);

        // Only the rows of Config_ are shown; its head values, such as Class1_ and Amount_, are
        // not placed on this grid.
        DataGrid grid = page.createGrid(page.getContent(), config);
        new ItField(grid);
        new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
        new BooleanField(grid, Lang.as("赠品"), "IsFree_");
        return page;
    }
}
