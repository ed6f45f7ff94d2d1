/*
 * Serves one company's list of followed customers. Two read-only lookups fill dataOut: one reads
 * special_cus joined to cusinfo, the other reads cusinfo rows that have no special_cus row. Three
 * writers insert, re-level or delete special_cus rows keyed by CorpNo_ and CusCode_. Every query
 * and write is limited to getCorpNo(). Both lookups finish through addSalesName, which needs
 * SalesCode_ in the selected columns, and append relies on open to tell whether a customer is
 * already followed.
 */
package com.sytenix.ord.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.services.cache.UserList;

/**
 * Customers followed closely (关注客户, table special_cus): one row per customer with its level Level_
 * (SpecialCusEntity.CusLevelEnum: 0 普通, 1 重要, 2 极重要). FrmSpecialCus lists, adds, re-levels and removes them.
 */
@Description("关注客户")
@Component
@Scope("prototype")
public class SvrSpecialCus extends CustomService {
    /**
     * Name lookup for salesman codes, read only by addSalesName to fill SalesName_.
     */
    @Autowired
    private UserList userList;

    /** The followed customers (SearchText_ in code or names, Level_, MaxRecord_), newest first. */
    public boolean search() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("s.CorpNo_", getCorpNo());
        // SearchText_ is matched against the followed code and the short and full names taken from
        // cusinfo.
        f.byLink(new String[] { "s.CusCode_", "c.ShortName_", "c.Name_" }, headIn.getString("SearchText_"));
        if (headIn.hasValue("Level_"))
            f.byField("s.Level_", headIn.getInt("Level_"));
        f.add("select s.CusCode_,s.Level_,s.AppDate_,c.ShortName_,c.SalesCode_ from %s s", "special_cus");
        // The left join keeps a followed customer whose cusinfo row is gone; its ShortName_ and
        // SalesCode_ then come back without values.
        f.add("left join %s c on c.CorpNo_=s.CorpNo_ and c.Code_=s.CusCode_", "cusinfo");
        f.setOrderText("order by s.AppDate_ desc");
        // With MaxRecord_ zero, negative or absent, setMaximum is not called here.
        if (headIn.getInt("MaxRecord_") > 0)
            f.setMaximum(headIn.getInt("MaxRecord_"));
        dataOut().appendDataSet(f.openReadonly());
        // Runs after appendDataSet because it walks the rows now held in dataOut.
        addSalesName();
        return true;
    }

    /** Customers not followed yet (SearchText_, MaxRecord_), to pick from. */
    public boolean searchCus() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("c.CorpNo_", getCorpNo());
        f.byLink(new String[] { "c.Code_", "c.ShortName_", "c.Name_" }, headIn.getString("SearchText_"));
        // Leaves out every customer of the same company that already has a special_cus row, so the
        // picker offers only new ones.
        f.byParam("not exists(select * from special_cus s where s.CorpNo_=c.CorpNo_ and s.CusCode_=c.Code_)");
        f.add("select c.Code_,c.ShortName_,c.SalesCode_ from %s c", "cusinfo");
        f.setOrderText("order by c.Code_");
        if (headIn.getInt("MaxRecord_") > 0)
            f.setMaximum(headIn.getInt("MaxRecord_"));
        dataOut().appendDataSet(f.openReadonly());
        addSalesName();
        return true;
    }

    /** Follows the customers of the rows (CusCode_) at the head's Level_; ones already followed are kept. */
    public boolean append() throws DataValidateException {
        String level = dataIn().head().getString("Level_");
        // Level_ is only checked for emptiness here; Integer.parseInt below turns it into the
        // stored number, so a non-numeric value ends in a NumberFormatException.
        DataValidateException.stopRun(Lang.as("关注等级不允许为空！"), Utils.isEmpty(level));
        // An input with no rows stops the run before anything is written.
        DataValidateException.stopRun(Lang.as("请选择要关注的客户！"), dataIn().eof());
        // One timestamp for the whole call, so every customer added together shares the same
        // AppDate_ and UpdateDate_.
        Datetime now = new Datetime();
        for (DataRow row : dataIn().records()) {
            // Each row is looked up on its own, so a CusCode_ listed twice in the input is
            // inserted by the first row and then found and skipped by the second.
            MysqlQuery ds = open(row.getString("CusCode_"));
            // An already followed customer keeps its Level_ and dates; only updateCusLevel changes
            // the level.
            if (!ds.eof())
                continue;
            // The empty result of open is reused as the target for the new row.
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("CusCode_", row.getString("CusCode_"));
            ds.setValue("Level_", Integer.parseInt(level));
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", now);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", now);
            ds.post();
        }
        return true;
    }

    /** Sets Level_ of each row's customer (CusCode_). */
    public boolean updateCusLevel() throws DataValidateException {
        for (DataRow row : dataIn().records()) {
            // The check is per row, so rows before one with a blank Level_ are already updated
            // when the run stops.
            DataValidateException.stopRun(Lang.as("关注等级不允许为空！"), !row.hasValue("Level_"));
            // A CusCode_ that is not followed matches no row, so nothing is added for it.
            MysqlServer.execute("update special_cus set Level_=?,UpdateUser_=?,UpdateDate_=? where CorpNo_=? and CusCode_=?",
                    row.getInt("Level_"), getUserCode(), new Datetime().toString(), getCorpNo(), row.getString("CusCode_"));
        }
        return true;
    }

    /** Stops following each row's customer (CusCode_). */
    public boolean deleteSpecialCus() {
        // An unknown CusCode_ deletes nothing; an empty input does nothing and still returns true.
        for (DataRow row : dataIn().records())
            MysqlServer.execute("delete from special_cus where CorpNo_=? and CusCode_=?", getCorpNo(),
                    row.getString("CusCode_"));
        return true;
    }

    /**
     * Opens the special_cus row of one customer in the current company; eof() on the result means
     * it is not followed yet, and the open query can then take the appended row.
     */
    private MysqlQuery open(String cusCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "special_cus");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCode_", cusCode).build();
        ds.open();
        return ds;
    }

    private void addSalesName() {
        DataSet dataOut = dataOut();
        // Rewinds so every row of the just-appended result is visited; setValue writes to the row
        // fetch has just moved to.
        dataOut.first();
        while (dataOut.fetch())
            dataOut.setValue("SalesName_", userList.getName(dataOut.getString("SalesCode_")));
    }
}
