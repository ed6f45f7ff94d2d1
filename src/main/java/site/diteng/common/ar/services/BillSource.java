package site.diteng.common.ar.services;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.other.TBType;

/**
 * The source of accounting bills of one document type (bean "billSource" + TB): names the queue
 * project under which the bill of a document is made.
 */
public interface BillSource {

    /**
     * Queue project under which the bill of document tbNo of type tb is made.
     */
    String getProject(IHandle handle, String tbNo, TBType tb);
}
