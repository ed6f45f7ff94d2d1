/*
 * Lists posted sales of type BE or AI from TranB2H for the caller's corp, joined with customer and
 * VIP card data. Filters are built from the request head, and the rows are returned ordered by
 * date, then by type.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.user.ShowAllCus;

@Component
@Scope("prototype")
public class TAppHistoryBE extends CustomService {

    public boolean download() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byParam("h.TB_ in ('BE', 'AI')");
        f.byField("H.Final_", true);
        // Without the ShowAllCus option, users see only orders whose SalesCode_ is their own user
        // code, and any SalesCode_ they send is ignored. With the option on, SalesCode_ is an
        // optional filter.
        if (!ShowAllCus.isOn(this))
            f.byField("H.SalesCode_", this.getUserCode());
        else {
            if (headIn.hasValue("SalesCode_")) {
                f.byField("H.SalesCode_", headIn.getString("SalesCode_"));
            }
        }
        if (headIn.hasValue("OrdType_")) {
            f.byField("H.OrdType_", headIn.getString("OrdType_"));
        }
        if (headIn.hasValue("OrderChannel_")) {
            f.byField("H.OrderChannel_", headIn.getString("OrderChannel_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("H.AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched through byLink against the order number, logistics, VIP name
            // and FastMail_.
            f.byLink(new String[]{"h.TBNo_", "h.Logistics_", "v.Name_", "h.FastMail_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        f.add("select h.TB_,h.TBDate_,h.TBNo_,h.CusCode_,h.Remark_,h.TOriAmount_,h.CardNo_,h.FastMail_,");
        // Name_ prefers the VIP card name and falls back to the customer's short name. CusValue
        // joins the phone (or Tel1_) and the address (or name) with a comma.
        f.add("h.Logistics_,h.Wight_,ifnull(v.Name_,c.ShortName_) as Name_,h.OrdType_,h.OrderChannel_,");
        f.add("concat(ifnull(v.Phone_,v.Tel1_), ',', ifnull(v.Address_,v.Name_)) as CusValue ");
        f.add("from %s h ", "TranB2H");
        // The inner join drops orders whose CusCode_ has no cusinfo row, while the left join keeps
        // orders without a VIP card and leaves the v columns null.
        f.add("inner join %s c on c.Code_=h.CusCode_ and c.CorpNo_=H.CorpNo_ ", "cusinfo");
        f.add("left join %s v on v.CorpNo_='%s' and v.Code_=h.CardNo_ and v.CorpNo_=H.CorpNo_ ", "vipcard", this.getCorpNo());
        f.setOrderText("order by h.TBDate_,h.TB_");

        MysqlQuery cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

}
