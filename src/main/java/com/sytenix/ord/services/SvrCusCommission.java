/*
 * Serves customer commission settlement records, all limited to the current company. search lists
 * one year's totals, defaulting to the current year, with the customer's set amount and short
 * name. download puts one total record in the output head and its detail rows in the body. modify
 * and updateFinal rewrite a single total found by UID_, which the detail table refers to as
 * CusUID_. getPartDetail lists the lines of one document that do not yet have a part commission
 * record.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.entity.CusInfoEntity;

@Description("客户佣金结算")
@Component
@Scope("prototype")
public class SvrCusCommission extends CustomService {

    public boolean search() {
        DataRow headIn = this.dataIn().head();
        String year = headIn.getString("Year_");
        // An empty Year_ falls back to the current calendar year.
        if (Utils.isEmpty(year)) {
            year = new Datetime().getYear();
        }
        BuildQuery bq = new BuildQuery(this);
        bq.byField("t.CorpNo_", this.getCorpNo());
        bq.byField("t.Year_", year);
        if(headIn.hasValue("CusCode_")){
            bq.byField("t.CusCode_", headIn.getString("CusCode_"));
        }
        // The inner join drops totals whose customer has no row in t_commission_cus_set.
        bq.add("select t.*,s.CusAmount_ from %s t", "t_commission_cus_total");
        bq.add("inner join %s s on t.CorpNo_=s.CorpNo_ and t.CusCode_=s.CusCode_","t_commission_cus_set");
        bq.open();
        this.dataOut().appendDataSet(bq.dataSet());

        // Short names are looked up by CusCode_ through a batch cache rather than one query per
        // row.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (this.dataOut().fetch()) {
            this.dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, this.dataOut().getString("CusCode_")));
        }

        return true;
    }

    public boolean download() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String cusUid = headIn.getString("CusUID_");
        DataValidateException.stopRun(Lang.as("客户结算记录号不允许为空！"), Utils.isEmpty(cusUid));
        BuildQuery bq = new BuildQuery(this);
        bq.byField("t.CorpNo_", this.getCorpNo());
        bq.byField("t.UID_", cusUid);
        bq.add("select t.*,s.CusAmount_ from %s t", "t_commission_cus_total");
        bq.add("inner join %s s on t.CorpNo_=s.CorpNo_ and t.CusCode_=s.CusCode_","t_commission_cus_set");
        MysqlQuery ds = bq.open();
        // No matching UID_ in this company means the record does not exist.
        if (ds.eof()) {
            throw new WorkingException(Lang.as("客户结算记录不存在！"));
        }
        // Head fields come from the total record, while the body, appended below, holds its detail
        // lines.
        this.dataOut().head().copyValues(ds.current());

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        this.dataOut().head().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("CusCode_")));

        BuildQuery bqDetail = new BuildQuery(this);
        bqDetail.byField("CorpNo_", this.getCorpNo());
        bqDetail.byField("CusUID_", cusUid);
        bqDetail.add("select * from %s", "t_commission_cus_detail");
        MysqlQuery dsDetail = bqDetail.open();
        this.dataOut().appendDataSet(dsDetail);

        return true;
    }

    /**
     * 修改客户结算的差额、总金额与备注
     */
    public boolean modify() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String cusUid = headIn.getString("CusUID_");
        DataValidateException.stopRun(Lang.as("客户结算记录号不允许为空！"), Utils.isEmpty(cusUid));

        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", this.getCorpNo());
        bq.byField("UID_", cusUid);
        bq.add("select * from %s", "t_commission_cus_total");
        MysqlQuery ds = bq.open();
        if (ds.eof()) {
            throw new WorkingException(Lang.as("客户结算记录不存在！"));
        }
        // The three values are taken straight from the input head and overwrite the stored ones;
        // each edit also stamps the editing user and time.
        ds.edit();
        ds.setValue("DiffAmount_",headIn.getDouble("DiffAmount_"));
        ds.setValue("TAmount_",headIn.getDouble("TAmount_"));
        ds.setValue("Remark_",headIn.getString("Remark_"));
        ds.setValue("UpdateUser_",this.getUserCode());
        ds.setValue("UpdateDate_",new Datetime());
        ds.post();

        return true;
    }

    public boolean updateFinal() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String cusUid = headIn.getString("CusUID_");
        DataValidateException.stopRun(Lang.as("客户结算记录号不允许为空！"), Utils.isEmpty(cusUid));

        // 检查权限
        PassportRecord ps = new PassportRecord(this,"sell.base.manage");
        DataValidateException.stopRun(Lang.as("您没有审核权限，无法审核！"),!ps.isFinish());

        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", this.getCorpNo());
        bq.byField("UID_", cusUid);
        bq.add("select * from %s", "t_commission_cus_total");
        MysqlQuery ds = bq.open();
        if (ds.eof()) {
            throw new WorkingException(Lang.as("客户结算记录不存在！"));
        }
        ds.edit();
        // This only sets Final_ to true; nothing in this class sets it back.
        ds.setValue("Final_",true);
        ds.setValue("UpdateUser_",this.getUserCode());
        ds.setValue("UpdateDate_",new Datetime());
        ds.post();
        return true;
    }

    public boolean getPartDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));

        // The document number's type prefix chooses the body table: BC reads TranB1B, and any
        // other prefix reads TranB2B.
        String tb = Utils.copy(tbNo, 1, 2);
        String tableName = tb.equals(TBType.BC.name()) ? "TranB1B" : "TranB2B";

        BuildQuery bq = new BuildQuery(this);
        bq.byField("b.CorpNo_", this.getCorpNo());
        bq.byField("b.TBNo_", tbNo);
        // Excludes lines, matched by document number and It_, that already have a record in
        // t_commission_part, so only uncommissioned lines are returned.
        bq.byParam(String.format("not exists(select PartCode_ from %s where CorpNo_='%s' and TBNo_=b.TBNo_ and It_=b.It_)", "t_commission_part", this.getCorpNo()));
        bq.add("select b.* from %s b", tableName);
        MysqlQuery ds = bq.open();
        this.dataOut().appendDataSet(ds);
        return true;
    }
}
