// Stand-in for the framework's number column (cn.cerc.mis.excel.output.NumberColumn): its value is a Double.
package cn.cerc.mis.excel.output;

public class NumberColumn extends Column {

    public NumberColumn() {
    }

    public NumberColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public Object getValue() {
        return getRecord().getDouble(getCode());
    }
}
