// Stand-in for the framework's report card base (cn.cerc.mis.core.IVuiReport): the fields of an output
// entity and their captions.
package cn.cerc.mis.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.persistence.Column;

public interface IVuiReport {

    /** Field name -> caption (@Column name, else the field name), in declaration order. */
    static Map<String, String> buildFields(Class<?> clazz) {
        Map<String, String> items = new LinkedHashMap<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            Column column = field.getAnnotation(Column.class);
            String name = column == null || "".equals(column.name()) ? field.getName() : column.name();
            items.put(field.getName(), name);
        }
        return items;
    }
}
