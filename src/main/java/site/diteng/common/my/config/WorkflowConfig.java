package site.diteng.common.my.config;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIForm;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.other.workflow.WorkflowImpl;

/**
 * The sign-off buttons of a document under workflow.
 */
public class WorkflowConfig {

    /**
     * Adds "同意" and "不同意" buttons posting to checkUrl (isAgree, flowIt, flowTBNo) for the document
     * tbNo and the flow step flowIt; the form's hidden fields are filled the same way.
     */
    public static void addWorkflowButton(IHandle handle, String tbNo, String flowIt, UIFooter footer, UIForm form,
            String checkUrl) {
        // The hidden fields carry the same values as the button URLs; a null flowIt becomes "".
        form.addHidden("flowTBNo", tbNo);
        form.addHidden("flowIt", flowIt == null ? "" : flowIt);
        footer.addButton("同意", new UrlRecord().setSite(checkUrl).putParam("flowTBNo", tbNo)
                .putParam("flowIt", flowIt == null ? "" : flowIt).putParam("isAgree", "true").getUrl());
        footer.addButton("不同意", new UrlRecord().setSite(checkUrl).putParam("flowTBNo", tbNo)
                .putParam("flowIt", flowIt == null ? "" : flowIt).putParam("isAgree", "false").getUrl());
    }

    /** Releases the document from its approval flow: its pending flow records are removed. */
    public static void updateFlowH_B(IHandle handle, String tbNo) throws DataValidateException {
        // An empty number stops here before the delete runs. Only pending rows (Status_=0) go;
        // decided steps are kept.
        DataValidateException.stopRun("单据编号不允许为空！", tbNo == null || tbNo.isEmpty());
        MysqlServer.execute("delete from workflow_record where CorpNo_=? and TBNo_=? and Status_=0", handle.getCorpNo(),
                tbNo);
    }

    /** The document was withdrawn: its flow records are marked cancelled. */
    public static void updateFlowStatus(IHandle handle, String tbNo) {
        // Every record of the document is marked, whatever its status, including steps already
        // decided.
        MysqlServer.execute("update workflow_record set Status_=-1 where CorpNo_=? and TBNo_=?", handle.getCorpNo(),
                tbNo);
    }

    /** Releases the logistics approval of the document, as updateFlowH_B does. */
    public static void updateLogisticsH_B(IHandle handle, String tbNo) throws DataValidateException {
        // Logistics approval uses the same workflow_record rows, so it is released the same way.
        updateFlowH_B(handle, tbNo);
    }

    /** Tells the approvers of the flow that the document waits for them; the flows here have no approvers. */
    public static void notifyUsers(WorkflowImpl flow, String tbNo, String userCode) {
    }
}
