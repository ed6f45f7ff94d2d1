package site.diteng.common.pdm.utils;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DataValidateException;
import jakarta.persistence.Column;

/** Checks of values against entity definitions. */
public class EntityUtils {

    /** Refuses a value longer than the field's column length. */
    public static void validateEntityFieldLength(Class<?> clazz, String field, int length)
            throws DataValidateException {
        try {
            // getDeclaredField sees only fields declared on clazz itself, not inherited ones.
            Column column = clazz.getDeclaredField(field).getAnnotation(Column.class);
            // No @Column, or a length of 0 or less, means no limit; a value of exactly the length
            // passes. For example, with length 20, 20 passes and 21 is refused.
            if (column != null && column.length() > 0 && length > column.length())
                throw new DataValidateException(String.format(Lang.as("%s 长度不允许超过 %d"), field, column.length()));
        } catch (NoSuchFieldException e) {
            // not a field of the entity: nothing to check
        }
    }
}
