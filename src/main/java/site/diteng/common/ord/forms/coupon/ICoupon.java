package site.diteng.common.ord.forms.coupon;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;

/**
 * A kind of coupon: a Spring bean whose name is stored in t_coupon_h.Class_. It names itself, says how many
 * coupons of its kind one order may use at once, and builds the page that sets up its rules (Config_).
 */
public interface ICoupon {

    String getSubject();

    int maxSelect();

    IPage couponConfig(IForm form, String code);
}
