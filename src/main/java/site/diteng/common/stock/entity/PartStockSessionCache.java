package site.diteng.common.stock.entity;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The corp's products with their stock as the scanning pages look them up: by code, or by a scanned
 * barcode (the product's barcode, its box barcode or its old barcode). cusCode is the customer the
 * scan is for; the products are the corp's own.
 */
@Component
public class PartStockSessionCache {

    /** The product partCode, or null when the corp has none. */
    public PartStockEntityCache getByPartCode(IHandle handle, String cusCode, String partCode) {
        // Products with Used_ 2 or more are left out, so the code of such a product answers null.
        // When several rows match, the first one is taken.
        List<PartStockEntityCache> items = find(handle, "pi.Code_=" + SqlWhere.toSql(partCode));
        return items.isEmpty() ? null : items.get(0);
    }

    /** The products the barcode stands for (usually one). */
    public List<PartStockEntityCache> getByBarcode(IHandle handle, String cusCode, String barcode) {
        // One quoted value serves all three barcode columns. A barcode shared by several products
        // returns all of them.
        String value = SqlWhere.toSql(barcode);
        return find(handle, String.format("(pi.Barcode_=%s or pi.BoxCode_=%s or pi.OldBarcode_=%s)", value, value,
                value));
    }

    /**
     * condition goes into the SQL as written, so callers quote their values with SqlWhere.toSql
     * first.
     */
    private static List<PartStockEntityCache> find(IHandle handle, String condition) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Barcode_,pi.BoxCode_,pi.BoxNum_,pi.ListUP_,");
        // The left join and ifnull list a product without a PartStock row with stock 0 rather than
        // dropping it.
        query.add("ifnull(ps.Stock_,0) as Stock_ from %s pi", "PartInfo");
        query.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        query.add("where pi.CorpNo_=%s and pi.Used_<2 and %s", SqlWhere.toSql(handle.getCorpNo()), condition);
        query.openReadonly();
        List<PartStockEntityCache> items = new ArrayList<>();
        while (query.fetch()) {
            PartStockEntityCache item = new PartStockEntityCache();
            item.Code_ = query.getString("Code_");
            item.Desc_ = query.getString("Desc_");
            item.Spec_ = query.getString("Spec_");
            item.Unit_ = query.getString("Unit_");
            item.Barcode_ = query.getString("Barcode_");
            item.BoxCode_ = query.getString("BoxCode_");
            item.BoxNum_ = query.getDouble("BoxNum_");
            item.ListUP_ = query.getDouble("ListUP_");
            item.Stock_ = query.getDouble("Stock_");
            items.add(item);
        }
        return items;
    }
}
