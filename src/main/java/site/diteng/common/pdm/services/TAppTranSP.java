package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.stock.services.TAppPartStock;

/**
 * The service TAppTranSP: the corp's sales promotions (TranSPH, lines TranSPB). SPType_ 0 a single-item
 * discount, 1 buy M get N, 2 a combination; a promotion applies while it is effective (Status_ 1), between
 * BeginDate_ and EndDate_, to its customer CusCode_ (every customer when empty). A line IsSpare_ is a gift.
 */
@Component
public class TAppTranSP implements IService {

    /** The promotion TBNo_: its head and its lines with the product's brand, classes and second unit. */
    public DataSet Download(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        // An empty number is refused before any query.
        DataValidateException.stopRun(Lang.as("促销单号不允许为空！"), "".equals(tbNo));
        return download(handle, tbNo);
    }

    /**
     * For the customer's corp CusCorpNo_ (the supplier's promotion read by its customer): the promotion TBNo_,
     * when it applies to the customer linked to that corp.
     */
    public DataSet GetSupSPDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("促销单号不允许为空！"), "".equals(tbNo));
        DataSet dataOut = download(handle, tbNo);
        String cusCode = dataOut.head().getString("CusCode_");
        // An empty CusCode_ means the promotion is for every customer, so no corp check is needed.
        if (!"".equals(cusCode)) {
            MysqlQuery cus = new MysqlQuery(handle);
            cus.add("select Code_ from %s", "cusinfo");
            // The promotion's customer must be the cusinfo record linked (VineCorp_) to the asking
            // corp; otherwise the request is refused.
            cus.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode)
                    .eq("VineCorp_", headIn.getString("CusCorpNo_")).build();
            cus.openReadonly();
            DataValidateException.stopRun(String.format(Lang.as("促销单 %s 不适用于您"), tbNo), cus.eof());
        }
        return dataOut;
    }

    /** The lines of the promotions applying now to customer CusCode_ that hold product PartCode_, with SPType_. */
    public DataSet GetSPPartScanBarcode(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), !headIn.hasValue("PartCode_"));
        MysqlQuery query = lines(handle, headIn.getString("CusCode_"));
        // toSql quotes the code for the SQL text.
        query.add("and b.PartCode_=%s", SqlWhere.toSql(headIn.getString("PartCode_")));
        query.add("order by h.TBNo_,b.It_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * The lines of the promotions of type SPType_ applying now to customer CusCode_, whose product matches
     * PartCode_ or SearchText_ (code, name, spec or barcode), with the product's stock as Stock_.
     */
    public DataSet searchSP(IHandle handle, DataRow headIn) {
        MysqlQuery query = lines(handle, headIn.getString("CusCode_"));
        if (headIn.hasValue("SPType_"))
            query.add("and h.SPType_=%d", headIn.getInt("SPType_"));
        // Each search field given adds its own "and", so the product must match all of them.
        for (String field : new String[] { "PartCode_", "SearchText_", "SearcText_" }) {
            if (headIn.hasValue(field))
                query.add("and " + TAppPartStock.AddSearch("p", headIn.getString(field)));
        }
        query.add("order by h.TBNo_,b.It_");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        // Stock is read from PartStock by product code, one query per promotion line.
        for (DataRow row : query) {
            MysqlQuery stock = new MysqlQuery(handle);
            stock.add("select Stock_ from %s", "PartStock");
            stock.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", row.getString("PartCode_")).build();
            stock.openReadonly();
            dataOut.append();
            dataOut.current().copyValues(row);
            dataOut.setValue("Stock_", stock.getDouble("Stock_"));
        }
        return dataOut.setOk();
    }

    private static DataSet download(IHandle handle, String tbNo) throws DataValidateException {
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "TranSPH");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.openReadonly();
        // An unknown number is refused before the lines are read.
        DataValidateException.stopRun(String.format(Lang.as("促销单 %s 不存在"), tbNo), head.eof());
        MysqlQuery body = new MysqlQuery(handle);
        // The left join keeps lines whose product is missing from PartInfo; their product fields
        // come back null.
        body.add("select b.*,p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.Unit1_,p.Rate1_,p.UPControl_ from %s b", "TranSPB");
        body.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        body.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", tbNo).build();
        body.add("order by b.It_");
        body.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(head.current());
        dataOut.appendDataSet(body);
        return dataOut.setOk();
    }

    /** The lines of the promotions effective today for the customer (query left open for more conditions). */
    private static MysqlQuery lines(IHandle handle, String cusCode) {
        // BeginDate_ and EndDate_ are both inclusive, so a promotion ending today still applies
        // today.
        String today = new FastDate().getDate();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.*,h.SPType_,h.Subject_,h.CusCode_,p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.Unit1_,p.Rate1_");
        query.add("from %s h", "TranSPH");
        // An inner join, so a promotion with no lines yields nothing.
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranSPB");
        query.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.Status_", 1).lte("h.BeginDate_", today)
                .gte("h.EndDate_", today).build();
        // A null or empty CusCode_ on the head applies to everyone. An empty cusCode therefore
        // gets only those promotions.
        query.add("and (ifnull(h.CusCode_,'')='' or h.CusCode_=%s)", SqlWhere.toSql(cusCode));
        return query;
    }
}
