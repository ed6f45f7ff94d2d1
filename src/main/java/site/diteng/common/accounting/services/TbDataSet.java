package site.diteng.common.accounting.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.ServiceCaller;

/**
 * A document (head + body) kept in memory by a page and read or written through the document's
 * services, whose names each subclass gives.
 */
public abstract class TbDataSet implements AutoCloseable {
    protected final AbstractForm owner;
    public DataSet dataSet = new DataSet();
    private String message = "";

    public TbDataSet(AbstractForm owner) {
        this.owner = owner;
    }

    public abstract String getAppendService();

    public abstract String getDeleteService();

    public abstract String getModifyService();

    public abstract String getDownloadService();

    public abstract String getUpdateStatusService();

    /** Downloads the document tbNo; an empty data set (with the message) when that fails. */
    public DataSet open(String tbNo) {
        LocalService svr = new LocalService(owner, getDownloadService());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (svr.exec())
            dataSet = svr.dataOut();
        else {
            message = svr.message();
            // A failed download leaves an empty set, not the document opened before.
            dataSet = new DataSet();
        }
        return dataSet;
    }

    /** Saves dataSet as a new document; its head receives the number the service gives. */
    public boolean append() {
        return save(getAppendService(), true);
    }

    /** Saves the changes of dataSet to the stored document. */
    public boolean modify() {
        return save(getModifyService(), false);
    }

    private boolean save(String service, boolean append) {
        DataSet out = ServiceCaller.call(owner, service, dataSet);
        if (out.isFail()) {
            message = out.message();
            return false;
        }
        // Only a new document takes the number back; when modifying, the head keeps its own.
        if (append && out.head().hasValue("TBNo_"))
            dataSet.head().setValue("TBNo_", out.head().getString("TBNo_"));
        // The message is kept on success too, so a notice from the service can be shown.
        message = out.message();
        return true;
    }

    /** Changes the status of the opened document to status (1 confirmed, 0 draft, -1 void). */
    public boolean updateStatus(int status) {
        LocalService svr = new LocalService(owner, getUpdateStatusService());
        // Uses the number of the head in dataSet, so open() or append() must come first.
        svr.dataIn().head().setValue("TBNo_", dataSet.head().getString("TBNo_")).setValue("Status_", status);
        boolean ok = svr.exec();
        message = svr.message();
        return ok;
    }

    public String getMessage() {
        // Never null for callers.
        return message == null ? "" : message;
    }

    @Override
    public void close() {
    }
}
