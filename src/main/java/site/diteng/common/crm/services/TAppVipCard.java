package site.diteng.common.crm.services;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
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
        // The option is read first, so a corp without a default retail customer fails here without
        // touching vipcard.
        String cusCode = BEDefaultCusCode.getCusCode(this);
        if (Utils.isEmpty(cusCode))
            return fail("没有设置零售默认客户代码，无法取得默认会员卡！");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_ as CardNo_,CusCode_,Name_ from %s", "vipcard");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCode_", cusCode).build();
        // When the default customer holds several cards, the one with the lowest UID_ is returned.
        query.add("order by UID_");
        query.setMaximum(1);
        query.openReadonly();
        if (query.eof())
            return fail(String.format("零售默认客户 %s 没有会员卡，无法取得默认会员卡！", cusCode));
        // Only the aliased columns CardNo_, CusCode_ and Name_ reach dataOut.
        dataOut().head().copyValues(query.current());
        return true;
    }

    /**
     * A member card's balance: what was paid on the card's effective retail sales (TranB2H BE, less the
     * refunds of its returns AI) less what they came to, EndAmount_ of the card's latest month in vipamount
     * (VipAmountBook: sales less returns; 0 when the card has none). dataIn head: CardNo_; dataOut head:
     * CardNo_, ARAmount_ (positive = money kept on the card; callers negate it to get the member's debt).
     */
    public boolean getARAmount() {
        String cardNo = dataIn().head().getString("CardNo_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select EndAmount_ from %s", "vipamount");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("CardNo_", cardNo).build();
        // Only the card's latest month (highest YM_) is read, since its EndAmount_ is taken as the
        // card's running total.
        query.add("order by YM_ desc");
        query.setMaximum(1);
        query.openReadonly();
        MysqlQuery paid = new MysqlQuery(this);
        // AI rows count negative. For example, BE payments of 100 and an AI refund of 30 give
        // Paid_ 70. ifnull turns "no rows" into 0, so Paid_ is never null.
        paid.add("select ifnull(sum(if(TB_='AI',-1,1)*(CashAmount_+BankAmount_+FastAmount_)),0) as Paid_ from %s", "TranB2H");
        // Only Status_ 1 documents count.
        paid.addWhere().eq("CorpNo_", getCorpNo()).eq("CardNo_", cardNo).eq("Status_", 1).in("TB_", List.of("BE", "AI")).build();
        paid.openReadonly();
        // A card with no vipamount row counts as 0 sales. For example, Paid_ 70 and EndAmount_ 50
        // give ARAmount_ 20.
        double sales = query.eof() ? 0 : query.getDouble("EndAmount_");
        dataOut().head().setValue("CardNo_", cardNo).setValue("ARAmount_", paid.getDouble("Paid_") - sales);
        return true;
    }

    /**
     * Adds points to a member card or takes them from it (TB_ VC): dataIn head Code_ (the card number),
     * Value_ (the points, negative to take), Remark_; the card's Values_ moves by Value_.
     */
    public boolean Append1() {
        String cardNo = dataIn().head().getString("Code_");
        if (Utils.isEmpty(cardNo))
            return fail("会员卡号不允许为空！");
        // The addition is done in the statement, not as a read-then-write in Java. 0 rows updated
        // means this corp has no card with that code.
        if (MysqlServer.execute("update vipcard set Values_=Values_+? where CorpNo_=? and Code_=?",
                dataIn().head().getDouble("Value_"), getCorpNo(), cardNo) == 0)
            return fail(String.format("会员卡 %s 不存在！", cardNo));
        return true;
    }

    /**
     * A card's details by its number (dataIn head Code_): one row per matching card with the card
     * fields and CusName_, the name of the customer (member group) it belongs to.
     */
    public boolean Search() {
        String code = dataIn().head().getString("Code_");
        if (Utils.isEmpty(code))
            return fail("会员卡号不允许为空！");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select v.Code_ as CardNo_,v.CusCode_,c.Name_ as CusName_,v.Name_,v.Phone_,v.DisAcountType_,v.Discount_,");
        query.add("v.IntegralRate_,v.Exchange_,v.Values_,v.UseValues_,v.Status_");
        // The left join keeps a card whose customer is missing; its CusName_ is then empty.
        query.add("from %s v left join %s c on c.CorpNo_=v.CorpNo_ and c.Code_=v.CusCode_", "vipcard", "cusinfo");
        query.addWhere().eq("v.CorpNo_", getCorpNo()).eq("v.Code_", code).build();
        query.openReadonly();
        dataOut().appendDataSet(query);
        // Points back to the first row so callers read from the start.
        dataOut().first();
        return true;
    }
}
