/*
 * Corp option giving the year-month the accounts start from; getYearMonth hands back the stored
 * text unchanged, and an unset corp gets the empty default.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.CorpOption;

/** The year-month (yyyyMM) the corp's accounts start from. */
@Component
public class AccInitYearMonth extends CorpOption {

    @Override
    public String getTitle() {
        return "账套启用年月";
    }

    public static String getYearMonth(IHandle handle) {
        return Application.getBean(AccInitYearMonth.class).getValue(handle);
    }
}
