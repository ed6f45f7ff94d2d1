package site.diteng.csp.api;

import site.diteng.common.admin.services.cache.PlatformServer;

/**
 * The services of the customer-supplier platform (csp): target(Api.class) gives the api, run by the
 * bean implementing it in this program; without one, every call answers that the platform is not
 * connected.
 */
public class CspServer {

    /**
     * Every call goes to PlatformServer under the platform key "csp"; DplServer does the same
     * under "dpl".
     */
    public static <T> T target(Class<T> api) {
        return PlatformServer.target(api, "csp");
    }
}
