// Stand-in for the framework's page base (cn.cerc.ui.mvc.AbstractPage): a page of a form that reads
// request values, remembering them in a buffer.
package cn.cerc.ui.mvc;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;

public abstract class AbstractPage implements IPage {

    /** The request parameter key (kept in buff), else the value buff kept. */
    public abstract String getValue(MemoryBuffer buff, String key);
}
