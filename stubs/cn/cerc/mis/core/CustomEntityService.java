// Stand-in for the framework's typed service (cn.cerc.mis.core.CustomEntityService): the head and body
// of dataIn become entities of the classes HI and BI (fields filled by name, @Column(nullable = false)
// fields required), then process() gives dataOut. HO and BO name the output entities.
package cn.cerc.mis.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import jakarta.persistence.Column;

public abstract class CustomEntityService<HI, BI, HO, BO> implements IService {

    protected abstract DataSet process(IHandle handle, HI headIn, List<BI> bodyIn) throws Exception;

    /** Called by name "<Service>" or "<Service>.execute". */
    @SuppressWarnings("unchecked")
    public DataSet execute(IHandle handle, DataSet dataIn) throws Exception {
        Class<HI> headClass = (Class<HI>) typeArgument(0);
        Class<BI> bodyClass = (Class<BI>) typeArgument(1);
        HI headIn = toEntity(dataIn.head(), headClass);
        List<BI> bodyIn = new ArrayList<>();
        for (DataRow row : dataIn.records())
            bodyIn.add(toEntity(row, bodyClass));
        DataSet dataOut = process(handle, headIn, bodyIn);
        return dataOut == null ? new DataSet().setOk() : dataOut;
    }

    private static <T> T toEntity(DataRow row, Class<T> clazz) throws DataValidateException {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()))
                    continue;
                Column column = field.getAnnotation(Column.class);
                if (column != null && !column.nullable() && !row.hasValue(field.getName())) {
                    String name = "".equals(column.name()) ? field.getName() : column.name();
                    throw new DataValidateException(String.format("%s 不允许为空", name));
                }
            }
        }
        return row.asEntity(clazz);
    }

    private Class<?> typeArgument(int index) {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType pt && pt.getRawType() == CustomEntityService.class) {
                Type arg = pt.getActualTypeArguments()[index];
                if (arg instanceof Class<?> cls)
                    return cls;
                if (arg instanceof ParameterizedType p)
                    return (Class<?>) p.getRawType();
            }
        }
        return Object.class;
    }
}
