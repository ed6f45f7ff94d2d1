package site.diteng.common.admin.other;

/**
 * A document type as the shopping cart keeps it.
 */
public interface ITBConfig {

    /**
     * Same signature as Enum.name(), so an enum implements this with no extra code.
     */
    String name();
}
