package site.diteng.common.stock.services;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.cache.UserList;

/**
 * The service TAppStockCW: the corp's warehouses (table StockCWList), the stock of a product in each of
 * them (table StockNum), and the warehouse notices printed from the documents (in: AB and other receipts;
 * out: BC, BE, BG...; the notice of a sales order OD).
 */
@Component
public class TAppStockCW {
    /**
     * These settings are the ones Append sets and Modify may change. CorpNo_ and CWCode_ are not
     * among them.
     */
    private static final String[] FIELDS = { "Disable_", "NotScan_", "DefaultCW_", "CWAccount_", "Remark_" };

    /** The warehouse CWCode_ (one row, none when unknown), or every warehouse of the corp. */
    public DataSet Download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "StockCWList");
        // Without CWCode_, every warehouse of the corp is listed, disabled ones included.
        var where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("CWCode_"))
            where.eq("CWCode_", headIn.getString("CWCode_"));
        where.build();
        query.add("order by CWCode_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * Adds the warehouse CWCode_ with the given settings; a code in use is refused. A cloud warehouse (IsCsm_) is
     * paired with the warehouse net_cw_code_ of the cloud corp csm_corp_no_.
     */
    public DataSet Append(IHandle handle, DataRow headIn) throws DataValidateException {
        String cwCode = headIn.getString("CWCode_");
        DataValidateException.stopRun(Lang.as("仓别代码不允许为空！"), "".equals(cwCode));
        // A row found for this code means the code is taken.
        MysqlQuery query = open(handle, cwCode);
        DataValidateException.stopRun(String.format(Lang.as("仓别 %s 已存在，请修改仓别！"), cwCode), !query.eof());
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("CWCode_", cwCode);
        // A setting not sent gets its default: false for the flags, and an empty string for
        // CWAccount_ and Remark_.
        for (String field : FIELDS)
            query.setValue(field, headIn.exists(field) ? headIn.getValue(field) : defaultOf(field));
        query.post();
        // The pairing is written only after the warehouse row is posted.
        if (headIn.getBoolean("IsCsm_"))
            contrast(handle, cwCode, headIn);
        // Reopened so the answer is the row as stored.
        return open(handle, cwCode).setOk();
    }

    /** Changes the settings sent of the warehouse CWCode_, and its pairing as Append does. */
    public DataSet Modify(IHandle handle, DataRow headIn) throws DataValidateException {
        String cwCode = headIn.getString("CWCode_");
        DataValidateException.stopRun(Lang.as("仓别代码不允许为空！"), "".equals(cwCode));
        MysqlQuery query = open(handle, cwCode);
        DataValidateException.stopRun(String.format(Lang.as("仓别 %s 不存在"), cwCode), query.eof());
        query.edit();
        // Only the settings sent change. The others keep their stored values.
        for (String field : FIELDS) {
            if (headIn.exists(field))
                query.setValue(field, headIn.getValue(field));
        }
        query.post();
        // Without IsCsm_, an existing pairing is left as it is rather than removed.
        if (headIn.getBoolean("IsCsm_"))
            contrast(handle, cwCode, headIn);
        return open(handle, cwCode).setOk();
    }

    /**
     * The stock of product PartCode_ in each warehouse in use: rows CWCode_, Stock_ and Default_ (true for
     * the product's own warehouse, or the corp's default one when the product has none).
     */
    public DataSet Display(IHandle handle, DataRow headIn) throws DataValidateException {
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "".equals(partCode));
        MysqlQuery part = new MysqlQuery(handle);
        part.add("select Code_,CWCode_ from %s", "PartInfo");
        part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        part.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("商品 %s 不存在"), partCode), part.eof());
        // When this is empty, the corp's default warehouse is marked instead of the product's.
        String partCW = part.getString("CWCode_");

        Map<String, Double> stocks = stocks(handle, partCode);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CWCode_,DefaultCW_ from %s", "StockCWList");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Disable_", 0).build();
        query.add("order by CWCode_");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        for (DataRow row : query) {
            String cwCode = row.getString("CWCode_");
            // When several warehouses are flagged DefaultCW_, each of them is marked.
            boolean main = "".equals(partCW) ? row.getBoolean("DefaultCW_") : cwCode.equals(partCW);
            // A warehouse without a StockNum row shows stock 0.
            dataOut.append().setValue("CWCode_", cwCode).setValue("Stock_", stocks.getOrDefault(cwCode, 0d))
                    .setValue("Default_", main);
        }
        return dataOut.setOk();
    }

    /** 进仓通知单 of a purchase receipt (AB). */
    public DataSet GetReportData1(IHandle handle, DataRow headIn) throws DataValidateException {
        return reportData(handle, headIn, false);
    }

    /** 进仓通知单 of the other receipts (a sales return AG comes back from the customer). */
    public DataSet GetReportData2(IHandle handle, DataRow headIn) throws DataValidateException {
        return reportData(handle, headIn, false);
    }

    /** 出仓通知单 of a document (a purchase return BG, or the table Table_). */
    public DataSet GetReportData3(IHandle handle, DataRow headIn) throws DataValidateException {
        return reportData(handle, headIn, false);
    }

    /** 出仓通知单 of a sale (Table_ TranB1 for BC, TranB2 for BE): the lines per warehouse. */
    public DataSet GetReportData4(IHandle handle, DataRow headIn) throws DataValidateException {
        return reportData(handle, headIn, true);
    }

    /** 出货通知单 of a sales order (OD), with the stock of each line's warehouse. */
    public DataSet GetReportData5(IHandle handle, DataRow headIn) throws DataValidateException {
        return reportData(handle, headIn, true);
    }

    private MysqlQuery open(IHandle handle, String cwCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "StockCWList");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CWCode_", cwCode).build();
        query.open();
        return query;
    }

    /** The pairing of the warehouse with the cloud corp's (t_contrast_stockcw), added or changed. */
    private static void contrast(IHandle handle, String cwCode, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_contrast_stockcw");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cwCode).build();
        query.open();
        // There is at most one pairing per warehouse code. A second call overwrites the cloud corp
        // and warehouse.
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            query.setValue("Code_", cwCode);
        } else
            query.edit();
        query.setValue("net_corp_no_", headIn.getString("csm_corp_no_"));
        query.setValue("net_cw_code_", headIn.getString("net_cw_code_"));
        query.post();
    }

    private static Object defaultOf(String field) {
        // DefaultCW_ (ending in CW_), Disable_ and NotScan_ default to false. CWAccount_ and
        // Remark_ default to an empty string.
        return field.endsWith("CW_") || field.startsWith("Disable") || field.startsWith("NotScan") ? false : "";
    }

    /** Stock of the product in each warehouse: the row of the latest month up to this one (StockDetailBook). */
    static Map<String, Double> stocks(IHandle handle, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CWCode_,YM_,Stock_ from %s", "StockNum");
        // Months after the current one are skipped. YM_ compares as text, so its values must sort
        // by date.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode)
                .lte("YM_", new Datetime().getYearMonth()).build();
        // Newest first, so putIfAbsent keeps each warehouse's latest row. For example, 2 in the
        // latest month and 5 in an earlier one gives 2.
        query.add("order by YM_ desc");
        query.openReadonly();
        // LinkedHashMap keeps warehouses in the order first met.
        Map<String, Double> items = new LinkedHashMap<>();
        for (DataRow row : query)
            items.putIfAbsent(row.getString("CWCode_"), row.getDouble("Stock_"));
        return items;
    }

    /**
     * Head and lines of the document TBNo_ for a warehouse notice, prices left out for a user who may not see
     * them. The table is Table_ (TranB1, TranB2...) or follows the number: AB, BG, AA are supplier documents
     * (TranA2), BC sales (TranB1), OD orders (Ord), the others customer returns and retail (TranB2).
     * byWarehouse orders the lines by warehouse.
     */
    private DataSet reportData(IHandle handle, DataRow headIn, boolean byWarehouse) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        // A Table_ sent wins over the number's prefix. Any table outside the four listed is
        // refused.
        String table = headIn.hasValue("Table_") ? headIn.getString("Table_") : tableOf(tbNo);
        DataValidateException.stopRun(String.format(Lang.as("单据类别 %s 不存在"), table),
                !List.of("TranA2", "TranB1", "TranB2", "Ord").contains(table));
        boolean supplier = "TranA2".equals(table);
        // Supplier documents name their partner in SupCode_, the others in CusCode_.
        String partnerField = supplier ? "SupCode_" : "CusCode_";

        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", table + "H");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 不存在"), tbNo), head.eof());

        String partnerCode = head.getString(partnerField);
        // Without RecCode_, the receiver is the partner itself, so it is read only once.
        String recCode = head.hasValue("RecCode_") ? head.getString("RecCode_") : partnerCode;
        // An unknown partner gives an empty row, so its names come out empty instead of failing.
        DataRow partner = partner(handle, supplier, partnerCode);
        DataRow receiver = recCode.equals(partnerCode) ? partner : partner(handle, supplier, recCode);
        UserList users = SpringBean.get(UserList.class);

        DataSet dataOut = new DataSet();
        DataRow h = dataOut.head();
        h.setValue("CorpNo_", handle.getCorpNo());
        h.setValue("TBNo_", tbNo);
        h.setValue("TBDate_", head.getFastDate("TBDate_"));
        h.setValue("ManageNo_", head.getString("ManageNo_"));
        h.setValue("WHCode_", head.getString("WHCode_"));
        h.setValue("Remark_", head.getString("Remark_"));
        // Several values are written under two names (Remark_/HeadRemark, RecName_/RecName,
        // Contact_/ConTact_, Tel1_/Tel_), so both names are filled.
        h.setValue("HeadRemark", head.getString("Remark_"));
        h.setValue(partnerField, partnerCode);
        // CusName_ and SupName_ both hold the partner's short name, whichever kind the partner is.
        h.setValue("CusName_", partner.getString("ShortName_"));
        h.setValue("SupName_", partner.getString("ShortName_"));
        h.setValue("RecName_", receiver.getString("ShortName_"));
        h.setValue("RecName", receiver.getString("ShortName_"));
        String contact = head.hasValue("Contact_") ? head.getString("Contact_") : receiver.getString("Contact_");
        h.setValue("Contact_", contact);
        h.setValue("ConTact_", contact);
        h.setValue("Address_", head.hasValue("Address_") ? head.getString("Address_") : receiver.getString("Address_"));
        // Takes the document's phone first, then the receiver's Tel1_, then its Mobile_.
        String tel = head.hasValue("Tel_") ? head.getString("Tel_")
                : receiver.hasValue("Tel1_") ? receiver.getString("Tel1_") : receiver.getString("Mobile_");
        h.setValue("Tel1_", tel);
        h.setValue("Tel_", tel);
        h.setValue("PayType", head.getString("PayType_"));
        h.setValue("AppUser_", users.getName(head.getString("AppUser_")));
        h.setValue("AppDate_", head.getString("AppDate_"));
        h.setValue("SalesName", users.getName(head.getString("SalesCode_")));
        h.setValue("PrintUser_", handle.getSession().getUserName());
        ReportOptions options = new ReportOptions(handle);
        // Supplier documents follow the inbound price option and the others the outbound one. Only
        // upHide hides prices.
        boolean hidePrice = (supplier ? options.getShowInUP() : options.getShowOutUP()) == UserPriceControlEnum.upHide;
        String corpName = options.getCorpName();
        h.setValue("CorpName_", corpName);
        h.setValue("OurCorpName_", corpName);

        MysqlQuery body = new MysqlQuery(handle);
        // Order lines are in OrdB. Other tables add B for lines and H for heads, so TranB1 gives
        // TranB1B and TranB1H.
        body.add("select b.*,p.Brand_,p.BoxUnit_,p.CWCode_ as PartCW_ from %s b", "Ord".equals(table) ? "OrdB" : table + "B");
        // The left join keeps lines whose product is missing, with empty Brand_, BoxUnit_ and
        // PartCW_.
        body.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        body.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", tbNo).build();
        body.add(byWarehouse ? "order by b.CWCode_,b.It_" : "order by b.It_");
        body.openReadonly();
        for (DataRow row : body) {
            dataOut.append();
            dataOut.current().copyValues(row);
            // A line without its own warehouse takes the head's WHCode_.
            String cwCode = row.hasValue("CWCode_") ? row.getString("CWCode_") : h.getString("WHCode_");
            // This runs one StockNum query per line. A warehouse without a row counts as 0.
            double stock = stocks(handle, row.getString("PartCode_")).getOrDefault(cwCode, 0d);
            dataOut.setValue("WHCode_", cwCode);
            dataOut.setValue("CWCode_", cwCode);
            // Unless the line carries DefaultCW_, it is filled with the product's own warehouse.
            if (!row.hasValue("DefaultCW_"))
                dataOut.setValue("DefaultCW_", row.getString("PartCW_"));
            dataOut.setValue("Stock_", stock);
            dataOut.setValue("CurStock_", stock);
            // The quantity text followed directly by the unit, with no space.
            dataOut.setValue("NumAndUnit", row.getString("Num_") + row.getString("Unit_"));
            // Only OriUP_ and OriAmount_ are zeroed. Other price columns copied from the line stay
            // as they are.
            if (hidePrice) {
                dataOut.setValue("OriUP_", 0);
                dataOut.setValue("OriAmount_", 0);
            }
        }
        return dataOut.setOk();
    }

    private static String tableOf(String tbNo) {
        // AA, AB and BG are supplier documents. Any other prefix not listed falls to TranB2.
        if (tbNo.startsWith("AB") || tbNo.startsWith("BG") || tbNo.startsWith("AA"))
            return "TranA2";
        if (tbNo.startsWith("BC"))
            return "TranB1";
        if (tbNo.startsWith("OD"))
            return "Ord";
        return "TranB2";
    }

    private static DataRow partner(IHandle handle, boolean supplier, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", supplier ? "supinfo" : "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        return query.eof() ? new DataRow() : query.current();
    }
}
