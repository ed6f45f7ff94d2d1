package site.diteng.common.pdm.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Products to choose for an order: head Code_ (one product; a failure when it names none), OldBarcode_,
 * SearchText_ (code, name, spec or barcode), MaxRecord_ (100).
 */
public class SelectProduct_forOrd {

    public DataSet execute(IHandle handle, DataSet dataIn) {
        String text = dataIn.head().getString("SearchText_");
        int max = dataIn.head().hasValue("MaxRecord_") ? dataIn.head().getInt("MaxRecord_") : 100;
        MysqlQuery query = new MysqlQuery(handle);
        // a retail sale or return (TB_ BE, AI) is at the list price, other orders at the selling price; the
        // line starts undiscounted (GoodUP_ = OriUP_)
        String tb = dataIn.head().getString("TB_");
        String price = "BE".equals(tb) || "AI".equals(tb) ? "p.ListUP_" : "p.OutUP_";
        query.add("select p.Code_,p.Code_ as PartCode_,p.Desc_,p.Spec_,p.Unit_,p.Unit1_,p.Rate1_,p.UPControl_,"
                + "p.AllowDiscount_,p.CWCode_,p.OutUP_,p.ListUP_,ps.Stock_,0 as InNum_,%s as GoodUP_,%s as OriUP_ "
                + "from %s p", price, price, "PartInfo");
        query.add("left join %s ps on ps.CorpNo_=p.CorpNo_ and ps.Code_=p.Code_", "PartStock");
        // Used_ 0 and 1 are in use, 2 is discontinued
        SqlWhere where = query.addWhere().eq("p.CorpNo_", handle.getCorpNo()).lt("p.Used_", 2);
        // Uses exists, not hasValue, so a head that carries Code_ at all is taken as a lookup of
        // one product.
        if (dataIn.head().exists("Code_"))
            where.eq("p.Code_", dataIn.head().getString("Code_"));
        if (dataIn.head().hasValue("OldBarcode_"))
            where.eq("p.OldBarcode_", dataIn.head().getString("OldBarcode_"));
        // An empty SearchText_ adds no search filter. A barcode must match whole, while code, name
        // and spec match as patterns.
        if (!"".equals(text))
            where.AND().like("p.Code_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", text, SqlWhere.LinkOptionEnum.All).or().eq("p.Barcode_", text);
        where.build();
        query.setMaximum(max);
        query.openReadonly();
        // Only a Code_ lookup fails when nothing is found. A search with no match answers an empty
        // set with success.
        if (dataIn.head().exists("Code_") && query.eof())
            return new DataSet().setMessage(
                    String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), dataIn.head().getString("Code_")));
        return query.disableStorage().setOk();
    }

    /**
     * The price text of a product with tiered prices: its Option_ (JSON of tiers such as
     * [{"num":10,"InUP_":5.5}]) as "num+:price" items; the plain option text when it is not such a list.
     */
    public static String buildRangePrice(String option, String field) {
        // A null or blank option gives empty text, not the option.
        if (option == null || option.isBlank())
            return "";
        try {
            StringBuilder text = new StringBuilder();
            for (var item : com.google.gson.JsonParser.parseString(option).getAsJsonArray()) {
                var tier = item.getAsJsonObject();
                // The separator goes only between tiers, never before the first.
                if (text.length() > 0)
                    text.append(", ");
                // Example: [{"num":10,"InUP_":5.5},{"num":50,"InUP_":5}] with field InUP_ gives
                // "10+:5.5, 50+:5".
                text.append(tier.get("num").getAsString()).append("+:").append(tier.get(field).getAsString());
            }
            return text.toString();
        } catch (RuntimeException e) {
            return option;
        }
    }
}
