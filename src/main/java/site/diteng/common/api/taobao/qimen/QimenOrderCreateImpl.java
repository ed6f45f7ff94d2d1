package site.diteng.common.api.taobao.qimen;

import org.springframework.stereotype.Component;

/**
 * Creates orders at the Qimen (Taobao warehouse) API; the pages use its address clean-up.
 */
@Component
public class QimenOrderCreateImpl {

    /** The detail address without the province, city, county and street it starts with. */
    public String purifyDetailAddress(String area1, String area2, String area3, String area4, String area5) {
        // A null detail gives "" rather than failing; surrounding spaces are dropped first so the
        // prefixes can match.
        String detail = area5 == null ? "" : area5.trim();
        // Each area is cut only if the detail starts with it at that moment, so they must appear
        // in this order. With areas "A","B" and detail " AB C " the result is "C".
        for (String area : new String[] { area1, area2, area3, area4 }) {
            // A null or empty area is skipped; an empty one would match every detail.
            if (area != null && !area.isEmpty() && detail.startsWith(area))
                detail = detail.substring(area.length()).trim();
        }
        return detail;
    }
}
