// Stand-in for the framework's base service (cn.cerc.mis.core.CustomService): a bean with a session,
// dataIn/dataOut and a message, whose public boolean methods are called by name (see ServiceCaller).
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;

public class CustomService extends Handle implements IService {
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();
    private String message = "";

    /** Works for owner: its session and, when refData, the same dataIn/dataOut. */
    public void init(CustomService owner, boolean refData) {
        setSession(owner.getSession());
        if (refData) {
            this.dataIn = owner.dataIn();
            this.dataOut = owner.dataOut();
        }
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public void setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public void setDataOut(DataSet dataOut) {
        this.dataOut = dataOut;
    }

    public String message() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message == null ? "" : message;
    }

    /** Sets the message and returns false, for "return fail(...)". */
    public boolean fail(String message) {
        setMessage(message);
        return false;
    }

    /** What the service does when called without a method name. */
    public boolean execute() throws Exception {
        return fail(String.format("%s 没有默认服务", getClass().getSimpleName()));
    }
}
