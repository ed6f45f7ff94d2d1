package site.diteng.csp.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiLinkCard;

/**
 * The link cards between corps, kept in this program (table csp_link_card): SupCode_ is the supplier
 * corp, CusCode_ its customer corp, DownCusCode_ the customer's code at the supplier, UpSupCode_ the
 * supplier's code at the customer. Only cards in force (Final_, AccEndDate_ not passed) link the corps.
 */
@Component
public class SvrLinkCard implements ApiLinkCard {

    /**
     * The cards in force between one supplier and one customer.
     */
    @Override
    public DataSet getLinkCard(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "csp_link_card");
        // A card counts only when Final_ is set and AccEndDate_ is today or later, so a card
        // ending today still counts.
        query.addWhere().eq("SupCode_", headIn.getString("SupCorpNo_")).eq("CusCode_", headIn.getString("CusCorpNo_"))
                .eq("Final_", true).gte("AccEndDate_", new FastDate()).build();
        query.add("order by CardNo_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * All the customers linked to supplier SupCorpNo_ by cards in force.
     */
    @Override
    public DataSet getLinkBySupCode(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "csp_link_card");
        query.addWhere().eq("SupCode_", headIn.getString("SupCorpNo_")).eq("Final_", true)
                .gte("AccEndDate_", new FastDate()).build();
        query.add("order by CardNo_");
        // A MaxRecord_ of zero or below, or one that is not sent, leaves the query's own limit in
        // place.
        if (headIn.getInt("MaxRecord_") > 0)
            query.setMaximum(headIn.getInt("MaxRecord_"));
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
