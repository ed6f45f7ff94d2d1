// Stand-in for the framework's local service proxy (cn.cerc.mis.core.LocalService): fill dataIn, exec(),
// then read dataOut / message.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

public class LocalService {
    private IHandle handle;
    private String service;
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();

    /** The handle comes with exec(handle, headIn). */
    public LocalService(String service) {
        this.service = service;
    }

    public LocalService(IHandle handle, String service) {
        this.handle = handle;
        this.service = service;
    }

    public LocalService(IHandle handle, ServiceSign sign) {
        this(handle, sign.id());
    }

    public String service() {
        return service;
    }

    public String id() {
        return service;
    }

    public LocalService setService(String service) {
        this.service = service;
        return this;
    }

    public LocalService setService(ServiceSign sign) {
        return setService(sign.id());
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    /** Sets pairs of head field and value (when given), calls the service, and tells whether it worked. */
    public boolean exec(Object... args) {
        for (int i = 0; i + 1 < args.length; i += 2)
            dataIn.head().setValue(String.valueOf(args[i]), args[i + 1]);
        dataOut = ServiceCaller.call(handle, service, dataIn);
        return dataOut.isOk();
    }

    /** Calls the service for handle with headIn as the head of dataIn. */
    public LocalService exec(IHandle handle, DataRow headIn) {
        this.handle = handle;
        dataIn.head().copyValues(headIn);
        dataOut = ServiceCaller.call(handle, service, dataIn);
        return this;
    }

    public boolean isOk() {
        return dataOut.isOk();
    }

    public boolean isFail() {
        return dataOut.isFail();
    }

    public String message() {
        return dataOut.message();
    }

    /** Key under which dataIn is kept for the user, so an export page can run the same query again. */
    public String getExportKey() {
        return ServiceSign.saveExportKey(handle, dataIn);
    }
}
