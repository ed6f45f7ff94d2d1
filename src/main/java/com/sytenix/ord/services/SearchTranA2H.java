/*
 * Supplies finalized supplier documents from TranA2H to a book run, limited to document types AA,
 * AB and BG. open() builds the query and loads the supplier cache, and it must be called before
 * output(). For each row, output() creates the common record through buildData, which also adds it
 * to the list. It then sets the amount: positive for AA and AB and negated for BG. The amount is
 * recorded as paid (amount4) when PayType_ is 0, and otherwise as an outstanding difference.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataSet;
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
import site.diteng.common.scm.entity.SupInfoEntity;

public class SearchTranA2H implements IBookSource {
    private MysqlQuery ds;
    private BatchCache<SupInfoEntity> supList;

    @Override
    public void open(BatchManager manage) {
        BuildQuery f = new BuildQuery(manage);
        f.add("select TBDate_,TBNo_,TB_,AppUser_,UpdateUser_,");
        f.add("SupCode_,TOriAmount_,PayType_ ");
        f.add("from %s", "TranA2H");
        // The database filter on TB_ matches the three cases handled in output(), so the default
        // branch of the switch is not expected to see rows.
        f.byParam("TB_ in ('AA','AB','BG')");
        f.byField("CorpNo_", manage.getCorpNo());
        f.byField("Final_", 1);
        f.byBetween("TBDate_", manage.getDateFrom(), manage.getDateTo());
        ds = f.open();

        // The supplier cache is created only on the first open(), so later opens reuse it.
        if (supList == null) {
            supList = EntityQuery.findBatch(manage, SupInfoEntity.class);
        }
    }

    @Override
    public void output(BookDataList list) {
        while (ds.fetch()) {
            BusinessData data = null;
            TBType tb = TBType.of(ds.getString("TB_"));
            // Each case calls buildData first, and the amounts are then set on the object it
            // returns. This works because the list holds that same reference.
            switch (tb) {
                case AA :
                    data = buildData(list, ds);
                    data.setAmount3(ds.getDouble("TOriAmount_"));
                    data.setTbName(tb.title());
                    // PayType_ 0 means amount4 equals amount3. For any other value, diff is set to
                    // -amount3. For example, AA with TOriAmount_ 250 and PayType_ 0 gives amount3
                    // = 250 and amount4 = 250.
                    if (ds.getInt("PayType_") == 0)
                        data.setAmount4(data.getAmount3());
                    else
                        data.setDiff(-data.getAmount3());
                    break;
                case AB :
                    data = buildData(list, ds);
                    data.setAmount3(ds.getDouble("TOriAmount_"));
                    data.setTbName(tb.title());
                    if (ds.getInt("PayType_") == 0)
                        data.setAmount4(data.getAmount3());
                    else
                        data.setDiff(-data.getAmount3());
                    break;
                case BG :
                    data = buildData(list, ds);
                    // BG reverses the sign of the amount. For example, TOriAmount_ 100 gives
                    // amount3 = -100. With PayType_ 1, diff becomes -(-100) = 100.
                    data.setAmount3(-ds.getDouble("TOriAmount_"));
                    data.setTbName(tb.title());
                    if (ds.getInt("PayType_") == 0)
                        data.setAmount4(data.getAmount3());
                    else
                        data.setDiff(-data.getAmount3());
                    break;
                // Other types produce no record.
                default :
                    break;
            }
        }
    }

    /**
     * Fills the fields common to every type, resolves the supplier short name and user names,
     * appends the object to the list and returns it so the caller can add the amounts. It reads
     * the cache that open() sets, so it must not run before open().
     */
    private BusinessData buildData(BookDataList list, DataSet ds) {
        // The UserList bean is fetched once per built record.
        var userList = SpringBean.get(UserList.class);
        var data = new BusinessData();
        data.setTbDate(ds.getDatetime("TBDate_"));
        data.setTbNo(ds.getString("TBNo_"));
        data.setTb(ds.getString("TB_"));
        data.setPayType(ds.getInt("PayType_"));
        data.setAppUser(ds.getString("AppUser_"));
        data.setUpdateUser(ds.getString("UpdateUser_"));
        data.setObjCode(ds.getString("SupCode_"));
        data.setObjName(supList.getOrDefault(SupInfoEntity::getShortName_, data.getObjCode()));
        data.setAppUserName(userList.getName(data.getAppUser()));
        data.setUpdateUserName(userList.getName(data.getUpdateUser()));
        list.add(data);
        return data;
    }

}
