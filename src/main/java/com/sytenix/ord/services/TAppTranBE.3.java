package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.VipCardEntity;
import site.diteng.common.ord.utils.TradeTools;

/**
 * Prototype scope gives each request its own instance, so the per-call dataIn and dataOut are not
 * shared.
 */
@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {
    @Autowired
    private UserList userList;
    @Autowired
    private TradeTools tradeTools;

    /**
     * Backslashes and single quotes are doubled so that a value placed inside a '...' literal
     * cannot end it early; null becomes an empty string, so the WHERE then compares TBNo_ with ''.
     */
    private static String sqlLiteral(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Fills a print head and lines for one slip given by TBNo_ in the input head. It always
     * returns true, even when the slip is not found.
     */
    public boolean getBEOutShop() {
        DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        String BENo = headIn.getString("TBNo_");
        cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,h.ManageNo_,h.Remark_,h.FastMail_,");
        cdsTmp.add(
                "h.SalesCode_,h.WHCode_,h.CardNo_,h.PayType_,h.AppUser_,h.TOriAmount_,h.CashAmount_,h.BankName_,");
        cdsTmp.add("h.BankAmount_,h.FastCorpNo_,h.FastAmount_");
        cdsTmp.add("from %s h inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "TranB2H", "cusinfo");
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", getCorpNo(), sqlLiteral(BENo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            String cardNo = cdsTmp.getString("CardNo_");
            // The receiver block comes from the member card, not from RecCode_. With no card
            // found, each field is set to an empty string so that every column still exists.
            VipCardEntity vipcard = EntityQuery.findOne(this, VipCardEntity.class, cardNo).orElse(null);
            if (vipcard != null) {
                cdsTranH.setValue("RecCode_", vipcard.getCode_());
                cdsTranH.setValue("RecName_", vipcard.getName_());
                cdsTranH.setValue("Contact_", vipcard.getName_());
                cdsTranH.setValue("Address_", vipcard.getAddress_());
                cdsTranH.setValue("Tel1_", vipcard.getPhone_());
            } else {
                cdsTranH.setValue("RecCode_", "");
                cdsTranH.setValue("RecName_", "");
                cdsTranH.setValue("Contact_", "");
                cdsTranH.setValue("Address_", "");
                cdsTranH.setValue("Tel1_", "");
            }
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            cdsTranH.setValue("PrintUser_", getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("HeadRemark", app.getReportTranBCHead());
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName", userList.getName(salesCode));
            cdsTranH.setValue("FootRemark", app.getReportTranBCFoot());
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            String str;
            // PayType_ 0 reports the whole TOriAmount_ as cash and ignores CashAmount_. Any other
            // type reports CashAmount_ only when it is non-zero.
            if (cdsTmp.getInt("PayType_") == 0) {
                str = String.format(Lang.as("现金付款 %s 元,  "),
                        Utils.formatFloat("#,##0.00", cdsTmp.getDouble("TOriAmount_")));
            } else if (cdsTmp.getDouble("CashAmount_") != 0) {
                str = String.format(Lang.as("现金付款 %s 元, "),
                        Utils.formatFloat("#,##0.00", cdsTmp.getDouble("CashAmount_")));
            } else {
                str = "";
            }
            if (cdsTmp.getDouble("BankAmount_") != 0) {
                str = str + String.format(Lang.as("刷卡支付 %s 元, "),
                        Utils.formatFloat("#,##0.00", cdsTmp.getDouble("BankAmount_")));
            }
            // A collection line is added only when a collecting party code is set and its amount
            // is non-zero; its short name comes from the customer cache.
            if (!"".equals(cdsTmp.getString("FastCorpNo_"))) {
                if (cdsTmp.getDouble("FastAmount_") != 0) {
                    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                    str = str + String.format(Lang.as("%s代收 %s 元, "),
                            cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("FastCorpNo_")),
                            Utils.formatFloat("#,##0.00", cdsTmp.getDouble("FastAmount_")));
                }
            }
            // The card balance is rounded to two decimals and its sign flipped before printing,
            // e.g. -1234.567 prints as "1,234.57" and 50 prints as "-50.00".
            str = str + String.format(Lang.as("累计余款：%s 元"),
                    Utils.formatFloat("#,##0.00",
                            -Utils.roundTo(tradeTools.getVipEndAmount(this, cdsTmp.getString("CardNo_")), -2)));

            cdsTranH.setValue("PayType", str);
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", userList.getName(appUser));
        }
        // Detail lines load even when no header row matched, so the output can hold lines with an
        // empty head.
        double TotalNum = 0;
        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        cdsTmp.add("b.Num_,b.SpareNum_,b.OriUP_,b.UPControl_,pi.ListUP_,b.OriAmount_,b.Remark_,pi.BoxNum_,pi.BoxUnit_");
        cdsTmp.add("from %s b", "TranB2B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s' order by b.It_", getCorpNo(), sqlLiteral(BENo));
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_",
                    "Unit_", "SpareNum_", "OriUP_", "ListUP_", "OriAmount_", "Remark_", "BoxNum_", "BoxUnit_"});
            if (cdsTmp.getDouble("SpareNum_") != 0) {
                // A spare quantity is shown in brackets after the quantity, e.g. Num_ 10 and
                // SpareNum_ 2 give "10(2)".
                cdsTranB.setValue("OutNum", String.format("%s(%s)", cdsTmp.getString("Num_"), cdsTmp.getString("SpareNum_")));
            } else {
                cdsTranB.setValue("OutNum", cdsTmp.getString("Num_"));
            }

            // For part code {04} only the numeric Num_ is zeroed. OutNum, PackageNum_ and TNum
            // above and below still use the stored quantity from cdsTmp.
            if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
                cdsTranB.setValue("Num_", 0);
            } else {
                cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            }

            if (cdsTmp.getDouble("BoxNum_") != 0) {
                // Whole-box count rounded to three decimals, e.g. 25 / 12 = 2.083. When BoxNum_ is
                // 0, the raw quantity is used so nothing is divided by zero.
                cdsTranB.setValue("PackageNum_", Utils.roundTo(cdsTmp.getDouble("Num_") / cdsTmp.getDouble("BoxNum_"), -3));
            } else {
                cdsTranB.setValue("PackageNum_", cdsTmp.getDouble("Num_"));
            }

            // Only lines with UPControl_ of 0 or more add to the printed total TNum.
            if (cdsTmp.getInt("UPControl_") >= 0) {
                TotalNum += cdsTmp.getDouble("Num_");
            }

            // A line whose whole quantity is spare (Num_ equal to SpareNum_ and above 0) gets the
            // gift prefix in front of its remark.
            if ((cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_")) && (cdsTmp.getDouble("SpareNum_") > 0)) {
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTmp.getString("Remark_"));
            }
            cdsTranB.post();
            cdsTmp.next();
        }
        cdsTranH.setValue("TNum", TotalNum);

        return true;
    }

    /**
     * Same print data as getBEOutShop, plus the receiver taken from cusinfo, card fields, approval
     * date, discount and per-brand totals.
     */
    public boolean getDetailData1() {
        DataRow headIn = this.dataIn().head();
        StringBuilder BrandRemark = new StringBuilder();
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery cdsAddr = new MysqlQuery(this);
        MysqlQuery cdsBrand = new MysqlQuery(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        String beNo = headIn.getString("TBNo_");
        cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,");
        cdsTmp.add("h.ManageNo_,h.Remark_,h.FastMail_,h.SalesCode_,h.WHCode_,");
        cdsTmp.add("h.PayType_,h.AppUser_,h.AppDate_,h.TOriAmount_,h.CashAmount_,h.BankName_,h.Tel_,h.Contact_,");
        cdsTmp.add("h.BankAmount_,h.FastCorpNo_,h.FastAmount_,h.CardNo_,vc.Name_ as CardName_,vc.Phone_");
        cdsTmp.add("from %s h", "TranB2H");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        // A left join keeps the slip when the card number is empty or unknown; CardName_ and
        // Phone_ are then empty.
        cdsTmp.add("left join %s vc on vc.CorpNo_='%s' and h.CorpNo_=vc.CorpNo_ and h.CardNo_=vc.Code_",
                "vipcard", getCorpNo());
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", getCorpNo(), sqlLiteral(beNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            String RecCode;
            // With no receiver code on the slip, the customer itself is used as the receiver for
            // address lookup.
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                RecCode = cdsTmp.getString("RecCode_");
            } else {
                RecCode = cdsTmp.getString("CusCode_");
            }
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_");
            cdsAddr.add("from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo", getCorpNo(), sqlLiteral(RecCode));
            cdsAddr.open();
            // Line amounts are summed per brand of the part, giving one row per brand for the
            // remark text.
            cdsBrand.add("select p.Brand_,sum(b.OriAmount_) as BrandAmount_ from %s b", "TranB2B");
            cdsBrand.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
            cdsBrand.add("where b.CorpNo_='%s' and b.TBNo_='%s' group by p.Brand_ ", getCorpNo(), sqlLiteral(beNo));
            cdsBrand.open();
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("RecCode_", RecCode);
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            // The landline is preferred; the mobile number is shown only when Tel1_ is empty.
            if (!"".equals(cdsAddr.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
            }
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            cdsTranH.setValue("PrintUser_", getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("HeadRemark", app.getReportTranBCHead());
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName", userList.getName(salesCode));
            cdsTranH.setValue("FootRemark", app.getReportTranBCFoot());
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            cdsTranH.setValue("CardNo_", cdsTmp.getString("CardNo_"));
            cdsTranH.setValue("CardName_", cdsTmp.getString("CardName_"));
            cdsTranH.setValue("Phone_", cdsTmp.getString("Phone_"));

            String str;
            // PayType_ 0 prints TOriAmount_ as the cash figure; otherwise CashAmount_ is printed
            // only when non-zero.
            if (cdsTmp.getInt("PayType_") == 0) {
                str = String.format(Lang.as("现金付款 %s 元,  "),
                        Utils.formatFloat("#,##0.00", cdsTmp.getDouble("TOriAmount_")));
            } else if (cdsTmp.getDouble("CashAmount_") != 0) {
                str = String.format(Lang.as("现金付款 %s 元, "),
                        Utils.formatFloat("#,##0.00", cdsTmp.getDouble("CashAmount_")));
            } else {
                str = "";
            }
            if (cdsTmp.getDouble("BankAmount_") != 0) {
                str = str + String.format(Lang.as("刷卡支付 %s 元, "),
                        Utils.formatFloat("#,##0.00", cdsTmp.getDouble("BankAmount_")));
            }
            if (!"".equals(cdsTmp.getString("FastCorpNo_"))) {
                if (cdsTmp.getDouble("FastAmount_") != 0) {
                    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                    str = str + String.format(Lang.as("%s代收 %s 元, "),
                            cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("FastCorpNo_")),
                            Utils.formatFloat("#,##0.00", cdsTmp.getDouble("FastAmount_")));
                }
            }
            // The balance is rounded to two decimals and negated, e.g. -88.005 is shown as a
            // positive 88.01 (or 88.00, depending on rounding).
            str = str + String.format(Lang.as("累计余款：%s 元"),
                    Utils.formatFloat("#,##0.00",
                            -Utils.roundTo(tradeTools.getVipEndAmount(this, cdsTmp.getString("CardNo_")), -2)));

            cdsTranH.setValue("PayType", str);
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", userList.getName(appUser));
            cdsTranH.setValue("AppDate_", cdsTmp.getDatetime("AppDate_"));
            // The brand query is rewound so fetch() starts from its first row; each brand appends
            // "  <brand>  <amount>元".
            cdsBrand.first();
            while (cdsBrand.fetch()) {
                BrandRemark.append("  ").append(cdsBrand.getString("Brand_")).append("  ")
                        .append(Utils.floatToStr(cdsBrand.getDouble("BrandAmount_"))).append(Lang.as("元"));
            }
            cdsTranH.setValue("BrandRemark_", BrandRemark.toString());
        }
        // Lines are read whether or not the header query found a row.
        double TotalNum = 0;
        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,pi.BoxNum_,pi.BoxUnit_,");
        cdsTmp.add("b.Num_,b.SpareNum_,b.OriUP_,b.Discount_,b.UPControl_,pi.ListUP_,b.OriAmount_,b.Remark_");
        cdsTmp.add("from %s b", "TranB2B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s' order by b.It_", getCorpNo(), sqlLiteral(beNo));
        cdsTmp.open();
        // fetch() moves to each row in turn, so no next() call is needed here, unlike the eof/next
        // loop in getBEOutShop.
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_",
                    "Unit_", "SpareNum_", "OriUP_", "Discount_", "ListUP_", "OriAmount_", "Remark_", "BoxNum_", "BoxUnit_"});
            if (cdsTmp.getDouble("SpareNum_") != 0) {
                cdsTranB.setValue("OutNum", String.format("%s(%s)", cdsTmp.getString("Num_"), cdsTmp.getString("SpareNum_")));
            } else {
                cdsTranB.setValue("OutNum", cdsTmp.getString("Num_"));
            }
            // As in getBEOutShop, part {04} zeroes only Num_; OutNum, PackageNum_ and TNum still
            // read the original quantity.
            if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
                cdsTranB.setValue("Num_", 0);
            } else {
                cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            }

            if (cdsTmp.getDouble("BoxNum_") != 0) {
                cdsTranB.setValue("PackageNum_", Utils.roundTo(cdsTmp.getDouble("Num_") / cdsTmp.getDouble("BoxNum_"), -3));
            } else {
                cdsTranB.setValue("PackageNum_", cdsTmp.getDouble("Num_"));
            }

            if (cdsTmp.getInt("UPControl_") >= 0) {
                TotalNum += cdsTmp.getDouble("Num_");
            }
            // The gift prefix is added only when the entire positive quantity is spare.
            if ((cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_")) && (cdsTmp.getDouble("SpareNum_") > 0)) {
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTmp.getString("Remark_"));
            }
            cdsTranB.post();
        }
        cdsTranH.setValue("TNum", TotalNum);
        return true;
    }

    /**
     * Lists slips of type BE for the current corp. Optional input filters are applied only when
     * their keys exist.
     */
    public boolean Search_CusBE() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.TB_", TBType.BE.name());
        if (headIn.exists("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.exists("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        // Without the show-all-customers option, only slips the current user applied for are
        // returned.
        if (!ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", getUserCode());
        }

        // An explicit AppUser_ filter is added alongside the one above, not in place of it.
        if (headIn.exists("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }
        // TBDate_To is read whenever TBDate_From is present, so both are expected together.
        if (headIn.exists("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }

        if (headIn.exists("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        f.add("select h.*,c.ShortName_ as CusName_ ");
        f.add("from %s h ", "TranB2H");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        MysqlQuery cdsTmp = f.open();
        // User codes are turned into display names on each row before the whole set is copied to
        // the output.
        while (cdsTmp.fetch()) {
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", userList.getName(appUser));
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", userList.getName(updateUser));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName", userList.getName(salesCode));
        }
        dataOut().appendDataSet(cdsTmp);
        return true;
    }
}
