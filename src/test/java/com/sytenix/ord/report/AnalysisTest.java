/*
 * Checks the analysis snapshot cards by difference. figure() recomputes the snapshots and reads
 * one cell of a card, so a test takes baselines, inserts confirmed sales heads, and expects each
 * figure to grow by their amounts. The second test only checks that the report page renders after
 * a compute.
 */
package com.sytenix.ord.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.core.CustomEntityService;

/** The analysis snapshots (day, month, year) hold figures computed from the documents in the DB. */
public class AnalysisTest extends ProgramTest {

    /** The card's figure in column field of row key, after computing the snapshots. */
    private static double figure(Class<? extends CustomEntityService<?, ?, ?, ?>> card, String key, String field)
            throws Exception {
        // The compute runs first, so each read reflects the rows present at that moment.
        TaskReportAnalysis.compute(handle());
        DataSet ds = SpringBean.get(card).execute(handle(), new DataSet());
        // Fails with the card's JSON when no row has the key.
        assertTrue(ds.locate("key_", key), ds.json());
        return ds.getDouble(field);
    }

    private static void insertBC(String tbNo, String date, double amount) {
        // Only a head is written, with Final_ 1 and the amount in TOriAmount_; there are no lines.
        sql("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,TOriAmount_,Final_) values (?,'BC',?,?,?,1)", CORP_NO,
                tbNo, date, amount);
    }

    @Test
    public void dayMonthYearFiguresAddTwoSales() throws Exception {
        String prefix = "BC-ANA-" + System.currentTimeMillis() % 100000;
        String yesterday = new Datetime().inc(Datetime.DateType.Day, -1).getDate();
        String month = new Datetime().getMonth() + "月";
        // Baselines are taken before inserting, so documents already in the database cancel out.
        double day0 = figure(SvrCardSaleDayAnalysis.class, "销售", "数量");
        double month0 = figure(SvrCardSaleMonthAnalysis.class, "销售", "本月");
        double year0 = figure(SvrCardBCYearAnalysis.class, month, "金额");
        try {
            insertBC(prefix + "A", yesterday, 100);
            insertBC(prefix + "B", new Datetime().getDate(), 50);
            // The day card gains only yesterday's 100, not today's 50.
            assertEquals(day0 + 100, figure(SvrCardSaleDayAnalysis.class, "销售", "数量"));
            // Today's 50 always falls in this month; yesterday's 100 counts only when yesterday
            // has the same year and month. On the first of a month the expected rise is 50,
            // otherwise 150.
            double expected = yesterday.substring(0, 7).equals(new Datetime().getDate().substring(0, 7)) ? 150 : 50;
            assertEquals(month0 + expected, figure(SvrCardSaleMonthAnalysis.class, "销售", "本月"));
            assertEquals(year0 + expected, figure(SvrCardBCYearAnalysis.class, month, "金额"));
        } finally {
            // Both heads share the prefix, so one LIKE removes them.
            sql("delete from TranB1H where CorpNo_=? and TBNo_ like ?", CORP_NO, prefix + "%");
        }
    }

    @Test
    public void analysisPageShowsTheSnapshots() throws Exception {
        TaskReportAnalysis.compute(handle());
        String html = get("/forms/FrmReportAnalysis");
        assertTrue(html.contains("昨日销售分析") && html.contains("年度销售汇总分析"), html);
    }
}
