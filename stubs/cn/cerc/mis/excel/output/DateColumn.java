// Stand-in for the framework's date column (cn.cerc.mis.excel.output.DateColumn): the value as yyyy-MM-dd.
package cn.cerc.mis.excel.output;

public class DateColumn extends Column {

    public DateColumn() {
    }

    public DateColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public Object getValue() {
        if (!getRecord().hasValue(getCode()))
            return "";
        return getRecord().getFastDate(getCode()).getDate();
    }
}
