package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/** The product catalog's shopping cart of the signed-in user (table shoppingcart), taken onto a new order. */
@Component
public class TAppPartCatalog implements IService {

    /**
     * The products in the user's cart, with IsFree_ (a spare line: SpareNum_ above zero) and Stock_ (the stock
     * noted on the line); an empty cart is refused.
     */
    public DataSet getShoppingDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "shoppingcart");
        // The cart belongs to the corp and the signed-in user, so users never see each other's
        // carts.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode()).build();
        query.add("order by UID_");
        query.openReadonly();
        // stopRun throws here, so an empty cart never reaches the loop.
        DataValidateException.stopRun(Lang.as("您还没有往购物车里添加任何商品！"), query.eof());
        DataSet dataOut = new DataSet();
        for (DataRow row : query) {
            dataOut.append();
            dataOut.current().copyValues(row);
            // Only a SpareNum_ above zero marks a free line; 0 or a negative number does not.
            dataOut.setValue("IsFree_", row.getDouble("SpareNum_") > 0);
            // Stock_ is the stock stored on the cart line, not stock read now.
            dataOut.setValue("Stock_", row.getDouble("CurStock_"));
        }
        return dataOut.setOk();
    }

    /** Empties the user's cart once its products are on the order. */
    public DataSet modify(IHandle handle, DataRow headIn) {
        // Only UID_ is selected, because the rows are only deleted.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UID_ from %s", "shoppingcart");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode()).build();
        query.open();
        // Each delete removes the current row, so the loop ends when the cart is empty. An empty
        // cart is still a success.
        while (!query.eof())
            query.delete();
        return new DataSet().setOk();
    }
}
