// Stand-in for the framework's Excel output (cn.cerc.mis.excel.output): writes the rows of a data set
// as an .xls workbook (jxl), one column per Column, the column names on the first line.
package cn.cerc.mis.excel.output;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ExcelWriter {
    private final List<Column> columns;

    public ExcelWriter(List<Column> columns) {
        this.columns = columns;
    }

    public void write(DataSet dataSet, OutputStream output) throws IOException {
        WritableWorkbook book = Workbook.createWorkbook(output);
        try {
            WritableSheet sheet = book.createSheet("Sheet1", 0);
            for (int col = 0; col < columns.size(); col++) {
                Column column = columns.get(col);
                sheet.addCell(new Label(col, 0, column.getName()));
                if (column.getWidth() > 0)
                    sheet.setColumnView(col, Math.max(column.getWidth() * 2, 8));
            }
            int row = 1;
            for (DataRow record : dataSet.records()) {
                for (int col = 0; col < columns.size(); col++) {
                    Column column = columns.get(col);
                    column.setRecord(record);
                    Object value = column.getValue();
                    if (value instanceof Number number)
                        sheet.addCell(new jxl.write.Number(col, row, number.doubleValue()));
                    else
                        sheet.addCell(new Label(col, row, value == null ? "" : String.valueOf(value)));
                }
                row++;
            }
            book.write();
            book.close();
        } catch (WriteException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
