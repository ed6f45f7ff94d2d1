// Stand-in for the framework's time section (cn.cerc.mis.tools.DurationSection): one part of a split period.
package cn.cerc.mis.tools;

import cn.cerc.db.core.Datetime;

public class DurationSection {
    private final Datetime dateFrom;
    private final Datetime dateTo;

    public DurationSection(Datetime dateFrom, Datetime dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public Datetime getDateFrom() {
        return dateFrom;
    }

    public Datetime getDateTo() {
        return dateTo;
    }
}
