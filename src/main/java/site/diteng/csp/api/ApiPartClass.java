package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** Platform service of the part classes (called through CspServer). */
public interface ApiPartClass {

    /** The first-level part classes of the signed-in corp, one per row in Name_. */
    DataSet GetNameList(IHandle handle);
}
