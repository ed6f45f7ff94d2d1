package site.diteng.common.pdm.utils;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.corp.EnableUserAccredit;

/** Product helpers. */
public class PdmTools {

    /** Whether product lists are limited to the classes granted to the user. */
    public static boolean enableUserAccredit(IHandle handle) {
        // The answer comes from the corp option EnableUserAccredit.
        return EnableUserAccredit.isOn(handle);
    }
}
