package site.diteng.common.admin.services.cache;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.security.CustomSession;

import org.springframework.stereotype.Component;

/**
 * Reads the registered corps (table OurInfo) by corp number.
 */
@Component
public class OurInfoList {

    /** Short name of the corp, "" when the corp is unknown */
    public String getShortName(String corpNo) {
        return getField(corpNo, "ShortName_");
    }

    /** Full name of the corp, "" when the corp is unknown */
    public String getName(String corpNo) {
        return getField(corpNo, "Name_");
    }

    /** Industry code of the corp, "" when the corp is unknown */
    public String getIndustryCode(String corpNo) {
        return getField(corpNo, "Industry_");
    }

    private String getField(String corpNo, String field) {
        if (corpNo == null || "".equals(corpNo))
            return "";
        MysqlQuery query = new MysqlQuery(new Handle(new CustomSession()));
        query.add("select CorpNo_,%s from %s", field, "OurInfo");
        query.addWhere().eq("CorpNo_", corpNo).build();
        query.openReadonly();
        return query.eof() ? "" : query.getString(field);
    }
}
