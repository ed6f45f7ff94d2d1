/*
 * Copies products named by code from a customer's platform corp into this corp and records a
 * part_cus mapping for each. For each input record, the product is read from the customer corp. It
 * is copied here under the same code only when that code is absent, and the mapping is added only
 * when missing. All writes run in one transaction that is committed after the last record.
 */
package site.diteng.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;

/** Products taken from the corps of customers (tables PartInfo and part_cus). */
@Component
@Scope("prototype")
public class TAppSyncCus extends CustomService {

    /**
     * Adds the products (rows cusPart) of customer head CusCode_ from its corp (head CusCorpNo_) to the
     * corp's products under the same codes, and maps each to the customer's product (table part_cus).
     */
    public boolean appendFromCusByCode() throws Exception {
        DataRow head = dataIn().head();
        String cusCorpNo = head.getString("CusCorpNo_");
        // A customer with no linked corp fails at once, before any transaction opens.
        if ("".equals(cusCorpNo))
            return fail(String.format("客户 %s 没有关联帐套！", head.getString("CusCode_")));
        try (Transaction tx = new Transaction(this)) {
            for (DataRow row : dataIn().records()) {
                String code = row.getString("cusPart");
                MysqlQuery cusPart = new MysqlQuery(this);
                cusPart.add("select * from %s", "PartInfo");
                cusPart.addWhere().eq("CorpNo_", cusCorpNo).eq("Code_", code).build();
                cusPart.openReadonly();
                if (cusPart.eof())
                    return fail(String.format("%s 未找到商品编号为 %s 的商品", cusCorpNo, code));
                MysqlQuery part = new MysqlQuery(this);
                part.add("select * from %s", "PartInfo");
                part.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
                part.open();
                // A product that already exists here under the same code is left exactly as it is.
                if (part.eof()) {
                    part.append();
                    for (String field : cusPart.fields().names()) {
                        // UID_ is skipped so the new row gets its own key instead of the
                        // customer's.
                        if (!"UID_".equals(field))
                            part.setValue(field, cusPart.getValue(field));
                    }
                    // The copied row carries the customer's CorpNo_, so it is reset to this corp
                    // after the copy.
                    part.setValue("CorpNo_", getCorpNo());
                    part.setValue("UpdateUser_", getUserCode());
                    part.setValue("UpdateDate_", new Datetime());
                    part.setValue("AppUser_", getUserCode());
                    part.setValue("AppDate_", new Datetime());
                    part.post();
                }
                MysqlQuery map = new MysqlQuery(this);
                map.add("select * from %s", "part_cus");
                map.addWhere().eq("CorpNo_", getCorpNo()).eq("PartCode_", code).eq("CusCorpNo_", cusCorpNo).build();
                map.open();
                if (map.eof()) {
                    map.append();
                    map.setValue("CorpNo_", getCorpNo());
                    map.setValue("PartCode_", code);
                    map.setValue("CusCorpNo_", cusCorpNo);
                    // Codes are kept, so the customer's product code equals this corp's PartCode_.
                    map.setValue("CusPart_", code);
                    map.post();
                }
            }
            tx.commit();
        }
        return true;
    }
}
