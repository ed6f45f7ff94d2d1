/*
 * Keeps handover records in the handover table: the cash balance at handover, the user who handed
 * over and the user who accepted. append adds a record and locks the previous unlocked one if it
 * has been accepted. modify lets the recorder edit their remark and lets another user accept the
 * record. search and modify resolve user codes to names through the injected UserList.
 * existFinalHandoverRecord compares a date with the acceptance time of the newest locked record.
 * Writes happen inside a Transaction that commits as its last step.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;

@Component
@Scope("prototype")
public class TAppHandover extends CustomService {
    @Autowired
    private UserList userList;

    public boolean search() {
        BuildQuery f = new BuildQuery(this);
        DataRow head = this.dataIn().head();
        f.byField("CorpNo_", this.getCorpNo());
        // Each filter applies only when its key exists in the request head, while CorpNo_ always
        // limits results to the caller's corp.
        if (head.exists("UID_")) {
            f.byField("UID_", head.getString("UID_"));
        }
        if (head.exists("HandoverUser_")) {
            f.byField("HandoverUser_", head.getString("HandoverUser_"));
        }
        if (head.exists("AcceptUser_")) {
            f.byField("AcceptUser_", head.getString("AcceptUser_"));
        }
        if (head.exists("Lock_")) {
            f.byField("Lock_", head.getString("Lock_"));
        }
        if (head.exists("TBDate_From"))
            f.byBetween("HandoverDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        // MaxRecord_, when sent, caps the number of rows returned through setMaximum.
        if (head.exists("MaxRecord_")) {
            f.setMaximum(head.getInt("MaxRecord_"));
        }
        f.add("select UID_,CorpNo_,HandoverDate_,Balance_,HandoverUser_,");
        f.add("HandoverRemark_,AcceptDate_,AcceptRemark_,AcceptUser_,");
        f.add("Lock_,UpdateUser_,UpdateDate_,AppUser_,AppDate_ ");
        f.add("from %s", "handover");
        MysqlQuery ds = f.open();
        // The cursor returns to the first row, and the fetch loop then adds the four name columns
        // to each record.
        ds.first();
        while (ds.fetch()) {
            //交接记录人
            String handoverUser = ds.getString("HandoverUser_");
            ds.setValue("HandoverName", this.userList.getName(handoverUser));
            //交接确认人
            String acceptUser = ds.getString("AcceptUser_");
            ds.setValue("AcceptName", this.userList.getName(acceptUser));
            String appUser = ds.getString("AppUser_");
            ds.setValue("AppName", this.userList.getName(appUser));
            String updateUser = ds.getString("UpdateUser_");
            ds.setValue("UpdateName", this.userList.getName(updateUser));
        }
        this.dataOut().appendDataSet(ds);
        // The output is sorted by UID_ descending after the name columns are filled.
        this.dataOut().setSort(new String[]{"UID_ DESC"});
        return true;
    }

    //新增交单数据
    public boolean append() throws WorkingException {
        // Locking the old record, reading the balance and adding the new row share one
        // transaction, and anything thrown before commit leaves it uncommitted.
        try (Transaction tx = new Transaction(this)) {
            BuildQuery f1 = new BuildQuery(this);
            BuildQuery f2 = new BuildQuery(this);
            //检查是否存在未完成记录
            f1.byField("CorpNo_", this.getCorpNo());
            f1.byField("Lock_", false);
            f1.add("select * from %s", "handover");
            MysqlQuery ds = f1.open();
            // Only the first unlocked record is checked. If the caller recorded it, or if no one
            // has accepted it yet, the request is rejected. If someone has accepted it, it is
            // locked so the new record becomes the open one.
            if (!ds.eof()) {
                if (this.getUserCode().equals(ds.getString("HandoverUser_")))
                    throw new WorkingException(Lang.as("您已经登记了交接记录，不允许重复登记！"));
                else if ("".equals(ds.getString("AcceptUser_")))
                    throw new WorkingException(Lang.as("有未交接的记录，请交接后再新增交接记录！"));
                else {
                    //把原本已经交接未锁定的记录锁定
                    ds.edit();
                    ds.setValue("Lock_", true);
                    ds.setValue("UpdateUser_", this.getUserCode());
                    ds.setValue("UpdateDate_", new Datetime());
                    ds.post();
                }
            }
            //获取交接余额数据
            f2.byField("CorpNo_", this.getCorpNo());
            // The balance comes from this month's BankAmount row whose BankCode_ equals the
            // localized cash label, and it stays 0 when no such row exists.
            f2.byField("YM_", new Datetime().getYearMonth());
            f2.byField("BankCode_", Lang.as("现金"));
            f2.add("select EndAmount_ from %s", "BankAmount");
            double balance = 0;
            MysqlQuery ds2 = f2.open();
            if (!ds2.eof()) {
                balance = ds2.getDouble("EndAmount_");
            }
            //创建交接记录
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("HandoverDate_", new Datetime());
            ds.setValue("HandoverUser_", this.getUserCode());
            ds.setValue("Balance_", balance);//交接余额
            ds.setValue("HandoverRemark_", this.dataIn().head().getString("HandoverRemark_"));
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.setValue("AppUser_", this.getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();
            // The posted row is copied into dataOut as the reply.
            this.dataOut().append();
            this.dataOut().copyRecord(ds.current());
            tx.commit();
        }
        return true;
    }

    //修改交单数据
    public boolean modify() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            BuildQuery f = new BuildQuery(this);
            //查找记录
            f.byField("CorpNo_", this.getCorpNo());
            f.byField("UID_", this.dataIn().head().getString("UID_"));
            f.add("select * from %s", "handover");
            MysqlQuery ds = f.open();
            if (ds.eof())
                throw new WorkingException(Lang.as("记录不存在！"));
            //判断是否已经完成交接，已交接完成的不允许修改
            if (ds.getBoolean("Lock_"))
                throw new WorkingException(Lang.as("该记录已锁定不允许修改！"));
            else {
                ds.edit();
                // The recorder may change only HandoverRemark_. The first other user to call
                // accepts the record and stamps AcceptDate_, AcceptUser_ and AcceptRemark_. After
                // that, any non-recorder call only overwrites AcceptRemark_.
                if (ds.getString("HandoverUser_").equals(this.getUserCode()))
                    ds.setValue("HandoverRemark_", this.dataIn().head().getString("HandoverRemark_"));
                else {
                    if ("".equals(ds.getString("AcceptUser_"))) {
                        ds.setValue("AcceptDate_", new Datetime());
                        ds.setValue("AcceptUser_", this.getUserCode());
                        ds.setValue("AcceptRemark_", this.dataIn().head().getString("AcceptRemark_"));
                    } else
                        ds.setValue("AcceptRemark_", this.dataIn().head().getString("AcceptRemark_"));
                }
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
            }
            // The name lookup from search runs again, so the changed record comes back with
            // HandoverName, AcceptName, AppName and UpdateName.
            ds.first();
            while (ds.fetch()) {
                String handoverUser = ds.getString("HandoverUser_");
                ds.setValue("HandoverName", this.userList.getName(handoverUser));
                String acceptUser = ds.getString("AcceptUser_");
                ds.setValue("AcceptName", this.userList.getName(acceptUser));
                String appUser = ds.getString("AppUser_");
                ds.setValue("AppName", this.userList.getName(appUser));
                String updateUser = ds.getString("UpdateUser_");
                ds.setValue("UpdateName", this.userList.getName(updateUser));
            }
            this.dataOut().appendDataSet(ds);

            tx.commit();
        }
        return true;
    }

    @DataValidate(value = "updateDate", message = "%s 不允许为空")
    public boolean existFinalHandoverRecord() {
        Datetime updateDate = this.dataIn().head().getDatetime("updateDate");
        BuildQuery f = new BuildQuery(this);
        // A limit of one row combined with the descending AppDate_ order keeps only the newest
        // locked record.
        f.setMaximum(1);
        f.add("select * from %s ", "handover");
        f.add("where CorpNo_='%s' and Lock_=1", this.getCorpNo());
        f.setOrderText("order by AppDate_ desc");
        MysqlQuery ds = f.open();
        boolean result = false;
        if (!ds.eof()) {
            result = updateDate.compareTo(ds.getDatetime("AcceptDate_")) <= 0;
        }
        this.dataOut().head().setValue("result", result);
        return true;
    }

}
