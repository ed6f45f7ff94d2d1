// Stand-in for the framework's number field (cn.cerc.ui.fields.DoubleField).
package cn.cerc.ui.fields;

import java.math.BigDecimal;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class DoubleField extends AbstractField {

    public DoubleField(UIComponent owner, String name, String field) {
        super(owner, name, field);
        setAlign("right");
    }

    public DoubleField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("right");
    }

    private String format;

    /** A decimal pattern such as "0.##" for the shown value. */
    public DoubleField setFormat(String format) {
        this.format = format;
        return this;
    }

    @Override
    public String getText(DataRow row) {
        if (row == null || getField() == null)
            return "";
        if (format != null)
            return new java.text.DecimalFormat(format).format(row.getDouble(getField()));
        return format(row.getDouble(getField()));
    }

    @Override
    protected String inputType() {
        return "number";
    }

    /** Plain decimal text without trailing zeros, at most 4 decimals. */
    public static String format(double value) {
        BigDecimal num = BigDecimal.valueOf(value).setScale(4, java.math.RoundingMode.HALF_UP).stripTrailingZeros();
        if (num.signum() == 0)
            return "0";
        return num.toPlainString();
    }
}
