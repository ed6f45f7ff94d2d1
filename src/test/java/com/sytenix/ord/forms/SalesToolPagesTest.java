/*
 * Checks the sales tools that act on effective sales: following a product, excluding sale lines
 * from commission, computing a month's commission and printing several sales as one. sale() writes
 * an effective sale of today straight into the database for the run's customer and salesman, and
 * excluded() reads back the exclusion flag of one of its lines. The commission test sets the
 * salesman's level and the part's scales for the month, excludes one line through the page, then
 * runs the computation in-process and reads its detail and total rows.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.sign.TradeServices;

/** The sales tools around a sale: followed products, commission exclusions and their computing, merged print. */
class SalesToolPagesTest extends TranPageTest {

    /**
     * The salesman written on every sale(), derived from the run key.
     */
    static final String SALESMAN = "U" + KEY;

    /** An effective sale (BC) of today to the run's customer by the run's salesman: lines part, num, price. */
    static String sale(Object... lines) {
        // The run key plus up to five digits of System.nanoTime, so sales made in one test
        // normally get different numbers.
        String bcNo = "BC" + KEY + System.nanoTime() % 100000;
        sql("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,SalesCode_,AppUser_,Status_,Final_) "
                + "values (?,'BC',?,?,?,?,?,1,1)", CORP_NO, bcNo, new FastDate().getDate(), cus(), SALESMAN, USER_CODE);
        // Reads the arguments three at a time as part, quantity and price; line numbers run 1, 2,
        // … from i / 3 + 1, and an incomplete trailing group is skipped.
        for (int i = 0; i + 2 < lines.length; i += 3) {
            double num = ((Number) lines[i + 1]).doubleValue(), up = ((Number) lines[i + 2]).doubleValue();
            // A zero price makes a gift: its quantity is also put in SpareNum_ and its amount is
            // 0, so part, 1, 0 gives Num_ 1, SpareNum_ 1, OriAmount_ 0.
            sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,SpareNum_,OriUP_,OriAmount_,CWCode_,Final_) "
                    + "values (?,?,?,?,'测试商品','PCS',?,?,?,?,'仓库',1)", CORP_NO, bcNo, i / 3 + 1, lines[i], num,
                    up == 0 ? num : 0, up, num * up);
        }
        return bcNo;
    }

    static int excluded(String bcNo, int it) {
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select Exclude_ from t_commission_part where CorpNo_='%s' and TBNo_='%s' and It_=%s", CORP_NO, bcNo, it);
        query.open();
        // Returns -1 when the line has no row at all, so a line never recorded differs from one
        // restored to 0.
        return query.eof() ? -1 : query.getInt("Exclude_");
    }

    @Test
    void followedProductIsAddedListedAndRemoved() throws Exception {
        String part = part(1);
        String html = post("/forms/FrmSpecialPart.append", "checkBoxName", part, "opera", "2");
        TranDocumentFlow.assertShows(html, "添加成功");
        html = post("/forms/FrmSpecialPart", "submit", "search", "SearchText_", part, "MaxRecord_", "500");
        TranDocumentFlow.assertShows(html, "name=\"checkBoxName\" value=\"" + part + "\"");
        html = post("/forms/FrmSpecialPart.deleteSpecialPart", "checkBoxName", part);
        TranDocumentFlow.assertShows(html, "取消关注商品完成");
        // The same response must no longer list the part's checkbox.
        assertFalse(html.contains("name=\"checkBoxName\" value=\"" + part + "\""), html);
    }

    @Test
    void saleLineIsExcludedFromCommissionAndRestored() throws Exception {
        String part = part(2), gift = part(3);
        String bcNo = sale(part, 2, 20, gift, 1, 0);
        // Opening the page for the sale records its lines, with the gift line already excluded.
        String html = get("/forms/FrmExcludeCommission?tbNo=" + bcNo);
        TranDocumentFlow.assertShows(html, "已排除");
        assertEquals(1, excluded(bcNo, 2), "the gift is left out at once");
        // chkPartCode joins the sale number, the line number and the part with backquotes.
        post("/forms/FrmExcludeCommission.exclude", "chkPartCode", bcNo + "`1`" + part);
        assertEquals(1, excluded(bcNo, 1));
        html = post("/forms/FrmExcludeCommission.cancelExclude", "chkPartCode", bcNo + "`1`" + part);
        TranDocumentFlow.assertShows(html, "取消佣金排除设置成功");
        // Cancelling sets the flag back to 0 and keeps the row, so excluded does not return -1.
        assertEquals(0, excluded(bcNo, 1));
    }

    @Test
    void commissionOfTheMonthFollowsLevelAndScaleLeavingExcludedLinesOut() throws Exception {
        String part = part(4), other = part(5);
        // The level table takes YM_ as an integer, hence the parse; the later query formats the
        // same text unquoted.
        String ym = new FastDate().getYearMonth();
        sql("insert into sales_level_detail (CorpNo_,YM_,SalesCode_,Level_,ParentCode_) values (?,?,?,2,'')", CORP_NO,
                Integer.parseInt(ym), SALESMAN);
        // Scales per level are 0.01, 0.1 and 0.2, effective from the first day of this month, so
        // today's sale falls under them.
        sql("insert into part_level_scale_detail (CorpNo_,PartCode_,EffectDate_,LevelScale1_,LevelScale2_,LevelScale3_,Final_) "
                + "values (?,?,?,0.01,0.1,0.2,1)", CORP_NO, part, new FastDate().toMonthBof().getDate());
        String bcNo = sale(part, 3, 10, other, 1, 50);
        get("/forms/FrmExcludeCommission?tbNo=" + bcNo);
        post("/forms/FrmExcludeCommission.exclude", "chkPartCode", bcNo + "`2`" + other);

        // elseThrow turns a failed computation into a test error.
        TradeServices.SvrTaskComputeCommission.execute.callLocal(handle(), DataRow.of("YM_", ym)).elseThrow();
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select sum(Amount_) as Amount_,count(*) as Lines_ from sales_commission_detail where CorpNo_='%s' and TBNo_='%s'",
                CORP_NO, bcNo);
        query.open();
        assertEquals(3, query.getDouble("Amount_")); // 3 x 10 at level 2's scale 0.1; the excluded line earns nothing
        // Only the part's line gets a detail row.
        assertEquals(1, query.getInt("Lines_"));
        query = new MysqlQuery(handle());
        // The salesman's monthly total must carry level 2 and the same amount of 3.
        query.add("select Level_,Amount_ from sales_level_total where CorpNo_='%s' and YM_=%s and SalesCode_='%s'", CORP_NO,
                ym, SALESMAN);
        query.open();
        assertEquals(2, query.getInt("Level_"));
        assertEquals(3, query.getDouble("Amount_"));
    }

    @Test
    void salesOfOneCustomerArePrintedMerged() throws Exception {
        String part = part(6);
        // Two sales of the same part to the same customer: 1 at 10 and 2 at 10.
        String first = sale(part, 1, 10), second = sale(part, 2, 10);
        DataSet in = new DataSet();
        // The sale numbers are passed comma-separated in the head.
        in.head().setValue("tbNos", first + "," + second);
        DataSet out = service("TAppTranBC.searchMergePrintData", in);
        assertTrue(out.isOk(), out.message());
        // Both sales' lines of the one part merge into a single record: 1 + 2 = 3 units and 10 +
        // 20 = 30.
        assertEquals(1, out.size(), out.json());
        assertEquals(3, out.getDouble("Num_"));
        assertEquals(30, out.getDouble("OriAmount_"));
        // The merged head must name both source sales.
        String numbers = out.head().getString("TBNo_");
        assertTrue(numbers.contains(first) && numbers.contains(second), numbers);
    }
}
