package site.diteng.common.stock.bo;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** Planning numbers of products (PartStock): prepare the codes, lookup each, ask its balance. */
public class GetMrpNum {
    private final IHandle handle;
    /**
     * Rows of PartStock by product code, read once per code for the life of this object; later
     * changes to the table are not seen here.
     */
    private final Map<String, DataRow> items = new HashMap<>();
    private int level;

    public GetMrpNum(IHandle handle) {
        this.handle = handle;
    }

    /** How deep the bill of materials is followed (1: the product itself). */
    public void setLevel(int level) {
        this.level = level;
    }

    public void prepare(String partCode) {
        items.computeIfAbsent(partCode, code -> {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select Code_,Stock_,OrdNum_,PurNum_,MakeNum_,PlanNum_ from %s", "PartStock");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
            query.openReadonly();
            // With no PartStock row, a row holding only Code_ is kept, so the code is not queried
            // again.
            return query.eof() ? new DataRow().setValue("Code_", code) : query.current();
        });
    }

    public DataRow lookup(String partCode) {
        prepare(partCode);
        return items.get(partCode);
    }

    /** What will be left: on hand plus coming in (purchase, production) less ordered. */
    public double getBalanceNum(DataRow row) {
        // Stock 10, purchase 5, make 0 and ordered 12 give 3; a negative result means orders
        // exceed on hand plus incoming.
        return row.getDouble("Stock_") + row.getDouble("PurNum_") + row.getDouble("MakeNum_")
                - row.getDouble("OrdNum_");
    }

    public double getBalanceNum(String partCode) {
        return getBalanceNum(lookup(partCode));
    }

    /** What is already required of the part: its ordered quantity not yet shipped (OrdNum_). */
    public double getReqNum(String partCode) {
        return lookup(partCode).getDouble("OrdNum_");
    }
}
