// Stand-in for the framework's export right exception (cn.cerc.mis.excel.output.AccreditException):
// the user may not export the data.
package cn.cerc.mis.excel.output;

public class AccreditException extends Exception {
    private static final long serialVersionUID = 1L;

    public AccreditException(String message) {
        super(message);
    }
}
