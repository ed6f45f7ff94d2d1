package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.UserOption;

/** Hide documents older than this many days from the user's searches (0 or empty: show all). */
@Component
public class HideHistory extends UserOption {

    @Override
    public String getTitle() {
        return "隐藏历史单据天数";
    }

    /** True when history is hidden; days receives the number of days still shown. */
    public static boolean isHideHistoryData(IHandle handle, Variant days) {
        // Text that is not a whole number falls back to 0, and negatives fail the test below, so
        // both show all documents; "30" sets days to 30.
        int value = Utils.strToIntDef(Application.getBean(HideHistory.class).getValue(handle), 0);
        days.setValue(value);
        return value > 0;
    }
}
