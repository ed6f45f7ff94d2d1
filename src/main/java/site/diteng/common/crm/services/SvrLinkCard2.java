package site.diteng.common.crm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiLinkCard2;

/** Links between customers and their own corps in this program (the link cards of table csp_link_card). */
@Component
public class SvrLinkCard2 implements ApiLinkCard2 {

    /** Whether documents may be exchanged with the customer's own corp: it exists and is linked to one (VineCorp_). */
    public static boolean AllowLinkToCus(IHandle handle, String cusCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select VineCorp_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        query.openReadonly();
        // A missing customer and a customer without VineCorp_ both give false.
        return !query.eof() && !"".equals(query.getString("VineCorp_"));
    }

    /**
     * Links customer corp CusCode_ to supplier corp SupCode_ with the card's terms (CardType_, Final_,
     * AccEndDate_, CusUPLevel_, DownCusCode_, UpSupCode_, Remark_): a card of that type between the two
     * corps is renewed, else a new card is made; the answer's head carries its CardNo_.
     */
    @Override
    public DataSet Append(IHandle handle, DataRow headIn) {
        String cusCorpNo = headIn.getString("CusCode_");
        String supCorpNo = headIn.getString("SupCode_");
        if (Utils.isEmpty(cusCorpNo) || Utils.isEmpty(supCorpNo))
            return new DataSet().setMessage(Lang.as("上游帐套与下游帐套都不允许为空！"));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "csp_link_card");
        query.addWhere().eq("SupCode_", supCorpNo).eq("CusCode_", cusCorpNo).eq("CardType_", headIn.getInt("CardType_"))
                .build();
        // open, not openReadonly, because the row is appended or edited below.
        query.open();
        // A card is keyed by supplier, customer and type. AppUser_ and AppDate_ are set only when
        // it is made, so a renewal keeps them.
        if (query.eof()) {
            query.append();
            query.setValue("SupCode_", supCorpNo);
            query.setValue("CusCode_", cusCorpNo);
            query.setValue("CardType_", headIn.getInt("CardType_"));
            query.setValue("AppUser_", handle.getUserCode());
            query.setValue("AppDate_", new Datetime());
        } else
            query.edit();
        // These terms are overwritten on every call, with empty or zero values when headIn lacks
        // them.
        query.setValue("Final_", headIn.getBoolean("Final_"));
        query.setValue("AccEndDate_", headIn.getFastDate("AccEndDate_"));
        query.setValue("CusUPLevel_", headIn.getInt("CusUPLevel_"));
        // DownCusCode_ alone keeps its stored value when headIn does not carry it.
        if (headIn.hasValue("DownCusCode_"))
            query.setValue("DownCusCode_", headIn.getString("DownCusCode_"));
        query.setValue("UpSupCode_", headIn.getString("UpSupCode_"));
        query.setValue("Remark_", headIn.getString("Remark_"));
        query.post();
        // The card number comes from UID_, which is known only after the first post; e.g. UID_ 123
        // gives LC00000123. A renewed card keeps its number.
        if (Utils.isEmpty(query.getString("CardNo_"))) {
            query.edit();
            query.setValue("CardNo_", String.format("LC%08d", query.getLong("UID_")));
            query.post();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("CardNo_", query.getString("CardNo_"));
        return dataOut.setOk();
    }
}
