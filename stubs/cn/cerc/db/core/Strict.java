// Stand-in for the framework's strict-check switch (cn.cerc.db.core.Strict): @Strict(false) on a
// service method turns off the strict checking of its input.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Strict {
    boolean value() default true;
}
