/*
 * Each public method reads filters from the head of dataIn, runs one query over sales or purchase
 * document headers and bodies limited to the current corp number, and appends the rows to dataOut.
 * Download returns finalized lines for one part code. Get_AGInfo, get_AIInfo and Get_BEInfo run
 * the same finalized-document query over TranB2H/TranB2B with customer data and differ only in the
 * TB_ value. Get_BGInfo runs that query over TranA2H/TranA2B with supplier data. Search_BE_AGInfo
 * builds its conditions from optional head fields and adds signed quantity and amount columns.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.user.HideHistory;

/**
 * Prototype scope gives each lookup its own instance, so one request's dataIn and dataOut are not
 * shared with another's.
 */
@Component
@Scope("prototype")
public class TAppTranB2H extends CustomService {
    public boolean Download() {
        String PartCode = dataIn().head().getString("PartCode_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // The part code has backslashes and single quotes doubled so it stays inside its N'...'
        // literal, and the corp number is bound to both header and body so neither side can match
        // another corp.
        cdsTmp.add("select h.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Remark_,h.UpdateUser_,h.UpdateDate_,h.AppUser_,h.AppDate_ from %s h inner join %s b on h.CorpNo_=N'%s' and b.CorpNo_=N'%s' and h.TBNo_=b.TBNo_ and h.Final_=1 and b.PartCode_=N'%s'", "TranB2H", "TranB2B", getCorpNo(), getCorpNo(), PartCode.replace("\\", "\\\\").replace("'", "''"));
        cdsTmp.open();
        // When nothing matches, dataOut is left untouched rather than given an empty dataset.
        if (!cdsTmp.eof()) {
            dataOut().appendDataSet(cdsTmp);
        }
        return true;
    }

    public boolean Get_AGInfo() {
        boolean Result = false;
        // Both dates become plain date strings for the between clause below, which includes both
        // end days.
        String AFromDate = dataIn().head().getFastDate("TBDate_From").getDate();
        String AToDate = dataIn().head().getFastDate("TBDate_To").getDate();
        BuildQuery f = new BuildQuery(this);
        f.add("select h.TBDate_,h.TBNo_,h.CusCode_,h.TOriAmount_,");
        f.add("h.UpdateUser_,h.UpdateDate_,h.AppUser_,h.AppDate_,h.Remark_,");
        f.add("b.PartCode_,b.It_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUp_,b.SpareNum_,");
        f.add("b.Remark_ as bRemark_,ci.ERPCode_,ci.ERPSalesCode_,b.UPControl_,");
        // The warehouse falls back to the header's when the body's is null or empty: a body
        // CWCode_ of '' with header WHCode_ 'W01' gives 'W01'.
        f.add("(case when ifnull(b.CWCode_, '')='' then h.WHCode_ else b.CWCode_ end) as CWCode_ ");
        f.add("from %s h inner join %s b on ", "TranB2H", "TranB2B");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        // Being an inner join, this drops lines whose customer code has no cusinfo row.
        f.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_ ", "cusinfo");
        f.add("where h.TB_='AG' and h.CorpNo_='%s' ", getCorpNo());
        f.add("and h.TBDate_ between '%s' and '%s' and h.Final_=1 ", AFromDate, AToDate);
        // Date, then document number, then item keeps the lines of one document together and in
        // item order.
        f.setOrderText("order by h.TBDate_,h.TBNo_,B.It_");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        Result = true;
        return Result;
    }
    /**
     * Same query as Get_AGInfo with TB_ 'AI'.
     */
    public boolean get_AIInfo() {
        String dateFrom = dataIn().head().getFastDate("TBDate_From").getDate();
        String dateTo = dataIn().head().getFastDate("TBDate_To").getDate();
        BuildQuery f = new BuildQuery(this);
        f.add("select h.TBDate_,h.TBNo_,h.CusCode_,h.TOriAmount_,");
        f.add("h.UpdateUser_,h.UpdateDate_,h.AppUser_,h.AppDate_,h.Remark_,");
        f.add("b.PartCode_,b.It_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUp_,b.SpareNum_,");
        f.add("b.Remark_ as bRemark_,ci.ERPCode_,ci.ERPSalesCode_,b.UPControl_,");
        f.add("(case when ifnull(b.CWCode_, '')='' then h.WHCode_ else b.CWCode_ end) as CWCode_ ");
        f.add("from %s h inner join %s b on ", "TranB2H", "TranB2B");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_ ", "cusinfo");
        f.add("where h.TB_='AI' and h.CorpNo_='%s' ", getCorpNo());
        f.add("and h.TBDate_ between '%s' and '%s' and h.Final_=1 ", dateFrom,dateTo);
        f.setOrderText("order by h.TBDate_,h.TBNo_,B.It_");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Same query as Get_AGInfo with TB_ 'BE'.
     */
    public boolean Get_BEInfo() {
        boolean Result = false;
        String AFromDate = dataIn().head().getFastDate("TBDate_From").getDate();
        String AToDate = dataIn().head().getFastDate("TBDate_To").getDate();
        BuildQuery f = new BuildQuery(this);
        f.add("select h.TBDate_,h.TBNo_,h.CusCode_,h.TOriAmount_,");
        f.add("h.UpdateUser_,h.UpdateDate_,h.AppUser_,h.AppDate_,h.Remark_,");
        f.add("b.PartCode_,b.It_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUp_,b.SpareNum_,");
        f.add("b.Remark_ as bRemark_,ci.ERPCode_,ci.ERPSalesCode_,b.UPControl_,");
        f.add("(case when ifnull(b.CWCode_, '')='' then h.WHCode_ else b.CWCode_ end) as CWCode_ ");
        f.add("from %s h inner join %s b on ", "TranB2H", "TranB2B");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_ ", "cusinfo");
        f.add("where h.TB_='BE' and h.CorpNo_='%s' ", getCorpNo());
        f.add("and h.TBDate_ between '%s' and '%s' and h.Final_=1 ", AFromDate, AToDate);
        f.setOrderText("order by h.TBDate_,h.TBNo_,B.It_");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        Result = true;
        return Result;
    }

    public boolean Get_BGInfo() {
        boolean Result = false;
        String AFromDate = dataIn().head().getFastDate("TBDate_From").getDate();
        String AToDate = dataIn().head().getFastDate("TBDate_To").getDate();
        BuildQuery f = new BuildQuery(this);
        // Unlike the customer-side methods, this selects SupCode_ and has no ERPSalesCode_ column.
        f.add("select h.TBDate_,h.TBNo_,h.SupCode_,h.TOriAmount_,");
        f.add("h.UpdateUser_,h.UpdateDate_,h.AppUser_,h.AppDate_,h.Remark_,");
        f.add("b.PartCode_,b.It_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUp_,b.SpareNum_,");
        f.add("b.Remark_ as bRemark_,ci.ERPCode_,b.UPControl_,");
        f.add("(case when ifnull(b.CWCode_, '')='' then h.WHCode_ else b.CWCode_ end) as CWCode_ ");
        f.add("from %s h inner join %s b on ", "TranA2H", "TranA2B");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        // The supplier table is joined on the header's supplier code instead of a customer code.
        f.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.SupCode_=ci.Code_ ", "supinfo");
        f.add("where h.TB_='BG' and h.CorpNo_='%s' ", getCorpNo());
        f.add("and h.TBDate_ between '%s' and '%s' and h.Final_=1 ", AFromDate, AToDate);
        f.setOrderText("order by h.TBDate_,h.TBNo_,B.It_");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        Result = true;
        return Result;
    }

    public boolean Search_BE_AGInfo() {
        boolean Result = false;
        BuildQuery f = new BuildQuery(this);
        // The corp filter is put on both the header and the customer table so the join cannot
        // cross corps.
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("s.CorpNo_", getCorpNo());
        // A Final_ of 0 selects documents not yet finalized, any other number selects finalized
        // ones.
        f.byField("h.Final_", dataIn().head().getInt("Final_") != 0);
        if (dataIn().head().exists("SearchText_")) {
            // The search text is matched against brand, the three class levels, code, name, spec,
            // pinyin code and both barcodes.
            f.byLink(new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "pi.Desc_", "pi.Spec_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_"}, dataIn().head().getString("SearchText_"));
        }        //日期控制
        if (dataIn().head().exists("TBDate_From")) {
            // Only TBDate_From is checked for presence; TBDate_To is read along with it.
            f.byBetween("h.TBDate_", dataIn().head().getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));
        }        //产品品牌
        if (dataIn().head().exists("Brand_")) {
            f.byField("pi.Brand_", dataIn().head().getString("Brand_"));
        }
        if (dataIn().head().exists("MaxRecord_")) {
            f.setMaximum(dataIn().head().getInt("MaxRecord_"));
        }        //只显示销售出货、退货
        // A TB_ filter is added only when exactly one box is ticked: chkBE alone gives TB_='BE',
        // chkAG alone gives 'AG', and both or neither leave TB_ open.
        if (!(dataIn().head().getBoolean("chkBE") && dataIn().head().getBoolean("chkAG"))) {
            if (dataIn().head().getBoolean("chkBE")) {
                f.byField("h.TB_", TBType.BE.name());
            } else if (dataIn().head().getBoolean("chkAG")) {
                f.byField("h.TB_", TBType.AG.name());
            }
        }        //隐藏设定天数以前的历史数据
        Variant ADay = new Variant();
        // The call fills ADay with a day count when hiding is on; with 30, only documents dated
        // from 30 days before today onward remain.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }        //搜索客户
        if (dataIn().head().exists("SearchText2_")) {
            // This second search text matches customer fields, while SearchText_ matches part
            // fields.
            f.byLink(new String[]{"s.Code_", "s.PYCode_", "s.ERPCode_", "s.ShortName_", "s.Contact_", "s.Tel1_", "s.Mobile_", "s.Address_"}, dataIn().head().getString("SearchText2_"));
        }
        f.add("select H.TB_, H.CusCode_,s.ShortName_, H.TBNo_, H.TBDate_, B.It_,");
        f.add("B.PartCode_, B.Desc_, B.Spec_, B.Unit_,Num_, B.SpareNum_ ,B.OriUP_, B.OriAmount_,");
        f.add("(case when H.TB_='AG' then -1 else 1 end)*Num_ as OutNum_,");
        f.add("(case when H.TB_='AG' then -1 else 1 end)*OriAmount_ as OutAmount_");
        f.add("from %s H ", "TranB2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranB2B");
        f.add("inner join %s s on H.CorpNo_=s.CorpNo_ and s.Code_=H.CusCode_ ", "cusinfo");
        // PartInfo is joined because the SearchText_ and Brand_ conditions refer to pi columns.
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        Result = true;
        return Result;
    }
}
