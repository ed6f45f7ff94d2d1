// Stand-in for the framework's log helper (cn.cerc.db.tool.LogUtils).
package cn.cerc.db.tool;

public class LogUtils {

    /** Where the caller is: "Class.method:line". */
    public static String line() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (trace.length < 2)
            return "";
        StackTraceElement item = trace[1];
        String name = item.getClassName();
        return name.substring(name.lastIndexOf('.') + 1) + "." + item.getMethodName() + ":" + item.getLineNumber();
    }
}
