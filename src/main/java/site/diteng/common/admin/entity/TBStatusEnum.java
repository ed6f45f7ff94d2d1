package site.diteng.common.admin.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Status of a document; saved as the ordinal: 0 draft, 1 effective, 2 out for signing, 3 void.
 */
public enum TBStatusEnum {
    /**
     * Ordinals are stored, so keep this order, or saved statuses change meaning.
     */
    未生效,
    已生效,
    已送签,
    已作废;

    /**
     * Choices of a status search field. "-2" is every document except void ones.
     */
    public static final Map<String, String> statusMap = new LinkedHashMap<>();

    static {
        // Put in before the statuses so "all" heads the list; LinkedHashMap keeps that order.
        statusMap.put("-2", "全部");
        for (TBStatusEnum item : values())
            statusMap.put(String.valueOf(item.ordinal()), item.name());
    }
}
