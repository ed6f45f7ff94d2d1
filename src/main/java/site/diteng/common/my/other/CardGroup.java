package site.diteng.common.my.other;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The module (menu group, e.g. "TOrd") whose kanban shows this card service. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CardGroup {
    /**
     * The module code as written in the menu, e.g. TOrd.
     */
    String value();
}
