package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Customers (cusinfo, not disabled) by province, city and county: search counts them per area,
 * detail lists those of one area.
 */
@Component
@Scope("prototype")
public class SvrCusRegionalDistribution implements IService {

    /** One row per province, city and county (a blank level is its own group), with CusNum_. */
    public DataSet search(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("Disable_", false);
        for (String area : new String[] { "Area1_", "Area2_", "Area3_" }) {
            // Only filled levels narrow the search; a blank level leaves that level open.
            if (headIn.hasValue(area))
                f.byField(area, headIn.getString(area));
        }
        // ifnull turns a missing area into '', so null and blank fall in one group and detail's
        // ifnull filter finds that group's customers again.
        f.add("select ifnull(Area1_,'') as Area1_,ifnull(Area2_,'') as Area2_,ifnull(Area3_,'') as Area3_,");
        f.add("count(*) as CusNum_ from %s", "cusinfo");
        f.setGroup("group by ifnull(Area1_,''),ifnull(Area2_,''),ifnull(Area3_,'')");
        f.setOrder("order by Area1_,Area2_,Area3_");
        return f.openReadonly().setState(1);
    }

    /** The customers of exactly the area Area1_/Area2_/Area3_ (blank matches blank). */
    public DataSet detail(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("c.CorpNo_", handle.getCorpNo());
        f.byField("c.Disable_", false);
        // Every level is compared, blank ones too, so a blank level matches only customers with no
        // value there, the same customers search counted in that group.
        for (String area : new String[] { "Area1_", "Area2_", "Area3_" })
            f.byField(String.format("ifnull(c.%s,'')", area), headIn.getString(area));
        f.add("select c.Code_ as CusCode_,c.ShortName_,c.OutUPLevel_,c.SalesCode_,u.Name_ as SalesName_,");
        f.add("c.Mobile_,c.Address_ from %s c", "cusinfo");
        f.add("left join %s u on u.CorpNo_=c.CorpNo_ and u.Code_=c.SalesCode_", "userinfo");
        f.setOrder("order by c.Code_");
        return f.openReadonly().setState(1);
    }
}
