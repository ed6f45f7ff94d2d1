package site.diteng.common.ord.forms.coupon;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;

/**
 * A kind of coupon: a Spring bean whose name is stored in t_coupon_h.Class_. It names itself, says how many
 * coupons of its kind one order may use at once, and builds the page that sets up its rules (Config_).
 */
public interface ICoupon {

    String getSubject();

    /**
     * How many coupons of this kind one order may use at once. CouponCombination returns 1.
     */
    int maxSelect();

    IPage couponConfig(IForm form, String code);

    /** Marks coupon It of the coupon code used (1) or unused (0), in table t_coupon_b. */
    default void updateStatus(String code, int it, int status) {
        // UseDate_ is set to now only when status is 1. Setting 0 clears it back to null.
        MysqlServer.execute("update t_coupon_b set Status_=?,UseDate_=? where Code_=? and It_=?", status,
                status == 1 ? new Datetime().asTimestamp() : null, code, it);
    }

    /** Gives back a coupon split off before (item "code`it`amount"): nothing is kept per split here. */
    default void mergeCoupon(String item) {
    }

    /** Whether the coupon (code`it) may be used on the order lines: it exists and is still unused. */
    default boolean pass(String couponCode, MysqlQuery body) {
        // couponCode is "code`it". A value with fewer than two parts is never passable.
        String[] keys = couponCode.split("`");
        if (keys.length < 2)
            return false;
        return MysqlServer.call(conn -> {
            try (var ps = conn.prepareStatement("select Status_ from t_coupon_b where Code_=? and It_=?")) {
                ps.setString(1, keys[0]);
                ps.setString(2, keys[1]);
                try (var rs = ps.executeQuery()) {
                    // If there is no row for the code and item, the result is false. Only Status_
                    // 0 (unused) passes.
                    return rs.next() && rs.getInt(1) == 0;
                }
            }
        });
    }

    /** Takes the amount off the coupon for the order; a coupon here is used whole, so nothing is split. */
    default void splitCoupon(String couponCode, double amount) {
    }
}
