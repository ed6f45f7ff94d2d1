package site.diteng.common.stock.entity;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.EnableWHManage;

/** Where a document keeps its warehouse: nowhere (one default), in the head, or on each line. */
public enum TWHControl {
    whcNone,
    whcHead,
    whcBody;

    public static TWHControl getWHControl(IHandle handle) {
        if (EnableTranDetailCW.isOn(handle))
            return whcBody;
        if (EnableWHManage.isOn(handle))
            return whcHead;
        return whcNone;
    }
}
