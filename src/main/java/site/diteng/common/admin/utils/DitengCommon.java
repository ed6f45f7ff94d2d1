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
}
