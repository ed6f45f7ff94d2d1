// Stand-in for the framework's own buffer kinds (cn.cerc.mis.core.SystemBuffer), used with MemoryBuffer.
package cn.cerc.mis.core;

public class SystemBuffer {

    public enum User {
        /** dataIn of a query kept for export, field "data", key = export key */
        ExportKey;
    }
}
