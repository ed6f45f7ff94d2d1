// Stand-in for the framework's field annotation (cn.cerc.db.core.Describe): a field's default value
// (def) and descriptive texts.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.TYPE, ElementType.METHOD })
public @interface Describe {
    String name() default "";

    String remark() default "";

    /** Default value of the field, as text. */
    String def() default "";

    int version() default 0;
}
