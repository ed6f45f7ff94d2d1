package site.diteng.common.stock.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

/** Product search helpers, and the service TAppPartStock (the corp's warehouses). */
@Component
public class TAppPartStock {

    /** The warehouses in use (table StockCWList, Disable_ 0): rows CWCode_, DefaultCW_. */
    public DataSet GetDfPartCWList(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CWCode_,DefaultCW_ from %s", "StockCWList");
        // Warehouses with Disable_ not 0 are left out. Ordering by code keeps the list stable.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Disable_", 0).build();
        query.add("order by CWCode_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * Service download: the products whose barcode (Barcode_), code (Code_) or searched text (SearchText_)
     * matches; rows Code_, Brand_, Desc_, Spec_, Unit_, Barcode_, IDCode_ and the list price as OriUP_.
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select p.Code_,p.Brand_,p.Desc_,p.Spec_,p.Unit_,p.Barcode_,p.IDCode_,p.ListUP_ as OriUP_ from %s p",
                "PartInfo");
        // Barcode_ and Code_ filter by exact match only when sent. With neither, every product of
        // the corp is listed.
        SqlWhere where = query.addWhere().eq("p.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("Barcode_"))
            where.eq("p.Barcode_", headIn.getString("Barcode_"));
        if (headIn.hasValue("Code_"))
            where.eq("p.Code_", headIn.getString("Code_"));
        where.build();
        // Added after build(), this condition is joined with "and" onto the built where.
        if (headIn.hasValue("SearchText_"))
            query.add("and " + AddSearch("p", headIn.getString("SearchText_")));
        query.add("order by p.Code_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * Service Append: adds the product sent (the fields of PartInfo, e.g. a product copied from another
     * corp); answers its code in the head as Code_. A code already in use gets a numbered suffix.
     */
    public DataSet Append(IHandle handle, DataRow headIn) throws DataValidateException {
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "".equals(code));
        DataValidateException.stopRun(Lang.as("商品品名不允许为空！"), "".equals(headIn.getString("Desc_")));
        String newCode = code;
        // Tries code, then code-1, code-2 and so on. For example, with A01 and A01-1 taken, the
        // product gets A01-2.
        for (int i = 1; exists(handle, newCode); i++)
            newCode = code + "-" + i;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", newCode).build();
        query.open();
        query.append();
        // Only PartInfo columns that are sent with a non-null value are copied. UID_ is skipped so
        // the new row gets its own id.
        for (String field : SqlQuery.tableInfo("PartInfo").columns()) {
            if (!"UID_".equals(field) && headIn.exists(field) && headIn.getValue(field) != null)
                query.setValue(field, headIn.getValue(field));
        }
        // These are set after the copy, so the corp, the free code and the audit fields always
        // replace what was sent.
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("Code_", newCode);
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.setValue("UpdateUser_", handle.getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        DataSet dataOut = new DataSet();
        // The head holds the row as posted, including the code it finally got.
        dataOut.head().copyValues(query.current());
        return dataOut.setOk();
    }

    /**
     * Service SelectProduct: the products to pick for a document. PartCode_ gives that product alone;
     * otherwise the search fields SearchText_, Brand_, Class1_..Class3_, Desc_, Spec_, Stock_ (stock not
     * zero), Classify_ (up to that kind) and MaxRecord_. Each row has the stock of warehouse CWCode_ (all
     * warehouses when not given) as Stock_, and CWCode_ that warehouse or the product's own.
     */
    public DataSet SelectProduct(IHandle handle, DataRow headIn) {
        String cwCode = headIn.getString("CWCode_");
        MysqlQuery query = new MysqlQuery(handle);
        // Stock_ here is the product's PartStock total, 0 without a row. It is replaced by one
        // warehouse's stock when CWCode_ is given.
        query.add("select p.*,coalesce(s.Stock_,0) as Stock_ from %s p", "PartInfo");
        query.add("left join %s s on s.CorpNo_=p.CorpNo_ and s.Code_=p.Code_", "PartStock");
        SqlWhere where = query.addWhere().eq("p.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("PartCode_"))
            where.eq("p.Code_", headIn.getString("PartCode_"));
        for (String field : new String[] { "Brand_", "Class1_", "Class2_", "Class3_" }) {
            if (headIn.hasValue(field))
                where.eq("p." + field, headIn.getString(field));
        }
        if (headIn.hasValue("Desc_"))
            where.like("p.Desc_", headIn.getString("Desc_"));
        if (headIn.hasValue("Spec_"))
            where.like("p.Spec_", headIn.getString("Spec_"));
        // Keeps products whose Classify_ is at most the value sent.
        if (headIn.hasValue("Classify_"))
            where.lte("p.Classify_", headIn.getInt("Classify_"));
        where.build();
        if (headIn.hasValue("SearchText_"))
            query.add("and " + AddSearch("p", headIn.getString("SearchText_")));
        query.add("order by p.Code_");
        // The limit is 500 rows unless MaxRecord_ is sent. It applies before the stock filter
        // below, so fewer rows may come back.
        query.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        query.openReadonly();
        DataSet dataOut = new DataSet();
        for (DataRow row : query) {
            // This runs one StockNum query per product. A warehouse without a row counts as 0.
            double stock = "".equals(cwCode) ? row.getDouble("Stock_")
                    : TAppStockCW.stocks(handle, row.getString("Code_")).getOrDefault(cwCode, 0d);
            // Only zero stock is dropped. Negative stock is kept.
            if (headIn.getBoolean("Stock_") && stock == 0)
                continue;
            dataOut.append();
            dataOut.current().copyValues(row);
            dataOut.setValue("Stock_", stock);
            // Without CWCode_, the row keeps the product's own CWCode_ copied from PartInfo.
            if (!"".equals(cwCode))
                dataOut.setValue("CWCode_", cwCode);
        }
        return dataOut.setOk();
    }

    /**
     * Service syncPartAsBC, run in the warehouse corp for the lines of a sale of corp CorpNo_ (head): each
     * product sent is found here by brand, name and spec, or added in warehouse wh_code_; answers the lines
     * of the outsourcing order (part_code_, desc_, spec_, unit_, num_ and the prices sent with the sale).
     */
    public DataSet syncPartAsBC(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("entrust_code_", headIn.getString("entrust_code_"));
        dataOut.head().setValue("wh_code_", headIn.getString("wh_code_"));
        int it = 0;
        for (DataRow row : dataIn) {
            MysqlQuery part = new MysqlQuery(handle);
            part.add("select Code_,Desc_,Spec_,Unit_ from %s", "PartInfo");
            // Codes are not compared here. The first product matching brand, name and spec is
            // used, and the sender's code goes back as net_part_code_.
            part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Brand_", row.getString("Brand_"))
                    .eq("Desc_", row.getString("Desc_")).eq("Spec_", row.getString("Spec_")).build();
            part.openReadonly();
            DataRow local;
            if (part.eof()) {
                DataRow partRow = new DataRow();
                // Adds the sent product to this corp in warehouse wh_code_. Append gives it a
                // numbered suffix when the sent code is already taken here.
                partRow.copyValues(row);
                partRow.setValue("CWCode_", headIn.getString("wh_code_"));
                local = Append(handle, partRow).head();
            } else
                local = part.current();
            dataOut.append();
            // Lines are numbered 1, 2, … in the order they were sent.
            dataOut.setValue("it_", ++it);
            dataOut.setValue("part_code_", local.getString("Code_"));
            dataOut.setValue("net_part_code_", row.getString("Code_"));
            dataOut.setValue("desc_", local.getString("Desc_"));
            dataOut.setValue("spec_", local.getString("Spec_"));
            dataOut.setValue("unit_", local.getString("Unit_"));
            // The quantity comes from the sent line's bc_num_.
            dataOut.setValue("num_", row.getDouble("bc_num_"));
            for (String field : new String[] { "spare_num_", "discount_", "ori_up_", "ori_amount_", "num1_", "rate1_",
                    "box_ori_up_", "box_ori_amount_", "good_up_" })
                dataOut.setValue(field, row.getDouble(field));
            dataOut.setValue("unit1_", row.getString("unit1_"));
        }
        return dataOut.setOk();
    }

    private static boolean exists(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        return !query.eof();
    }

    /** SQL condition matching the text in the code, name, spec or barcode of the products (alias). */
    public static String AddSearch(String alias, String text) {
        // Backslashes are doubled before quotes so the quote escaping is not undone. For example,
        // O'Neil becomes O''Neil. % and _ in the text still act as like wildcards.
        String value = text.replace("\\", "\\\\").replace("'", "''");
        // Code, name and spec match anywhere. The barcode must match in full.
        return String.format("(%1$s.Code_ like '%%%2$s%%' or %1$s.Desc_ like '%%%2$s%%' or %1$s.Spec_ like '%%%2$s%%'"
                + " or %1$s.Barcode_='%2$s')", alias, value);
    }
}
