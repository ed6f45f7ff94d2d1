/*
 * Supplies finalized customer sales and return records from TranB2H to a book run, restricted to
 * the document types the caller puts into tbList. The caller fills the list through getTbList()
 * and then calls open(), which rejects an empty list, queries only those types and loads the
 * customer cache. output() maps each type to a label and signs the amount: sales are positive and
 * returns negative. The amount then goes to amount2 or diff depending on PayType_. A type in the
 * list that output() does not recognize stops the run with TBNotSupportException.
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

import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;

public class SearchTranB2H implements IBookSource {
    private MysqlQuery ds;
    private BatchCache<CusInfoEntity> cl;
    /**
     * This list is the only filter configuration for the source. It is mutated in place through
     * getTbList().
     */
    private List<String> tbList = new ArrayList<String>();

    @Override
    public void open(BatchManager manage) {
        // An empty type list is rejected before any query is built, by throwing a
        // RuntimeException.
        if (tbList.size() == 0)
            throw new RuntimeException(Lang.as("单别列表不允许为空！"));

        BuildQuery f = new BuildQuery(manage);
        f.add("select TBDate_,TBNo_,TB_,AppUser_,UpdateUser_,");
        f.add("CusCode_,TOriAmount_,PayType_,Profit_ ");
        f.add("from %s", "TranB2H");
        f.byField("CorpNo_", manage.getCorpNo());
        f.byField("Final_", 1);
        f.byBetween("TBDate_", manage.getDateFrom(), manage.getDateTo());
        // byRange limits TB_ to the listed codes, so only the requested document types are read.
        f.byRange("TB_", tbList.toArray(new String[tbList.size()]));
        ds = f.open();

        if (cl == null) {
            cl = EntityQuery.findBatch(manage, CusInfoEntity.class);
        }
    }

    @Override
    public void output(BookDataList list) throws TBNotSupportException {
        var userList = SpringBean.get(UserList.class);
        while (ds.fetch()) {
            String tb = ds.getString("TB_");
            // The loop also checks the same list again on each row and skips any type that is not
            // in it.
            if (!tbList.contains(tb)) {
                continue;
            }
            var data = new BusinessData();
            data.setTbDate(ds.getDatetime("TBDate_"));
            data.setTbNo(ds.getString("TBNo_"));
            data.setTb(ds.getString("TB_"));
            data.setPayType(ds.getInt("PayType_"));
            data.setAppUser(ds.getString("AppUser_"));
            data.setUpdateUser(ds.getString("UpdateUser_"));
            // The recognized types are BC, BE, AG and AI. Any other code that was put into tbList
            // reaches the else branch and aborts output() partway through, leaving the records
            // added so far in the list.
            if (tb.equals(TBType.BC.name())) {
                data.setTbName(Lang.as("销售单"));
            } else if (tb.equals(TBType.BE.name())) {
                data.setTbName(Lang.as("零售单"));
            } else if (tb.equals(TBType.AG.name())) {
                data.setTbName(Lang.as("销售退货单"));
            } else if (tb.equals(TBType.AI.name())) {
                data.setTbName(Lang.as("零售退货单"));
            } else {
                throw new TBNotSupportException(tb);
            }

            if (tb.equals(TBType.BC.name()) || tb.equals(TBType.BE.name())) {
                data.setAmount1(ds.getDouble("TOriAmount_"));
            } else if (tb.equals(TBType.AG.name()) || tb.equals(TBType.AI.name())) {
                // AG and AI are returns, so their amount is negated. For example, AG with
                // TOriAmount_ 80 gives amount1 = -80.
                data.setAmount1(-ds.getDouble("TOriAmount_"));
            }

            // PayType_ 0 copies amount1 into amount2; any other value puts it into diff.
            // Continuing the example, AG 80 with PayType_ 0 gives amount2 = -80.
            if (ds.getInt("PayType_") == 0)
                data.setAmount2(data.getAmount1());
            else
                data.setDiff(data.getAmount1());
            data.setObjCode(ds.getString("CusCode_"));
            data.setProfit(ds.getDouble("Profit_"));
            data.setObjName(cl.getOrDefault(CusInfoEntity::getShortName_, data.getObjCode()));
            data.setAppUserName(userList.getName(data.getAppUser()));
            data.setUpdateUserName(userList.getName(data.getUpdateUser()));
            list.add(data);
        }
    }

    /**
     * Returns the live list rather than a copy. Callers add type codes such as BC or AG to it
     * before open(), and changes made later affect the next open() and output().
     */
    public List<String> getTbList() {
        return tbList;
    }

}
