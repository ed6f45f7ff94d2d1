package site.diteng.common.admin.other;

import java.util.LinkedHashMap;
import java.util.Map;

import site.diteng.common.pur.entity.PurLogType;

/** Code lists shown as choices on pages. */
public class TypeSet {

    /**
     * The sources of an outsourcing order change (PurLog.Type_): code (the log type's number) to name,
     * in number order, so the names also serve as a radio list indexed by Type_.
     */
    public static Map<String, String> getOutChangeSource() {
        Map<String, String> items = new LinkedHashMap<>();
        for (PurLogType type : PurLogType.values())
            items.put(String.valueOf(type.ordinal()), type.name());
        return items;
    }
}
