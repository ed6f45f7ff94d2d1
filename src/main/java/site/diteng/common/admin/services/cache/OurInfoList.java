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

    /** The corp's record, empty when the corp is unknown. */
    public java.util.Optional<site.diteng.common.admin.entity.OurInfoEntity> get(String corpNo) {
        // An empty or null number gives empty without querying.
        if (corpNo == null || "".equals(corpNo))
            return java.util.Optional.empty();
        // Uses a fresh session rather than the caller's, so any corp's record can be read.
        MysqlQuery query = new MysqlQuery(new Handle(new CustomSession()));
        query.add("select * from %s", "OurInfo");
        query.addWhere().eq("CorpNo_", corpNo).build();
        query.openReadonly();
        if (query.eof())
            return java.util.Optional.empty();
        var item = new site.diteng.common.admin.entity.OurInfoEntity();
        item.setCorpNo_(query.getString("CorpNo_"));
        item.setShortName_(query.getString("ShortName_"));
        item.setName_(query.getString("Name_"));
        item.setContact_(query.getString("Contact_"));
        item.setTel_(query.getString("Tel_"));
        item.setAddress_(query.getString("Address_"));
        item.setCurrency_(query.getString("Currency_"));
        item.setIndustry_(query.getString("Industry_"));
        var originals = site.diteng.common.admin.other.Original.values();
        int original = query.getInt("Original_");
        // An Original_ outside the enum falls back to the first constant. With two constants, 5 or
        // -1 both give index 0.
        item.setOriginal_(originals[original >= 0 && original < originals.length ? original : 0]);
        return java.util.Optional.of(item);
    }

    private String getField(String corpNo, String field) {
        if (corpNo == null || "".equals(corpNo))
            return "";
        MysqlQuery query = new MysqlQuery(new Handle(new CustomSession()));
        // The column name goes into the SQL text; the three getters above pass fixed names.
        query.add("select CorpNo_,%s from %s", field, "OurInfo");
        query.addWhere().eq("CorpNo_", corpNo).build();
        query.openReadonly();
        // An unknown corp gives "".
        return query.eof() ? "" : query.getString(field);
    }
}
