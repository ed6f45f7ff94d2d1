// Stand-in for the framework's entity key annotation (cn.cerc.db.core.EntityKey): the fields that
// identify one record; with corpNo the first of them is the corp number, filled from the session.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityKey {
    String[] fields();

    boolean corpNo() default false;

    boolean cache() default false;

    int version() default 0;
}
