package com.sytenix.ord.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;

/**
 * The service ApiTranAG, called by a supplier corp (SupCorpNo_) in its customer's corp (the handle's): the
 * lines of the customer's effective purchase return (BG, TranA2H/TranA2B) made out to that supplier
 * (SupCode_), each with the supplier's own part code, for the supplier's sales return (AG).
 */
@Component
public class ApiTranAG implements IService {

    /**
     * Lines of return TBNo_: CusBGNo_, CusBGIt_, CusBGPartCode_ (our part), PartCode_ (the supplier's part:
     * the code paired in part_sup, else the same code, when the supplier has it; empty when it has not),
     * quantities, BGOriUP_ (our return price) and SupCDPrice (the supplier's last price we recorded).
     */
    public DataSet Search_ImportFromCusBG(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        String supCorpNo = headIn.getString("SupCorpNo_");
        String supCode = headIn.getString("SupCode_");
        // Only TBNo_ and SupCode_ are checked for empty.
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), "".equals(tbNo));
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空！"), "".equals(supCode));

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.TBNo_ as CusBGNo_,b.It_ as CusBGIt_,b.PartCode_ as CusBGPartCode_,pi.Code_ as PartCode_,");
        query.add("b.Num1_,b.Rate1_,b.Unit1_,b.Num_,b.SpareNum_,b.Remark_,b.OriUP_ as BGOriUP_");
        query.add("from %s b", "TranA2B");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
        // part_sup pairs our part with the supplier's (SupPart_). Without a pairing ps stays null
        // and ifnull falls back to our own code.
        query.add("left join %s ps on ps.CorpNo_=b.CorpNo_ and ps.SupCode_=h.SupCode_ and ps.PartCode_=b.PartCode_",
                "part_sup");
        // PartInfo is looked up in the supplier's corp, so PartCode_ is null when the supplier
        // lacks the part. supCorpNo is quoted by SqlWhere.toSql because it goes into the SQL text.
        query.add("left join %s pi on pi.CorpNo_=%s and pi.Code_=ifnull(ps.SupPart_,b.PartCode_)", "PartInfo",
                SqlWhere.toSql(supCorpNo));
        // Filtering on h.SupCode_ limits the supplier to returns made out to it. Final_ is tested
        // on each line, not on the header.
        query.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", tbNo).eq("h.TB_", TBType.BG.name())
                .eq("h.SupCode_", supCode).eq("b.Final_", true).build();
        query.add("order by b.It_");
        query.openReadonly();
        // A wrong number, another supplier, a non-BG document or no effective line all give this
        // same error.
        DataValidateException.stopRun(String.format(Lang.as("未找到退货单%s相关信息，请检查！"), tbNo), query.eof());

        DataSet dataOut = new DataSet();
        for (DataRow row : query) {
            dataOut.append();
            dataOut.current().copyValues(row);
            // This uses our own part code, because PartSupplyB is read in our corp. It costs one
            // extra query per line.
            dataOut.setValue("SupCDPrice", lastSupplyPrice(handle, supCode, row.getString("CusBGPartCode_")));
        }
        return dataOut.setOk();
    }

    /** The price of the part in our last effective supplier price document (CD) of the supplier. */
    private static double lastSupplyPrice(IHandle handle, String supCode, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.OriUP_ from %s b", "PartSupplyB");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PartSupplyH");
        query.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("h.SupCode_", supCode).eq("b.PartCode_", partCode)
                .eq("h.Final_", true).build();
        // The newest document wins, with ties broken by the higher TBNo_. setMaximum keeps just
        // that row.
        query.add("order by h.TBDate_ desc,h.TBNo_ desc");
        query.setMaximum(1);
        query.openReadonly();
        // Returns 0 when no price is recorded, which cannot be told apart from a recorded price of
        // zero.
        return query.eof() ? 0 : query.getDouble("OriUP_");
    }
}
