package site.diteng.common.crm.forms;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.security.CustomSession;

/**
 * The administrative areas (table base_area: parent_, name_): getBaseArea("Area1_") gives the
 * provinces; getBaseArea("province") the cities of a province, "province`city" its counties,
 * "province`city`county" its streets.
 */
@Component
@Scope("prototype")
public class BaseArea {

    /** The provinces without cities (their streets come right under them). */
    public static final String SpecialArea = "直辖市";

    public List<String> getBaseArea(String parent) {
        String key = "Area1_".equals(parent) ? "" : parent;
        MysqlQuery query = new MysqlQuery(new Handle(new CustomSession()));
        query.add("select name_ from %s", "base_area");
        query.addWhere().eq("parent_", key).build();
        query.add("order by name_");
        query.openReadonly();
        List<String> items = new ArrayList<>();
        while (query.fetch())
            items.add(query.getString("name_"));
        return items;
    }
}
