/*
 * Builds one log entry for an order and appends it as a new row to the tranoclogs table. The
 * constructor requires corpNo and tbNo and takes the status from a TranOCLevels constant, and the
 * fluent setters fill the rest. setLog must run before save, which throws when the log is null or
 * empty.
 */
package com.sytenix.ord.utils;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;

public class TranOCLogTool {
    private String corpNo; //供应商账套
    private String cusCorpNo; //客户账套
    private String tbNo; //订单号
    private String log; //日志内容
    private int status;
    private String appUser;

    public TranOCLogTool(String corpNo, String cusCorpNo, String tbNo, TranOCLevels level) {
        if (corpNo == null || "".equals(corpNo))
            throw new RuntimeException(Lang.as("上游帐套不允许为空"));
        this.corpNo = corpNo;
        this.cusCorpNo = cusCorpNo;

        if (tbNo == null || "".equals(tbNo))
            throw new RuntimeException(Lang.as("订单编号不允许为空"));
        this.tbNo = tbNo;

        // Status is the constant's position in TranOCLevels: sup_dispatch is 0 and cus_timeout is
        // 2. Reordering the constants changes what stored numbers mean, and a null level throws
        // NullPointerException.
        this.status = level.ordinal();
    }

    public void save(IHandle handle) {
        if (log == null || "".equals(log))
            throw new RuntimeException(Lang.as("日志内容不允许为空"));
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s", "tranoclogs");
        // With maximum 0 the open loads no existing rows. The query only gives append a record to
        // fill, which post then writes.
        cdsTmp.setMaximum(0);
        cdsTmp.open();
        cdsTmp.append();
        cdsTmp.setValue("CorpNo_", corpNo);
        cdsTmp.setValue("CusCorpNo_", cusCorpNo);
        cdsTmp.setValue("TBNo_", tbNo);
        cdsTmp.setValue("Log_", log);
        cdsTmp.setValue("Status_", status);
        cdsTmp.setValue("AppUser_", appUser);
        // AppDate_ is the time of save, not of construction.
        cdsTmp.setValue("AppDate_", new Datetime());
        cdsTmp.post();
    }

    public String getCorpNo() {
        return corpNo;
    }

    public TranOCLogTool setCorpNo(String corpNo) {
        this.corpNo = corpNo;
        return this;
    }

    public String getCusCorpNo() {
        return cusCorpNo;
    }

    public TranOCLogTool setCusCorpNo(String cusCorpNo) {
        this.cusCorpNo = cusCorpNo;
        return this;
    }

    public String getTbNo() {
        return tbNo;
    }

    public TranOCLogTool setTbNo(String tbNo) {
        this.tbNo = tbNo;
        return this;
    }

    public String getLog() {
        return log;
    }

    public TranOCLogTool setLog(String log) {
        this.log = log;
        return this;
    }

    /**
     * Fills the log through String.format, so ("sent %s", "A1") gives "sent A1".
     */
    public TranOCLogTool setLog(String format, Object... args) {
        this.log = String.format(format, args);
        return this;
    }

    public int getStatus() {
        return status;
    }

    public TranOCLogTool setStatus(int status) {
        this.status = status;
        return this;
    }

    public String getAppUser() {
        return appUser;
    }

    public TranOCLogTool setAppUser(String appUser) {
        this.appUser = appUser;
        return this;
    }

}
