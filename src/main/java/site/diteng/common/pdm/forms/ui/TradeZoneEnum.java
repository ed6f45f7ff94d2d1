package site.diteng.common.pdm.forms.ui;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Delivery zones of web orders: a customer's zone (ordinal = its AreaLevel_) says how far from it the
 * orders it may deliver can be, from its own county to its whole province.
 */
public enum TradeZoneEnum {
    /**
     * The ordinal is the AreaLevel_, so new zones must go last and existing ones keep their place.
     */
    指定区县,
    指定市,
    指定省;

    /**
     * The levels a web order climbs when the corps of one level do not accept it (AreaLevel_ of
     * tradequeue and TradeMall): -1 one-stop warehouse, 0 customer, 1 distribution centre, 2 head office.
     */
    public static final Map<String, String> routerList;

    static {
        Map<String, String> items = new LinkedHashMap<>();
        items.put("-1", "一体仓");
        items.put("0", "客户代发");
        items.put("1", "配送中心");
        items.put("2", "总部接单");
        // Read-only, and iterated in insertion order from -1 to 2.
        routerList = Collections.unmodifiableMap(items);
    }

    /** The zones by ordinal (as text) to name, for choosing one. */
    public static Map<String, String> ordinals() {
        // Gives e.g. {"0"=指定区县, "1"=指定市, "2"=指定省}.
        Map<String, String> items = new LinkedHashMap<>();
        for (TradeZoneEnum item : values())
            items.put(String.valueOf(item.ordinal()), item.name());
        return items;
    }

    /** The zones' names in ordinal order. */
    public static String[] names() {
        TradeZoneEnum[] items = values();
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++)
            names[i] = items[i].name();
        return names;
    }
}
