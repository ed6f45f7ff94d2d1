package site.diteng.common.admin.other;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where an order came from (OrderChannel_ of the order heads holds the name).
 */
public enum OrderChannel {
    DITENG("地藤"),
    DITENG_C_MALL("地藤商城"),
    TB("淘宝"),
    TM("天猫"),
    PIN_DUO_DUO("拼多多");

    private final String platform;

    OrderChannel(String platform) {
        this.platform = platform;
    }

    public String getPlatform() {
        return platform;
    }

    /** The channel of that name, or null. */
    public static OrderChannel get(String name) {
        // Matches the constant name such as "TB", not the platform text, and case must match. A
        // null or unknown name gives null.
        for (OrderChannel item : values())
            if (item.name().equals(name))
                return item;
        return null;
    }

    /** Name and platform of every channel, for a drop-down. */
    public static Map<String, String> getItems() {
        // LinkedHashMap keeps declaration order, so the drop-down lists channels as declared,
        // keyed by constant name.
        Map<String, String> items = new LinkedHashMap<>();
        for (OrderChannel item : values())
            items.put(item.name(), item.platform);
        return items;
    }
}
