package site.diteng.common.api.u8;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;

/** Plugin of corps that keep their books in a U8 system. */
public interface Plugin_SearchU8 extends Plugin {

    /** Whether the documents were already passed to U8 (then they may not be changed). */
    boolean isSyncToU8(IHandle handle, String tb, List<String> tbNos);
}
