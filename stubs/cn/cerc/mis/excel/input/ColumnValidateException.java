// Stand-in for the framework's Excel import error (cn.cerc.mis.excel.input.ColumnValidateException):
// a cell (row, column) whose value is not valid.
package cn.cerc.mis.excel.input;

public class ColumnValidateException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final int col;

    public ColumnValidateException(String message) {
        this(message, 0, 0);
    }

    public ColumnValidateException(String message, int row, int col) {
        super(message);
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }
}
