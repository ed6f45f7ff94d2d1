/*
 * Decides whether goods moved through a given warehouse must be scanned, gated by a corp-level
 * option that is read once at construction.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import site.diteng.common.admin.services.options.corp.AllowScanBCMode;

public class ProductScanControl {

    private IHandle handle;
    private boolean enabled;
    private MysqlQuery buff;

    public ProductScanControl(IHandle handle) {
        super();
        this.handle = handle;
        // 检查参数是否需要检查仓库扫描
        this.enabled = AllowScanBCMode.isOn(handle);
    }

    public boolean scan(String cwCode) {
        if (!enabled) {
            return false;
        }

        // The corp's warehouse list is queried once, on the first enabled call, and reused for
        // later lookups.
        if (buff == null) {
            buff = new MysqlQuery(handle);
            buff.add("select CWCode_,NotScan_ from %s", "stockcwlist");
            buff.add("where CorpNo_='%s'", handle.getCorpNo());
            buff.open();
        }

        // A warehouse code not in the list counts as requiring a scan.
        if (buff.locate("CWCode_", cwCode))
            return !buff.getBoolean("NotScan_");
        else
            return true;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
