package site.diteng.common.my.other.workflow;

import cn.cerc.db.core.DataRow;

/** The approval flow of a document type. */
public interface WorkflowImpl {

    /** True when the document (its head row) may take effect now; false when it must wait for approval. */
    boolean check(DataRow head);
}
