/*
 * Reports monthly customer rebate totals from cus_rebate_total, lets users save remarks on them,
 * and lists the detail lines of one total. The TBNo_ values that search returns are the keys save
 * and detail work on, always within the caller's company.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.text.ParseException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;

@Description("客户返点统计")
@Component
@Scope("prototype")
public class SvrCusRebate extends CustomService {
    /**
     * Resolves SalesCode_ values to user names when search fills SalesName_.
     */
    @Autowired
    private UserList userList;

    /**
     * YM_ is required. It is expanded to the first and last day of that month, and TBDate_ is
     * filtered between them, so any month value returns every total dated in that month, ordered
     * by date then document number.
     */
    public boolean search() throws ParseException, WorkingException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        String ym = headIn.getString("YM_");
        if (Utils.isEmpty(ym)) {
            throw new WorkingException(Lang.as("查询年月不允许为空"));
        } else {
            String beginDate = (new Datetime(ym)).toMonthBof().getDate();
            String endDate = (new Datetime(ym)).toMonthEof().getDate();
            f.byField("ct.CorpNo_", this.getCorpNo());
            f.byBetween("ct.TBDate_", beginDate, endDate);
            if (headIn.hasValue("CusCode_")) {
                f.byField("ct.CusCode_", headIn.getString("CusCode_"));
            }

            if (headIn.hasValue("SearchText_")) {
                f.byLink(new String[]{"ct.Remark_", "ct.TBNo_"}, headIn.getString("SearchText_"));
            }

            // Remark_ acts as a flag here: "1" keeps rows with a non-empty remark, and any other
            // non-empty value keeps rows with no remark.
            if (headIn.hasValue("Remark_")) {
                if ("1".equals(headIn.getString("Remark_"))) {
                    f.byParam("ifnull(ct.Remark_,'')<>''");
                } else {
                    f.byParam("ifnull(ct.Remark_,'')=''");
                }
            }

            if (headIn.hasValue("CusType_")) {
                f.byLink(new String[]{"c.CusType_"}, headIn.getString("CusType_"));
            }

            f.add("select * from %s ct", new Object[]{"cus_rebate_total"});
            f.add("inner join %s c on ct.CorpNo_=c.CorpNo_ and ct.CusCode_=c.Code_", new Object[]{"cusinfo"});
            f.setOrderText("order by ct.TBDate_,ct.TBNo_");
            f.openReadonly();
            // After the query, each output row gets CusName_ from the customer short name in the
            // batch cache and SalesName_ from the user list, replacing any columns of those names
            // brought in by select *.
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            this.dataOut().appendDataSet(f.dataSet());
            while (dataOut().fetch()) {
                dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut().getString("CusCode_")));
                //主责业务
                String salesCode = dataOut().getString("SalesCode_");
                dataOut().setValue("SalesName_", userList.getName(salesCode));
            }
            return true;
        }
    }

    /**
     * Each input row adds one update of Remark_ and the Update fields, keyed by company and TBNo_.
     * All statements are joined with semicolons and sent in a single exec after the loop; a TBNo_
     * with no matching total updates nothing.
     */
    public boolean save() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("传入数据为空！"), dataIn.eof());
        BatchScript bs = new BatchScript(this);

        while(dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            String remark = dataIn.getString("Remark_");
            bs.add("update %s", new Object[]{"cus_rebate_total"});
            bs.add("set Remark_='%s',UpdateUser_='%s',UpdateDate_='%s'", new Object[]{escapeSql(remark), escapeSql(this.getUserCode()), new Datetime()});
            bs.add("where CorpNo_='%s' and TBNo_='%s'", new Object[]{escapeSql(this.getCorpNo()), escapeSql(tbNo)});
            bs.addSemicolon();
        }

        bs.exec();
        return true;
    }

    /**
     * Returns every detail row of one total; an empty TBNo_ is refused, while an unknown one
     * yields an empty result.
     */
    public boolean detail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", new Object[]{"cus_rebate_detail"});
        ds.add("where CorpNo_='%s' and TBNo_='%s'", new Object[]{escapeSql(this.getCorpNo()), escapeSql(tbNo)});
        ds.openReadonly();
        this.dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Doubles backslashes and quotes, and turns null into an empty string, so values can sit
     * inside quoted SQL literals; for example, O'Neil becomes O''Neil.
     */
    private static String escapeSql(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }
}
