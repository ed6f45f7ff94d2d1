package site.diteng.common.admin.config;

/** Settings of the running product. */
public class MyConfig {
    private static final ProductImpl product = new ProductImpl();

    public static ProductImpl product() {
        return product;
    }
}
