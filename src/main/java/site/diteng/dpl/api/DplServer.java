package site.diteng.dpl.api;

import site.diteng.common.admin.services.cache.PlatformServer;

/**
 * The services of the logistics platform (dpl), see CspServer.
 */
public class DplServer {

    /**
     * Same as CspServer.target, under the platform key "dpl".
     */
    public static <T> T target(Class<T> api) {
        return PlatformServer.target(api, "dpl");
    }
}
