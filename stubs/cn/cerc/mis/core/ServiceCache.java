// Stand-in for the framework's service cache mark (cn.cerc.mis.core.ServiceCache): how long a service's
// result may be kept. Here it is only a mark; results are always computed afresh.
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceCache {
    /** Seconds */
    long expire() default 0;

    ServiceCacheLevel level() default ServiceCacheLevel.user;
}
