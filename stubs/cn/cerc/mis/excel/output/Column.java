// Stand-in for the framework's report/export column (cn.cerc.mis.excel.output.Column): a field code,
// a title, a relative width and an alignment; setRecord(row) then getValue() gives the cell value.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

public abstract class Column {
    private String code;
    private String name;
    private int width;
    private String align;
    private DataRow record;

    public Column() {
    }

    public Column(String code, String name, int width) {
        this.code = code;
        this.name = name;
        this.width = width;
    }

    public abstract Object getValue();

    public String getCode() {
        return code;
    }

    public Column setCode(String code) {
        this.code = code;
        return this;
    }

    public String getName() {
        return name;
    }

    public Column setName(String name) {
        this.name = name;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public Column setWidth(int width) {
        this.width = width;
        return this;
    }

    public String getAlign() {
        return align;
    }

    public Column setAlign(String align) {
        this.align = align;
        return this;
    }

    public DataRow getRecord() {
        return record;
    }

    public Column setRecord(DataRow record) {
        this.record = record;
        return this;
    }
}
