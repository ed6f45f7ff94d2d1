package site.diteng.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import site.diteng.common.admin.services.options.corp.BEDefaultCusCode;

/** Member card services used by the retail pages and services. */
@Component
@Scope("prototype")
public class TAppVipCard extends CustomService {

    /**
     * The corp's default member card, the one walk-in retail sales are made out to: the card of the
     * corp's default retail customer (option BEDefaultCusCode); dataOut head: CardNo_, CusCode_, Name_.
     */
    public boolean getDefaultVipCard() {
        String cusCode = BEDefaultCusCode.getCusCode(this);
        if (Utils.isEmpty(cusCode))
            return fail("没有设置零售默认客户代码，无法取得默认会员卡！");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select CardNo_,CusCode_,Name_ from %s", "vipcardno");
        query.addWhere().eq("BrandCorpNo_", getCorpNo()).eq("CusCode_", cusCode).build();
        query.add("order by UID_");
        query.setMaximum(1);
        query.openReadonly();
        if (query.eof())
            return fail(String.format("零售默认客户 %s 没有会员卡，无法取得默认会员卡！", cusCode));
        dataOut().head().copyValues(query.current());
        return true;
    }
}
