package site.diteng.common.admin.config;

import cn.cerc.db.core.IHandle;

/** Corps with customer-specific rules; this installation serves none of them. */
public class StdCommon {

    public static boolean CUSTOMER_HengWang(IHandle handle) {
        // Always false, so the HengWang rules never apply.
        return false;
    }
}
