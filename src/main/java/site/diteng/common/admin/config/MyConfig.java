package site.diteng.common.admin.config;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.ServerConfig;
import site.diteng.common.admin.other.Original;

/** Settings of the running product. */
@Component
public class MyConfig {
    /**
     * One instance shared by every caller.
     */
    private static final ProductImpl product = new ProductImpl();

    public static ProductImpl product() {
        return product;
    }

    /** The address people reach this server at (setting app.external). */
    public String external() {
        // A built-in default is used when the setting is absent.
        return ServerConfig.getProperty("app.external", "http://127.0.0.1:8080");
    }

    /** The product line named by an industry setting, or null. */
    public static Original getOriginal(String industry) {
        // Matched case-insensitively; an unknown or null industry gives null.
        for (Original item : Original.values())
            if (item.name().equalsIgnoreCase(industry))
                return item;
        return null;
    }
}
