/*
 * Reads purchase returns that a linked customer corp keeps in its own books and that name this
 * corp as supplier. Both public methods first turn our customer code into that customer's corp
 * number with getCusCorpNo. They then look up the supplier code the customer files us under, and
 * query TranA2H (plus TranA2B for the lines) under the customer's CorpNo_. The listing adds
 * approver names from the injected UserList. The detail swaps each line's product code for our own
 * code when a mapping exists. Results go into dataOut(), and each method answers true or stops
 * with a DataValidateException.
 */
package com.sytenix.ord.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusShareBrand;

/**
 * 客户退货单：the purchase returns (BG, TranA2H/TranA2B) that a customer who is a corp of this program made
 * to us in its own books, for our sales return (AG) to take over.
 */
@Component
@Scope("prototype")
public class TAppTranA2H extends CustomService {
    /**
     * Used only by Search_CusBG to turn AppUser_ codes into display names.
     */
    @Autowired
    private UserList userList;

    /** The customer CusCode_'s effective returns to us, by TBNo_ and date range. */
    public boolean Search_CusBG() throws DataValidateException, CusNotFindException {
        DataRow headIn = dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), "".equals(cusCode));
        // The query reads the customer's books, so its corp number must be known before any
        // filter; getCusCorpNo stops when the customer is not linked to a corp.
        String cusCorpNo = getCusCorpNo(cusCode);
        // This is the code under which the customer keeps this corp as a supplier; the SupCode_
        // filter below relies on it to narrow the returns to those made to us.
        String supCode = MySupCorpInfo.getSupCode(this, cusCorpNo, getCorpNo());
        // Without a supplier code the search could not be narrowed to returns sent to this corp,
        // so it stops here instead of running.
        DataValidateException.stopRun(Lang.as("客户尚未将本公司建立为供应商，无法查询其退货单！"), "".equals(supCode));

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", cusCorpNo);
        f.byField("h.TB_", TBType.BG.name());
        f.byField("h.SupCode_", supCode);
        // Status_ 1 keeps effective returns only; rows with any other status are left out.
        f.byField("h.Status_", 1);
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        // Only TBDate_From is tested, but TBDate_To is read along with it, so callers sending a
        // range must send both bounds.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // The row cap applies only when MaxRecord_ is sent; otherwise the query runs without it.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select h.TBNo_,h.TBDate_,h.TOriAmount_,h.AppUser_,h.AppDate_,h.Remark_");
        f.add("from %s h", "TranA2H");
        f.setOrderText("order by h.TBDate_,h.TBNo_");
        MysqlQuery cdsTmp = f.openReadonly();

        // The rows are copied into dataOut() so an AppName column can be added; first() then
        // fetch() walks every row from the start.
        DataSet dataOut = dataOut();
        dataOut.appendDataSet(cdsTmp);
        dataOut.first();
        while (dataOut.fetch())
            dataOut.setValue("AppName", userList.getName(dataOut.getString("AppUser_")));
        return true;
    }

    /** The lines of the customer CusCode_'s effective return TBNo_ to us, under our product codes. */
    public boolean Download_BGDetails() throws DataValidateException, CusNotFindException {
        DataRow headIn = dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), "".equals(cusCode));
        DataValidateException.stopRun(Lang.as("客户退货单号不允许为空！"), "".equals(tbNo));
        String cusCorpNo = getCusCorpNo(cusCode);
        // Here the supplier code is used directly in the filter, so the single return found must
        // be one the customer addressed to this corp.
        String supCode = MySupCorpInfo.getSupCode(this, cusCorpNo, getCorpNo());

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", cusCorpNo);
        f.byField("h.TBNo_", tbNo);
        f.byField("h.TB_", TBType.BG.name());
        f.byField("h.SupCode_", supCode);
        f.byField("h.Status_", 1);
        f.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,");
        // SupPart_ prefers the customer's product-to-supplier mapping in part_sup and falls back
        // to the line's own SupPart_; nullif turns an empty string into null so it counts as
        // missing. Example: no mapping and b.SupPart_ '' gives null, while a mapping of 'A1' gives
        // 'A1'.
        f.add("ifnull(ps.SupPart_,nullif(b.SupPart_,'')) as SupPart_");
        f.add("from %s h", "TranA2H");
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2B");
        // The mapping is joined on the head's SupCode_, so only mappings kept for this corp as
        // supplier are used.
        f.add("left join %s ps on ps.CorpNo_=b.CorpNo_ and ps.SupCode_=h.SupCode_ and ps.PartCode_=b.PartCode_", "part_sup");
        f.setOrderText("order by b.It_");
        MysqlQuery cdsTmp = f.openReadonly();
        // No rows means the number is unknown, belongs to another supplier, is not a BG, or is not
        // effective; all these cases give the same not-found message.
        DataValidateException.stopRun(String.format(Lang.as("找不到客户退货单 %s"), tbNo), cdsTmp.eof());

        DataSet dataOut = dataOut();
        dataOut.appendDataSet(cdsTmp);
        dataOut.first();
        while (dataOut.fetch()) {
            // 客户的商品对应本公司的商品编号（客户的商品对照，或其进货时记下的上游料号）
            String supPart = dataOut.getString("SupPart_");
            // When neither source gives a code, the line keeps the customer's own PartCode_.
            if (!Utils.isEmpty(supPart))
                dataOut.setValue("PartCode_", supPart);
        }
        return true;
    }

    /**
     * Maps our customer code to the corp the customer is linked to, through TAppCusShareBrand;
     * stops with a message naming the customer when that corp number is empty.
     */
    private String getCusCorpNo(String cusCode) throws CusNotFindException, DataValidateException {
        String cusCorpNo = TAppCusShareBrand.GetCusVineCorp(this, cusCode);
        DataValidateException.stopRun(String.format(Lang.as("客户 %s 尚未与本公司对接，无法读取其退货单！"), cusCode),
                Utils.isEmpty(cusCorpNo));
        return cusCorpNo;
    }
}
