package site.diteng.common.my.config;

import cn.cerc.db.core.IHandle;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIForm;
import site.diteng.common.my.forms.ui.parts.UIFooter;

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
        form.addHidden("flowTBNo", tbNo);
        form.addHidden("flowIt", flowIt == null ? "" : flowIt);
        footer.addButton("同意", new UrlRecord().setSite(checkUrl).putParam("flowTBNo", tbNo)
                .putParam("flowIt", flowIt == null ? "" : flowIt).putParam("isAgree", "true").getUrl());
        footer.addButton("不同意", new UrlRecord().setSite(checkUrl).putParam("flowTBNo", tbNo)
                .putParam("flowIt", flowIt == null ? "" : flowIt).putParam("isAgree", "false").getUrl());
    }
}
