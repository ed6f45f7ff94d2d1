/*
 * Reads the corp's products and copies products in from a supplier's linked corp.
 * download_PartInfo and openSinglePart only read rows of the current corp. AppendFromSup first
 * finds the supplier's VineCorp_ in supinfo. For each incoming code it then copies the supplier
 * corp's PartInfo row when the current corp lacks that code, and adds a part_sup mapping when none
 * exists. All writes sit in one Transaction committed only after the last code.
 */
package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import site.diteng.trade.api.ApiPartInfo;

/** The corp's products (table PartInfo), answered to another corp, and the products taken from a supplier corp. */
@Component
public class SvrPartInfo implements ApiPartInfo {

    /**
     * Looks up the head Code_ in the current corp; an unknown code gives zero rows but still an ok
     * answer.
     */
    @Override
    public DataSet download_PartInfo(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", headIn.getString("Code_")).build();
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * Adds the products (rows Code_) of the supplier head SupCode_, from the supplier's own corp, to the
     * corp's products under the same codes, and maps each to the supplier's product (table part_sup).
     */
    @Override
    public DataSet AppendFromSup(IHandle handle, DataSet dataIn) {
        String supCode = dataIn.head().getString("SupCode_");
        MysqlQuery sup = new MysqlQuery(handle);
        sup.add("select VineCorp_ from %s", "supinfo");
        sup.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", supCode).build();
        sup.openReadonly();
        // With no supplier row, or no linked corp, only a message is answered and nothing is
        // written.
        if (sup.eof() || Utils.isEmpty(sup.getString("VineCorp_")))
            return new DataSet().setMessage(String.format(Lang.as("供应商 %s 没有关联帐套"), supCode));
        String supCorpNo = sup.getString("VineCorp_");
        // The return inside the loop leaves this block without reaching tx.commit(), so products
        // and maps added for earlier codes in the batch are not committed.
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn.records()) {
                String code = row.getString("Code_");
                MysqlQuery supPart = new MysqlQuery(handle);
                supPart.add("select * from %s", "PartInfo");
                supPart.addWhere().eq("CorpNo_", supCorpNo).eq("Code_", code).build();
                supPart.openReadonly();
                // One code missing upstream stops the whole batch at that code.
                if (supPart.eof())
                    return new DataSet().setMessage(String.format(Lang.as("上游商品 %s 不存在"), code));
                MysqlQuery part = new MysqlQuery(handle);
                part.add("select * from %s", "PartInfo");
                part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
                part.open();
                // A product already present under the code is left as it is; only its mapping is
                // checked below.
                if (part.eof()) {
                    part.append();
                    // Copies every supplier column except UID_ so the new row gets its own key;
                    // the next lines then overwrite corp, supplier and user and date stamps that
                    // would otherwise carry the supplier corp's values.
                    for (String field : supPart.fields().names()) {
                        if (!"UID_".equals(field))
                            part.setValue(field, supPart.getValue(field));
                    }
                    part.setValue("CorpNo_", handle.getCorpNo());
                    part.setValue("SupCode_", supCode);
                    part.setValue("UpdateUser_", handle.getUserCode());
                    part.setValue("UpdateDate_", new Datetime());
                    part.setValue("AppUser_", handle.getUserCode());
                    part.setValue("AppDate_", new Datetime());
                    part.post();
                }
                MysqlQuery map = new MysqlQuery(handle);
                map.add("select * from %s", "part_sup");
                // The mapping is matched on corp, supplier and supplier product, so calling again
                // with the same codes adds no second map row.
                map.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SupCode_", supCode).eq("SupPart_", code).build();
                map.open();
                if (map.eof()) {
                    map.append();
                    map.setValue("CorpNo_", handle.getCorpNo());
                    map.setValue("SupCode_", supCode);
                    map.setValue("SupCorpNo_", supCorpNo);
                    // Both codes are the same because the product is copied under the supplier's
                    // code.
                    map.setValue("PartCode_", code);
                    map.setValue("SupPart_", code);
                    map.post();
                }
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /** One product (head PartCode_) with the name of its department (DeptName). */
    @Override
    public DataSet openSinglePart(IHandle handle, DataRow headIn) {
        String partCode = headIn.getString("PartCode_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.*,d.Name_ as DeptName from %s pi", "PartInfo");
        // Left join, so a product with no department is still answered, with an empty DeptName.
        query.add("left join %s d on d.CorpNo_=pi.CorpNo_ and d.Code_=pi.DeptCode_", "dept");
        query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).eq("pi.Code_", partCode).build();
        query.openReadonly();
        // Unlike download_PartInfo, an unknown product here answers a message rather than zero
        // rows.
        if (query.eof())
            return new DataSet().setMessage(String.format(Lang.as("商品 %s 不存在"), partCode));
        return new DataSet().appendDataSet(query).setOk();
    }
}
