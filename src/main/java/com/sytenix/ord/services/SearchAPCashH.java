/*
 * Supplies finalized supplier payment records (APCashH) to a book run that is driven by
 * BatchManager. open() runs the query for the manager's company and date range and loads entity
 * caches, and output() then walks the query and adds one BusinessData per row to the list. open()
 * must be called before output(), because output() reads the query field that open() assigns.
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

import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;

public class SearchAPCashH implements IBookSource {
    private MysqlQuery ds;
    private BatchCache<SupInfoEntity> supList;
    private BatchCache<CusInfoEntity> cl;

    @Override
    public void open(BatchManager manage) {
        BuildQuery f = new BuildQuery(manage);
        f.add("select TBDate_,TBNo_,TB_,AppUser_,UpdateUser_,ObjCode_,OriAmount_ ");
        f.add("from %s", "APCashH");
        f.byField("CorpNo_", manage.getCorpNo());
        f.byField("Final_", 1);
        f.byBetween("TBDate_", manage.getDateFrom(), manage.getDateTo());
        // Only rows for the manager's corporation, with Final_ equal to 1 and TBDate_ within the
        // manager's date range, are returned.
        ds = f.open();

        // The null checks load each cache once per instance, so calling open() again re-runs the
        // query but reuses the caches.
        if (supList == null) {
            supList = EntityQuery.findBatch(manage, SupInfoEntity.class);
        }

        if (cl == null) {
            cl = EntityQuery.findBatch(manage, CusInfoEntity.class);
        }
    }

    @Override
    public void output(BookDataList list) {
        var userList = SpringBean.get(UserList.class);
        // fetch() advances the cursor and returns false after the last row, so every selected row
        // is visited exactly once.
        while (ds.fetch()) {
            var data = new BusinessData();
            data.setTbDate(ds.getDatetime("TBDate_"));
            data.setTbNo(ds.getString("TBNo_"));
            data.setTb(ds.getString("TB_"));
            data.setAppUser(ds.getString("AppUser_"));
            data.setUpdateUser(ds.getString("UpdateUser_"));
            data.setObjCode(ds.getString("ObjCode_"));
            data.setTbName(Lang.as("供应商付款单"));
            // The supplier short name is looked up by the row's ObjCode_ through the batch cache.
            data.setObjName(supList.getOrDefault(SupInfoEntity::getShortName_, data.getObjCode()));
            data.setAmount4(ds.getDouble("OriAmount_"));
            // amount2 is not assigned in this method, so diff is amount4 minus whatever amount2
            // the new object holds.
            data.setDiff(data.getAmount4() - data.getAmount2());
            // The user codes are resolved to display names through the UserList bean that was
            // fetched once before the loop.
            data.setAppUserName(userList.getName(data.getAppUser()));
            data.setUpdateUserName(userList.getName(data.getUpdateUser()));
            list.add(data);
        }
    }
}
