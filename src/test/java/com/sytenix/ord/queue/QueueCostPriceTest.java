/*
 * Runs the cost-price queue step directly on a receipt whose two lines carry the same product,
 * then checks the weighted average cost it writes back to PartInfo. All rows use a per-run suffix
 * and are deleted in the finally.
 */
package com.sytenix.ord.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;

class QueueCostPriceTest extends ProgramTest {

    /** Two lines of one product on a confirmed receipt move its cost price once, by both quantities. */
    @Test
    void receiptWithTwoLinesOfOneProduct() {
        // A nanoTime suffix keeps the product code and the receipt number unique for each run.
        String n = String.valueOf(System.nanoTime() % 100000000L);
        String part = "QCP" + n, tbNo = "ABQCP" + n;
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,CostUP_) values (?,?,?,10)", CORP_NO, part, part);
        // 2 in stock before the receipt, 2 received: 1 at 20 and 1 at 40
        sql("insert into PartStock (CorpNo_,Code_,Stock_) values (?,?,4)", CORP_NO, part);
        sql("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_) values (?,?,1,?,1,20),(?,?,2,?,1,40)",
                CORP_NO, tbNo, part, CORP_NO, tbNo, part);
        try {
            // execute is called in process, so the new cost can be read right after it without
            // running a consumer.
            SpringBean.get(QueueCostPrice.class).execute(handle(), new CostPriceData(tbNo, 1), null);
            MysqlQuery query = new MysqlQuery(handle());
            query.add("select CostUP_ from PartInfo where CorpNo_='%s' and Code_='%s'", CORP_NO, part);
            // (2 * 10 + 1 * 20 + 1 * 40) / 4
            assertEquals(20, query.openReadonly().getDouble("CostUP_"), 0.0001);
        } finally {
            sql("delete from TranA2B where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from PartStock where CorpNo_=? and Code_=?", CORP_NO, part);
            sql("delete from PartInfo where CorpNo_=? and Code_=?", CORP_NO, part);
        }
    }
}
