package site.diteng.common.admin.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * Helpers shared by the document pages.
 */
public class DitengCommon {

    /**
     * When a workflow step left a message for this page (buffer key "workflowMsg"), shows it on the
     * page and returns the page to show instead; otherwise null.
     */
    public static UICustomPage workFlowAltert(UICustomPage page, MemoryBuffer buff) {
        String msg = buff.getString("workflowMsg");
        if ("".equals(msg))
            return null;
        buff.setValue("workflowMsg", "");
        page.setMessage(msg);
        return page;
    }

    /**
     * Whether a confirmed document of the warehouse may still be repaired: true when the warehouse
     * is a cloud warehouse the corp has access to (csm_access status 2).
     */
    public static boolean checkCwCodeRepair(IHandle handle, String cwCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select status_ from %s", "csm_access");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("wh_code_", cwCode).eq("status_", 2).build();
        query.openReadonly();
        return !query.eof();
    }
}
