package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.options.UserOption;

/** The user's right on these prices, as an ordinal of UserPriceControlEnum (0 hidden). */
@Component
public class ShowInUP extends UserOption {

    @Override
    public String getTitle() {
        return "进货价权限";
    }

    /**
     * Read through ReportOptions, not this bean; the int is an enum ordinal, so reordering
     * UserPriceControlEnum changes it.
     */
    public static int val(IHandle handle) {
        return new ReportOptions(handle).getShowInUP().ordinal();
    }
}
