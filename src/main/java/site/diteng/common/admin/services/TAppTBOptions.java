package site.diteng.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * The settings of each document type of a corp, as the common module names them; the bean is
 * com.sytenix.admin.services.TAppTBOptions (SpringBean.get(TAppTBOptions.class) finds it).
 */
public interface TAppTBOptions {

    /** headIn tb: head WorkFlowEnabled_. */
    DataSet workflowEnabled(IHandle handle, DataRow headIn);

    /** headIn TB_: head AllowDraftPrint_, whether drafts of the type may be printed. */
    DataSet GetAllowDraftPrint(IHandle handle, DataRow headIn);
}
