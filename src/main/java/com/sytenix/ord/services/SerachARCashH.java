/*
 * Feeds finalized customer receipt documents into a book run. open must come first, since it
 * queries ARCashH for the manager's corporation and date range with Final_ 1 and loads the
 * supplier and customer caches. output then walks that result, turning each row into a
 * BusinessData entry with a customer short name, user names and a difference figure, and adds each
 * entry to the list.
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

public class SerachARCashH implements IBookSource {
    private MysqlQuery ds;
    private BatchCache<SupInfoEntity> supList;
    private BatchCache<CusInfoEntity> cl;

    @Override
    public void open(BatchManager manage) {
        var query = new BuildQuery(manage);
        query.add(
                "select TBDate_,TBNo_,TB_,AppUser_,UpdateUser_,ObjCode_,OriAmount_ from %s", "ARCashH");
        query.byField("CorpNo_", manage.getCorpNo());
        query.byField("Final_", 1);
        query.byBetween("TBDate_", manage.getDateFrom(), manage.getDateTo());
        ds = query.open();
        // The caches are built only on the first open, so later opens on the same instance reuse
        // them.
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
        while (ds.fetch()) {
            var data = new BusinessData();
            data.setTbDate(ds.getDatetime("TBDate_"));
            data.setTbNo(ds.getString("TBNo_"));
            data.setTb(ds.getString("TB_"));
            data.setAppUser(ds.getString("AppUser_"));
            data.setUpdateUser(ds.getString("UpdateUser_"));
            data.setObjCode(ds.getString("ObjCode_"));
            data.setTbName(Lang.as("\u5ba2\u6237\u6536\u6b3e\u5355"));
            // 客户简称
            data.setObjName(cl.getOrDefault(CusInfoEntity::getShortName_, data.getObjCode()));
            data.setAmount2(ds.getDouble("OriAmount_"));
            // 差异
            data.setDiff(data.getAmount4() - data.getAmount2());
            data.setAppUserName(userList.getName(data.getAppUser()));
            data.setUpdateUserName(userList.getName(data.getUpdateUser()));

            list.add(data);
        }
    }
}
