package site.diteng.common.my.forms.ui;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.DoubleField;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;

/**
 * A summary board of a module: the number and amount of the documents the signed-in corp
 * confirmed this month. The purchase module ("TPur") shows purchase receipts and returns, every
 * other module sales and sales returns. The manufacturing layout also shows the orders (sales
 * orders or purchase orders), which drive production and material purchase.
 */
public abstract class KanbanForm extends CustomForm {

    /** Whether the board uses the manufacturing layout (with the order figures). */
    protected boolean isManufacturing() {
        return false;
    }

    public IPage execute() throws Exception {
        // getUserClass looks past a proxy subclass to the declared class, so @Webform is found on
        // it.
        Class<?> selfClass = ClassUtils.getUserClass(this.getClass());
        Webform info = AnnotationUtils.findAnnotation(selfClass, Webform.class);
        // Without @Webform the board shows the sales figures and takes the class's simple name as
        // title.
        boolean purchase = info != null && "TPur".equals(info.module());

        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(info != null ? info.name() : selfClass.getSimpleName());

        // The period is the whole current month: its first day from the start to its last day at
        // the end. For example, any day of a 30-day month gives day 1 00:00 to the end of day 30.
        Datetime now = new Datetime();
        Datetime dateFrom = now.toMonthBof().toDayStart();
        Datetime dateTo = now.toMonthEof().toDayEnd();

        Board board = new Board(page.getContent(), String.format("%s ~ %s", dateFrom.getDate(), dateTo.getDate()));
        if (purchase) {
            if (isManufacturing())
                board.add("采购订单", total("PurH", "DA", dateFrom, dateTo), 0);
            double[] ab = total("TranA2H", "AB", dateFrom, dateTo);
            double[] bg = total("TranA2H", "BG", dateFrom, dateTo);
            board.add("进货单", ab, 0);
            board.add("进货退回单", bg, 0);
            // The net amount is receipts minus returns, e.g. 1200 - 200 = 1000. Its count cell
            // stays empty.
            board.add("净进货金额", null, ab[1] - bg[1]);
        } else {
            if (isManufacturing())
                board.add("销售订单", total("OrdH", "OD", dateFrom, dateTo), 0);
            double[] bc = total("TranB1H", "BC", dateFrom, dateTo);
            double[] ag = total("TranB2H", "AG", dateFrom, dateTo);
            board.add("销售单", bc, 0);
            board.add("销售退货单", ag, 0);
            board.add("净销售金额", null, bc[1] - ag[1]);
        }

        new UISheetHelp(page.getToolBar(this)).addLine("本月已生效单据的笔数与金额");
        return page;
    }

    /** Count and amount of the confirmed documents of one kind in the period. */
    private double[] total(String table, String tb, Datetime dateFrom, Datetime dateTo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select count(*) as Num_, sum(TOriAmount_) as Amount_ from %s", table);
        query.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("TB_", tb)
                .eq("Final_", 1)
                .between("TBDate_", dateFrom, dateTo)
                .build();
        query.openReadonly();
        return new double[] { query.getDouble("Num_"), query.getDouble("Amount_") };
    }

    /** The figures as a table: kind, count, amount. */
    private static class Board extends UIComponent {
        private final String period;
        private final StringBuilder rows = new StringBuilder();

        Board(UIComponent owner, String period) {
            super(owner);
            this.period = period;
        }

        /**
         * With figures null, the row is a computed one: the count cell is blank and amount is
         * shown. Otherwise figures is {count, amount} and amount is ignored.
         */
        void add(String caption, double[] figures, double amount) {
            String num = figures == null ? "" : DoubleField.format(figures[0]);
            String value = DoubleField.format(figures == null ? amount : figures[1]);
            rows.append(String.format("<tr><td>%s</td><td align=\"right\">%s</td><td align=\"right\">%s</td></tr>",
                    escape(caption), num, value));
        }

        @Override
        public void output(HtmlWriter html) {
            html.println("<h3>本月汇总（%s）</h3>", escape(period));
            html.println("<table class=\"dbgrid\"><thead><tr><th>项目</th><th>笔数</th><th>金额</th></tr></thead>");
            html.println("<tbody>%s</tbody></table>", rows);
        }
    }
}
