// Stand-in for the framework's queued service call (cn.cerc.mis.queue.AsyncServiceData): which service to
// run later, for whom (corp and user of the handle), with what dataIn, under what subject.
package cn.cerc.mis.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

public class AsyncServiceData {
    private final String corpNo;
    private final String userCode;
    private String service;
    private String subject;
    private final DataSet dataIn = new DataSet();

    public AsyncServiceData(IHandle handle) {
        this.corpNo = handle.getCorpNo();
        this.userCode = handle.getUserCode();
    }

    public AsyncServiceData(IHandle handle, ServiceSign sign) {
        this(handle);
        this.service = sign.id();
    }

    public String getCorpNo() {
        return corpNo;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getService() {
        return service;
    }

    public AsyncServiceData setService(ServiceSign sign) {
        this.service = sign.id();
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public AsyncServiceData setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public DataSet dataIn() {
        return dataIn;
    }
}
