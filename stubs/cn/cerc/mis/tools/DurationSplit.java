// Stand-in for the framework's period splitter (cn.cerc.mis.tools.DurationSplit): a period cut into months.
package cn.cerc.mis.tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Datetime.DateType;

/** The period dateFrom..dateTo cut at month ends: one section per calendar month it touches. */
public class DurationSplit implements Iterable<DurationSection> {
    private final List<DurationSection> items = new ArrayList<>();

    public DurationSplit(Datetime dateFrom, Datetime dateTo) {
        Datetime from = dateFrom;
        while (from.isPresent() && dateTo.isPresent() && !from.after(dateTo)) {
            Datetime end = from.toMonthEof();
            if (end.after(dateTo))
                end = dateTo;
            items.add(new DurationSection(from, end));
            from = from.toMonthBof().inc(DateType.Month, 1);
        }
    }

    @Override
    public Iterator<DurationSection> iterator() {
        return items.iterator();
    }
}
