// Stand-in for the framework's joined column (cn.cerc.mis.excel.output.ComplexColumn): the values of
// several fields, non-empty ones joined by a space (e.g. Desc_ and Spec_ as one "name spec" cell).
package cn.cerc.mis.excel.output;

import java.util.StringJoiner;

public class ComplexColumn extends Column {
    private final String[] fields;

    public ComplexColumn(String[] fields, String name, int width) {
        super(String.join("_", fields), name, width);
        this.fields = fields;
    }

    @Override
    public Object getValue() {
        StringJoiner text = new StringJoiner(" ");
        for (String field : fields) {
            String value = getRecord().getString(field);
            if (!"".equals(value))
                text.add(value);
        }
        return text.toString();
    }
}
