package site.diteng.common.accounting.config;

import cn.cerc.db.core.IHandle;

/** The chart of accounts codes the program posts to. */
public class AccBaseFactory {

    public static AccBaseFactory get(IHandle handle) {
        // A new instance on every call; handle is not used.
        return new AccBaseFactory();
    }

    /** Receivables (4100) from sales (1020). */
    public String ACC_4100_1020() {
        // A fixed code, the same for every company.
        return "4100-1020";
    }
}
