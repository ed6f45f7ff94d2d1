// Stand-in for the framework's permission annotation (cn.cerc.mis.security.Permission): the permission
// codes a form, service or method needs; checked by SecurityPolice.
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    /** Anyone, signed in or not */
    String GUEST = "guest";
    /** Any signed-in user */
    String USERS = "users";

    /** Permission codes, any one of them is enough; empty means any signed-in user */
    String[] value() default {};
}
