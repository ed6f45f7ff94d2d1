package site.diteng.common.stock.entity;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.EnableWHManage;

/** Where a document keeps its warehouse: nowhere (one default), in the head, or on each line. */
public enum TWHControl {
    whcNone,
    whcHead,
    whcBody;

    public static TWHControl getWHControl(IHandle handle) {
        // When both options are on, line warehouses win over the head warehouse.
        if (EnableTranDetailCW.isOn(handle))
            return whcBody;
        if (EnableWHManage.isOn(handle))
            return whcHead;
        return whcNone;
    }

    /** The warehouse of a line: its own CWCode_ when lines keep one, else the head's. */
    public String getBodyWH(DataSet line, String headWH) {
        // Even under whcBody, a line with an empty CWCode_ falls back to the head's warehouse.
        if (this == whcBody && !"".equals(line.getString("CWCode_")))
            return line.getString("CWCode_");
        return headWH;
    }

    /** The warehouse of a document head: its WHCode_, or the single warehouse when none are managed. */
    public String getHeadWH(DataRow head) {
        String whCode = head.getString("WHCode_");
        // Only whcNone fills an empty WHCode_ with the translated default name. whcHead and
        // whcBody return it empty.
        return "".equals(whCode) && this == whcNone ? Lang.as("仓库") : whCode;
    }
}
