/*
 * Supplies finalized customer sales records from TranB1H to a book run. open() queries by company,
 * Final_ and date range and loads the customer cache. output() keeps only rows of type BC and
 * turns each into a BusinessData record. The sale amount goes into amount1, and then into either
 * amount2 or diff depending on PayType_. open() must be called before output(), because output()
 * reads the query and cache that open() assigns.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;

public class SearchTranB1H implements IBookSource {
    private MysqlQuery ds;
    private BatchCache<CusInfoEntity> cl;

    @Override
    public void open(BatchManager manage) {
        BuildQuery f = new BuildQuery(manage);
        f.add("select TBDate_,TBNo_,TB_,AppUser_,UpdateUser_,");
        f.add("CusCode_,TOriAmount_,PayType_,Profit_ ");
        f.add("from %s", "TranB1H");
        f.byField("CorpNo_", manage.getCorpNo());
        f.byField("Final_", 1);
        f.byBetween("TBDate_", manage.getDateFrom(), manage.getDateTo());
        // The query does not filter by TB_, so the type check in output() is what limits the
        // records to BC.
        ds = f.open();

        // The customer cache is loaded once per instance and kept across repeated open() calls.
        if (cl == null) {
            cl = EntityQuery.findBatch(manage, CusInfoEntity.class);
        }
    }

    @Override
    public void output(BookDataList list) {
        var userList = SpringBean.get(UserList.class);
        while (ds.fetch()) {
            String tb = ds.getString("TB_");
            // Rows whose TB_ is not exactly the BC enum name are skipped without producing a
            // record.
            if (!tb.equals(TBType.BC.name())) {
                continue;
            }
            BusinessData data = new BusinessData();
            data.setTbDate(ds.getDatetime("TBDate_"));
            data.setTbNo(ds.getString("TBNo_"));
            data.setTb(ds.getString("TB_"));
            data.setTbName(Lang.as("销售单"));
            data.setPayType(ds.getInt("PayType_"));
            data.setAppUser(ds.getString("AppUser_"));
            data.setUpdateUser(ds.getString("UpdateUser_"));
            data.setAmount1(ds.getDouble("TOriAmount_"));
            // With PayType_ 0 the whole amount is copied to amount2; with any other value it goes
            // to diff. For example, TOriAmount_ 300 with PayType_ 1 gives amount1 = 300 and diff =
            // 300, and amount2 is left unset.
            if (ds.getInt("PayType_") == 0)
                data.setAmount2(data.getAmount1());
            else
                data.setDiff(data.getAmount1());
            data.setObjCode(ds.getString("CusCode_"));
            // The profit is copied from Profit_ as is, without any sign change.
            data.setProfit(ds.getDouble("Profit_"));
            // The customer short name is looked up by CusCode_ through the batch cache that open()
            // loaded.
            data.setObjName(cl.getOrDefault(CusInfoEntity::getShortName_, data.getObjCode()));
            data.setAppUserName(userList.getName(data.getAppUser()));
            data.setUpdateUserName(userList.getName(data.getUpdateUser()));
            list.add(data);
        }
    }

}
