// Stand-in for the framework's service cache mark (cn.cerc.mis.core.ServiceCache): how long a service's
// result may be kept: ServiceCaller keeps a successful result in Redis for expire seconds, per level.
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
