// Stand-in for the framework's web form annotation (cn.cerc.mis.security.Webform): the menu entry of a page.
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Webform {
    /** Menu number of the page, 0 when it has none */
    int id() default 0;

    /** Module the page belongs to, e.g. "TOrd" */
    String module() default "";

    /** Caption of the page */
    String name();

    /** Menu group the page is listed in */
    MenuGroupEnum group() default MenuGroupEnum.日常操作;
}
