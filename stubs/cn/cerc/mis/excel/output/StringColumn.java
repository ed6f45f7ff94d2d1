// Stand-in for the framework's text column (cn.cerc.mis.excel.output.StringColumn).
package cn.cerc.mis.excel.output;

public class StringColumn extends Column {

    public StringColumn() {
    }

    public StringColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public Object getValue() {
        return getRecord().getString(getCode());
    }
}
