/*
 * Corp option for the stock costing method; getMethod maps the stored number to an enum constant
 * by its ordinal.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

/** How the corp computes the cost price of stock; the value is the ordinal of CostCalMethodEnum. */
@Component
public class CostCalMethod extends CorpOption {

    public enum CostCalMethodEnum {
        月加权平均,
        移动加权平均
    }

    @Override
    public String getTitle() {
        return "存货成本计算方式";
    }

    @Override
    public String getDefault() {
        return "0";
    }

    public static CostCalMethodEnum getMethod(IHandle handle) {
        int value = Utils.strToIntDef(Application.getBean(CostCalMethod.class).getValue(handle), 0);
        CostCalMethodEnum[] items = CostCalMethodEnum.values();
        // Numbers outside the constants, such as 5 or -1, give the first constant, as does an
        // unset corp through the "0" default; null is never returned.
        return value >= 0 && value < items.length ? items[value] : CostCalMethodEnum.月加权平均;
    }
}
