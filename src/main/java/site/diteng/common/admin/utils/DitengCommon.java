package site.diteng.common.admin.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.other.MemoryBuffer;
import jakarta.servlet.http.HttpServletRequest;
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
     * The isAsync mark of a service's head, set by linked-corp, queue and system calls that run in this
     * program; a client's own request to /services/ carries a head of its choosing, so there the mark is
     * not taken.
     */
    public static boolean isAsync(IHandle handle, DataRow headIn) {
        return headIn.getBoolean("isAsync")
                && !(handle.getSession().getProperty(ISession.REQUEST) instanceof HttpServletRequest request
                        && request.getRequestURI().startsWith(request.getContextPath() + "/services/"));
    }

    /** Whether the corp uses a cloud warehouse: it has access (csm_access status 2) to at least one. */
    public static boolean checkCsmVerify(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select status_ from %s", "csm_access");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("status_", 2).build();
        query.setMaximum(1);
        query.openReadonly();
        return !query.eof();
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

    /**
     * The part codes a search text lists: a JSON array (["A01","A02"]) or codes split by commas or line
     * breaks (at least two); empty when the text is a plain search word.
     */
    public static java.util.List<String> stringAsList(String text) {
        java.util.List<String> items = new java.util.ArrayList<>();
        String value = text == null ? "" : text.trim();
        if (value.startsWith("[") && value.endsWith("]")) {
            try {
                for (com.google.gson.JsonElement item : com.google.gson.JsonParser.parseString(value).getAsJsonArray())
                    items.add(item.getAsString());
                return items;
            } catch (RuntimeException e) {
                return items;
            }
        }
        for (String item : value.split("[,，\\r\\n]+")) {
            if (!item.isBlank())
                items.add(item.trim());
        }
        return items.size() > 1 ? items : new java.util.ArrayList<>();
    }

    /**
     * Stops document changes while the corp's month-end run holds its lock (Redis lock "MRNotFinish" of the
     * corp); the run releases it when done.
     */
    public static void mrNotFinishLock(IHandle handle) throws cn.cerc.mis.core.DataValidateException {
        String owner = cn.cerc.db.redis.Redis.getValue("MRNotFinish." + handle.getCorpNo());
        cn.cerc.mis.core.DataValidateException.stopRun("月结作业进行中，请稍后再试！", owner != null && !owner.isEmpty());
    }

    /** The remark the approver left when rejecting the document (table workflow_reject), if any. */
    public static java.util.Optional<String> getRejectCheckRemark(IHandle handle, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Remark_ from %s", "workflow_reject");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        query.add("order by UID_ desc");
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? java.util.Optional.empty() : java.util.Optional.of(query.getString("Remark_"));
    }

    /** Decimal places of quantities in the unit (corp setting "UnitPoint.<unit>" in corp_option; 4 when unset). */
    public static int getPoint(IHandle handle, String unit) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "corp_option");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", "UnitPoint." + unit).build();
        query.openReadonly();
        return query.eof() || "".equals(query.getString("Value_")) ? 4 : query.getInt("Value_");
    }
}
