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
import cn.cerc.ui.grid.lines.AbstractGridLine;

public class DataGrid extends UIComponent implements IRecordSource {
    private DataSet dataSet;
    private DataRow current;
    private final List<AbstractGridLine> lines = new ArrayList<>();
    private final List<PhoneLine> phoneLines = new ArrayList<>();
    private java.util.function.Consumer<AbstractGridLine> beforeOutput;
    private MutiPage pages = new MutiPage();
    private UIComponent expender;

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

    /** Line 0 is the master line (the grid's own columns); lines 1.. are extra rows per record. */
    public AbstractGridLine getLine(int index) {
        if (index == 0)
            return getMasterLine();
        while (lines.size() < index)
            lines.add(new AbstractGridLine(null, dataSet));
        return lines.get(index - 1);
    }

    /** The grid's own columns as a line. */
    public AbstractGridLine getMasterLine() {
        DataGrid grid = this;
        return new AbstractGridLine(null, dataSet) {
            @Override
            public List<AbstractField> getFields() {
                return grid.getFields();
            }
        };
    }

    /** A line of the phone layout. */
    public PhoneLine addLine() {
        PhoneLine line = new PhoneLine();
        phoneLines.add(line);
        return line;
    }

    /** Run before each record is printed, with the master line (its data set on that record). */
    public DataGrid setBeforeOutput(java.util.function.Consumer<AbstractGridLine> beforeOutput) {
        this.beforeOutput = beforeOutput;
        return this;
    }

    public MutiPage getPages() {
        return pages;
    }

    /** Another kind of paging (the real client's page flipping); the stand-in prints all records. */
    public DataGrid setPage(MutiPage pages) {
        this.pages = pages;
        return this;
    }

    /** Fields shown under each record (the real client folds them away). */
    public UIComponent getExpender() {
        if (expender == null)
            expender = new AbstractGridLine(null, dataSet);
        return expender;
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
            html.print("<th>").print(field.getName()).print("</th>");
        html.println("</tr></thead>");
        html.print("<tbody>");
        int recNo = 0;
        List<AbstractGridLine> extra = new ArrayList<>(lines);
        if (expender instanceof AbstractGridLine line)
            extra.add(line);
        if (dataSet != null) {
            AbstractGridLine master = getMasterLine();
            for (DataRow row : dataSet.records()) {
                current = row;
                recNo++;
                dataSet.setRecNo(recNo);
                if (beforeOutput != null)
                    beforeOutput.accept(master);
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
                for (AbstractGridLine line : extra) {
                    if (!line.isVisible() || line.getFields().isEmpty())
                        continue;
                    html.print("<tr class=\"line\">");
                    int index = 0;
                    for (AbstractField field : line.getFields()) {
                        int span = line.getColSpan(index++);
                        html.print(span > 1 ? "<td colspan=\"%d\">" : "<td>", span);
                        if (field.getName() != null && !"".equals(field.getName()))
                            html.print("%s：", field.getName());
                        field.outputCell(html, row, recNo);
                        html.print("</td>");
                    }
                    html.println("</tr>");
                }
            }
            current = null;
        }
        if (recNo == 0)
            html.print("<tr><td colspan=\"%d\">没有找到数据</td></tr>", Math.max(fields.size(), 1));
        html.print("</tbody>");
        endOutput(html);
    }
}
