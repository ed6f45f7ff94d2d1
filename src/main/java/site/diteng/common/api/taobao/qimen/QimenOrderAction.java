package site.diteng.common.api.taobao.qimen;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

/** Steps of a shop (Qimen) order; appendHistory writes a step of an order to table qimen_order_history. */
public enum QimenOrderAction {
    订单创建,
    订单生效,
    订单撤销,
    订单作废,
    订单发货,
    商品异常;

    /**
     * Stores name(), not the ordinal, in Action_, so renaming a constant changes what new rows
     * hold; reordering does not. AppDate_ is the time of the insert.
     */
    public void appendHistory(IHandle handle, String orderNo, String content) {
        MysqlServer.execute("insert into qimen_order_history (CorpNo_,OrderNo_,Action_,Content_,UserCode_,AppDate_) "
                + "values (?,?,?,?,?,?)", handle.getCorpNo(), orderNo, name(), content, handle.getUserCode(),
                new Datetime().asTimestamp());
    }
}
