package site.diteng.common.admin.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Settings per document type.
 */
public class TbUtils {

    /**
     * Decimal places of the unit prices of that document type: corp setting
     * "TbUtils.OriUPPoint.<TB>" in corp_option; 4 when unset.
     */
    public static int getTBOriUPPoint(IHandle handle, TBType tb) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "corp_option");
        // tb must not be null, because tb.name() is called on it.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", "TbUtils.OriUPPoint." + tb.name()).build();
        query.openReadonly();
        // A missing row or an empty value gives the default of 4.
        if (query.eof() || "".equals(query.getString("Value_")))
            return 4;
        return query.getInt("Value_");
    }

    /** Bean name of the approval flow of that document type. */
    public static String getFlowClass(IHandle handle, TBType tb) {
        // The type's own flow (e.g. WorkFlowCX) when the program has one.
        String flow = "WorkFlow" + tb.name();
        if (cn.cerc.mis.core.Application.containsBean(flow))
            return flow;
        // Types with no bean of their own all share this flow.
        return "DefaultWorkflow";
    }
}
