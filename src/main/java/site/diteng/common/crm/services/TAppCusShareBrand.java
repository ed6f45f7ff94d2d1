package site.diteng.common.crm.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.CspServer;

/**
 * Customers that are corps of this platform too, and the brands a corp opens (CusShareBrand) to the
 * customer corps of its link cards.
 */
@Component
public class TAppCusShareBrand implements IService {

    /**
     * The suppliers linked to this corp by a link card in force: the supplier's corp (SupCode_), its code here
     * (Code_) and name (SupName_), how many brands it opens to this corp (BrandNum_) and its parts of those
     * brands (PartCodeNum_).
     */
    public DataSet GetNum_BrandAndPartCode(IHandle handle, DataRow headIn) {
        MysqlQuery sups = new MysqlQuery(handle);
        sups.add("select Code_,ShortName_,VineCorp_ from %s", "supinfo");
        // Only suppliers that are platform corps (VineCorp_ not empty) can hold link cards.
        sups.addWhere().eq("CorpNo_", handle.getCorpNo()).neq("VineCorp_", "").build();
        sups.add("order by Code_");
        sups.openReadonly();
        DataSet dataOut = new DataSet();
        for (DataRow sup : sups) {
            String supCorpNo = sup.getString("VineCorp_");
            // The supplier is the card's supplier and this corp its customer; suppliers without a
            // card in force are left out of the answer.
            if (linkCards(handle, supCorpNo, handle.getCorpNo()).isEmpty())
                continue;
            // sharedBrands asks for the link cards again, so each listed supplier costs two calls
            // to CspServer.
            List<String> brands = sharedBrands(handle, supCorpNo, handle.getCorpNo());
            int parts = 0;
            // Without brands no count is run and PartCodeNum_ stays 0.
            if (!brands.isEmpty()) {
                MysqlQuery query = new MysqlQuery(handle);
                query.add("select count(*) as Num_ from %s", "PartInfo");
                // Parts are counted in the supplier's corp, not in this one.
                query.addWhere().eq("CorpNo_", supCorpNo).in("Brand_", brands).build();
                query.openReadonly();
                parts = query.getInt("Num_");
            }
            dataOut.append();
            dataOut.setValue("SupCode_", supCorpNo);
            dataOut.setValue("Code_", sup.getString("Code_"));
            dataOut.setValue("SupName_", sup.getString("ShortName_"));
            dataOut.setValue("BrandNum_", brands.size());
            dataOut.setValue("PartCodeNum_", parts);
        }
        return dataOut.setOk();
    }

    /** Run on the supplier's corp: the brands (Brand_) it opens to the customer corp CusCorpNo_. */
    public DataSet GetSupBrands(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // Here this corp is the supplier and CusCorpNo_ the customer, the reverse of
        // GetNum_BrandAndPartCode.
        for (String brand : sharedBrands(handle, handle.getCorpNo(), headIn.getString("CusCorpNo_")))
            dataOut.append().setValue("Brand_", brand);
        return dataOut.setOk();
    }

    /** The link cards in force of supplier corp supCorpNo to customer corp cusCorpNo. */
    private static List<String> linkCards(IHandle handle, String supCorpNo, String cusCorpNo) {
        DataSet cards = CspServer.target(ApiLinkCard.class).getLinkCard(handle,
                DataRow.of("SupCorpNo_", supCorpNo, "CusCorpNo_", cusCorpNo));
        List<String> items = new ArrayList<>();
        // A failed answer is treated the same as having no cards.
        if (cards.isOk()) {
            for (DataRow card : cards)
                items.add(card.getString("CardNo_"));
        }
        return items;
    }

    /** The brands supCorpNo opens on its link cards to cusCorpNo, in order. */
    private static List<String> sharedBrands(IHandle handle, String supCorpNo, String cusCorpNo) {
        List<String> cards = linkCards(handle, supCorpNo, cusCorpNo);
        List<String> brands = new ArrayList<>();
        // With no card there are no brands, and CusShareBrand is not queried.
        if (cards.isEmpty())
            return brands;
        MysqlQuery query = new MysqlQuery(handle);
        // distinct, so a brand opened on several cards is listed once.
        query.add("select distinct Brand_ from %s", "CusShareBrand");
        query.addWhere().eq("CorpNo_", supCorpNo).in("LinkCard_", cards).build();
        query.add("order by Brand_");
        query.openReadonly();
        for (DataRow row : query)
            brands.add(row.getString("Brand_"));
        return brands;
    }

    /** The corp number behind the customer (its VineCorp_); empty when it is not a platform corp. */
    public static String GetCusVineCorp(IHandle handle, String cusCode) throws CusNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select VineCorp_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        query.openReadonly();
        // A missing customer throws, while a customer without a corp gives "".
        if (query.eof())
            throw new CusNotFindException(cusCode);
        return query.getString("VineCorp_");
    }

    /** The code under which this corp keeps the platform corp corpNo as a customer, "" when none. */
    public static String GetMyCusCode(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("VineCorp_", corpNo).build();
        query.openReadonly();
        // When several customers share that VineCorp_, the first row found is used.
        return query.eof() ? "" : query.getString("Code_");
    }

    /** The code under which the platform corp corpNo keeps this corp as a supplier, "" when none. */
    public static String GetMySupCode(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "supinfo");
        // This reads the supinfo rows of the other corp, corpNo.
        query.addWhere().eq("CorpNo_", corpNo).eq("VineCorp_", handle.getCorpNo()).build();
        query.openReadonly();
        return query.eof() ? "" : query.getString("Code_");
    }
}
