package site.diteng.common.api.u9;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;

/** Plugin of corps that keep their production in a U9 system: passes document changes on to it. */
public interface Plugin_SearchU9 extends Plugin {

    /**
     * Passes one document tbNo to U9 with the given status.
     */
    void syncToU9(IHandle handle, String tbNo, int status);

    /**
     * Same as syncToU9, but with one status for every number in tbNos.
     */
    void batchSyncToU9(IHandle handle, String tb, List<String> tbNos, int status);
}
