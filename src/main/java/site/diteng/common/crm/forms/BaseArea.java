package site.diteng.common.crm.forms;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.security.CustomSession;
import cn.cerc.ui.fields.OptionField;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;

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

    private cn.cerc.db.core.ISession session;

    /** The session whose database the areas are read from (a fresh session when not set). */
    public void setSession(cn.cerc.db.core.ISession session) {
        this.session = session;
    }

    public List<String> getBaseArea(String parent) {
        // Provinces are stored with an empty parent_, so "Area1_" asks for those.
        String key = "Area1_".equals(parent) ? "" : parent;
        // Without a session set, each call opens a new CustomSession.
        MysqlQuery query = new MysqlQuery(new Handle(session != null ? session : new CustomSession()));
        query.add("select name_ from %s", "base_area");
        query.addWhere().eq("parent_", key).build();
        query.add("order by name_");
        query.openReadonly();
        List<String> items = new ArrayList<>();
        while (query.fetch())
            items.add(query.getString("name_"));
        return items;
    }

    /**
     * Fills the city, county and street options of a form from the areas of record (Area1_ to Area4_)
     * and shows the record's choices: each level lists the areas under the chosen one above it, or
     * only "(无)" when nothing is chosen there.
     */
    public void downloadArea(UIFormVertical form, DataRow record, BaseArea base, OptionField fdArea1,
            OptionField fdArea2, OptionField fdArea3, OptionField fdArea4) {
        String parent = record.getString("Area1_");
        OptionField[] fields = { fdArea2, fdArea3, fdArea4 };
        for (int i = 0; i < fields.length; i++) {
            String value = record.getString("Area" + (i + 2) + "_");
            // A level whose parent is unset, "请选择" or "(无)" gets no items.
            List<String> items = isArea(parent) ? base.getBaseArea(parent) : List.of();
            // An empty level offers only "(无)", so the field always has an option.
            if (items.isEmpty())
                fields[i].put(Lang.as("(无)"), Lang.as("(无)"));
            for (String item : items)
                fields[i].put(item, item);
            // A saved value that is no longer under the chosen parent is not shown.
            if (items.contains(value))
                form.current().setValue(fields[i].getField(), value);
            // The path grows by each chosen value, e.g. "A`B" after city B of province A. Once a
            // level is unset, every level below it offers only "(无)".
            parent = isArea(value) ? parent + "`" + value : "";
        }
    }

    private static boolean isArea(String value) {
        return !"".equals(value) && !Lang.as("请选择").equals(value) && !Lang.as("(无)").equals(value);
    }
}
