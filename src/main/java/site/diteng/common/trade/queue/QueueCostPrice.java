/*
 * Keeps moving weighted average costs up to date as queued messages arrive. execute acts only on
 * messages for status 1. For a receipt, it groups the document's TranA2B lines by product and
 * writes a new PartInfo.CostUP_ for each. For a sale, it copies the current PartInfo.CostUP_ onto
 * every TranB1B line of the sale in one update.
 */
package site.diteng.common.trade.queue;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.diteng.common.trade.queue.data.CostPriceData;

/**
 * Moving weighted average cost: a confirmed purchase receipt (AB) moves the products' cost price
 * (PartInfo.CostUP_) towards its prices by its share of the stock; a confirmed sale (BC) takes the
 * products' current cost price onto its lines (TranB1B.CostUP_).
 */
@Component
@Description("移动加权平均成本计算")
public class QueueCostPrice extends AbstractObjectQueue<CostPriceData> {

    @Override
    public Class<CostPriceData> getClazz() {
        return CostPriceData.class;
    }

    @Override
    public boolean execute(IHandle handle, CostPriceData data, MessageProps props) {
        // Any other status ends the message at once, returning true without doing any work.
        if (data.getStatus() != 1)
            return true;
        String corpNo = handle.getCorpNo();
        if (data.getTbNo().startsWith("AB")) {
            MysqlQuery lines = new MysqlQuery(handle);
            // Per product, the query gives the quantity received, the quantity-weighted average
            // price, and the product's stock and current cost. The inner join drops products that
            // have no PartInfo row.
            lines.add("select b.PartCode_,sum(b.Num_) as Num_,sum(b.Num_*b.OriUP_)/sum(b.Num_) as OriUP_,"
                    + "max(ps.Stock_) as Stock_,max(p.CostUP_) as CostUP_ from %s b", "TranA2B");
            lines.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
            lines.add("left join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_", "PartStock");
            lines.addWhere().eq("b.CorpNo_", corpNo).eq("b.TBNo_", data.getTbNo()).build();
            lines.add("group by b.PartCode_");
            lines.openReadonly();
            while (lines.fetch()) {
                double num = lines.getDouble("Num_");
                double stock = lines.getDouble("Stock_");
                // The stock before the receipt is the stock less the quantity received, floored at
                // 0.
                double before = Math.max(stock - num, 0);
                // A zero or negative total is skipped, which keeps the division below from
                // dividing by zero.
                if (before + num <= 0)
                    continue;
                // For example, stock 30 with 10 received gives 20 before. At cost 5 and price 8,
                // the new cost is (20×5 + 10×8) / 30 = 6.
                double cost = (before * lines.getDouble("CostUP_") + num * lines.getDouble("OriUP_")) / (before + num);
                MysqlServer.execute("update PartInfo set CostUP_=? where CorpNo_=? and Code_=?", cost, corpNo,
                        lines.getString("PartCode_"));
            }
        } else if (data.getTbNo().startsWith("BC")) {
            MysqlServer.execute("update TranB1B b inner join PartInfo p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_ "
                    + "set b.CostUP_=p.CostUP_ where b.CorpNo_=? and b.TBNo_=?", corpNo, data.getTbNo());
        }
        return true;
    }
}
