// Stand-in for the framework's data grid (cn.cerc.ui.grid.DataGrid): a plain <table>, one column
// per field added to it, one row per record of its data set.
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.IRecordSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

public class DataGrid extends UIComponent implements IRecordSource {
    private DataSet dataSet;
    private DataRow current;

    public DataGrid(UIComponent owner) {
        super(owner);
        setRootLabel("table");
        setCssClass("dbgrid");
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    /** The record being printed. */
    @Override
    public DataRow current() {
        return current;
    }

    /** The visible columns, in the order they were added. */
    public List<AbstractField> getFields() {
        List<AbstractField> items = new ArrayList<>();
        for (UIComponent item : getComponents()) {
            if (item instanceof AbstractField field && !field.isHidden())
                items.add(field);
        }
        return items;
    }

    @Override
    public void output(HtmlWriter html) {
        List<AbstractField> fields = getFields();
        beginOutput(html);
        html.print("<thead><tr>");
        for (AbstractField field : fields)
            html.print("<th>").print(escape(field.getName())).print("</th>");
        html.println("</tr></thead>");
        html.print("<tbody>");
        int recNo = 0;
        if (dataSet != null) {
            for (DataRow row : dataSet.records()) {
                current = row;
                recNo++;
                html.print("<tr>");
                for (AbstractField field : fields) {
                    html.print("<td");
                    if (field.getAlign() != null)
                        html.print(" align=\"").print(escape(field.getAlign())).print("\"");
                    html.print(">");
                    field.outputCell(html, row, recNo);
                    html.print("</td>");
                }
                html.println("</tr>");
            }
            current = null;
        }
        if (recNo == 0)
            html.print("<tr><td colspan=\"%d\">没有找到数据</td></tr>", Math.max(fields.size(), 1));
        html.print("</tbody>");
        endOutput(html);
    }
}
