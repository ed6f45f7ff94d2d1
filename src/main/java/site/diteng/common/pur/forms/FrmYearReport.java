/*
 * The subclass picks a document kind through getTB(). execute() reads the year and search text
 * from a search form kept in the user's form buffer, calls the local search service, and shows the
 * returned rows in a grid. compute() only queues the computation and then redirects back to the
 * form. Subclasses change the columns through tbCusField and can act after the grid is built or
 * after queuing through afterAttach and afterCompute, which do nothing by default.
 */
package site.diteng.common.pur.forms;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.sign.TradeServices;

/**
 * Yearly report of one kind of document (getTB): per product the quantity of each month of the year and
 * the year's total, as computed by SvrYearReport (compute() queues the computation of a year).
 */
public abstract class FrmYearReport extends CustomForm {

    /**
     * The returned kind is sent as tb_ to both search and compute, and its name appears in the
     * subject of the queued task.
     */
    protected abstract TBType getTB();

    /** The grid's columns: product, the twelve months and the total. */
    protected List<AbstractField> tbCusField(DataGrid grid, DataSet dataOut) {
        List<AbstractField> items = new ArrayList<>();
        items.add(new StringField(grid, Lang.as("料品编号"), "obj_code_", 6));
        items.add(new StringField(grid, Lang.as("品名"), "Desc_", 8));
        items.add(new StringField(grid, Lang.as("规格"), "Spec_", 6));
        // The loop makes the fields num1_ through num12_. For i = 3 the title is "3" followed by
        // the translated month word, and the field is num3_, so the service's dataOut must carry
        // columns with exactly these names.
        for (int i = 1; i <= 12; i++)
            items.add(new DoubleField(grid, i + Lang.as("月"), String.format("num%d_", i), 4));
        items.add(new DoubleField(grid, Lang.as("合计"), "total_num_", 4));
        return items;
    }

    /** Runs after the grid is built: more columns or figures for the kind of document. */
    protected void afterAttach(UICustomPage page, DataGrid grid, List<AbstractField> colList, DataRow headIn,
            DataSet dataOut) throws DataValidateException {
    }

    /** Runs after the computation of the year is queued. */
    protected void afterCompute(String year) {
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        // The simple class name serves as the form id. It names the user buffer, the search
        // action, the recompute link and the redirect target.
        String formId = getClass().getSimpleName();
        Webform webform = getClass().getAnnotation(Webform.class);
        // Without a @Webform annotation the page title falls back to the form id.
        page.getHeader().setPageTitle(webform == null ? formId : webform.name());
        // The recompute link always carries the current year, not the year being searched.
        page.getHeader().addLeftMenu(formId + ".compute?year_=" + new Datetime().getYear(), Lang.as("重新计算"));
        // The buffer is keyed by user and form id, so each user keeps separate search values for
        // each report; it is closed when the block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId)) {
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction(formId);
            // The current year is set before readAll(), so a year read afterwards can replace this
            // default.
            search.current().setValue("year_", new Datetime().getYear());
            new StringField(search, Lang.as("年度"), "year_");
            new StringField(search, Lang.as("查询条件"), "SearchText_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // year_ and SearchText_ go to the service as strings taken from the form, and tb_ as
            // the TBType from getTB().
            DataRow headIn = DataRow.of("year_", search.current().getString("year_"), "tb_", getTB(),
                    "SearchText_", search.current().getString("SearchText_"));
            ServiceSign svr = TradeServices.SvrYearReport.search.callLocal(this, headIn);
            // On failure the page shows only the service message; no grid is built and afterAttach
            // is not called.
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = new DataGrid(page.getContent());
            grid.setDataSet(dataOut);
            // tbCusField runs before afterAttach, so the hook receives the column list already
            // built and can extend it.
            List<AbstractField> colList = tbCusField(grid, dataOut);
            afterAttach(page, grid, colList, headIn, dataOut);
            page.add("grid", grid);
        }
        return page;
    }

    /** Queues the computation of the year (year_) for this kind of document. */
    public IPage compute() {
        String year = getRequest().getParameter("year_");
        // A missing or empty year_ parameter falls back to the current year.
        if (year == null || "".equals(year))
            year = new Datetime().getYear();
        // The computation does not run here. A task with year_ and tb_ in its head is appended to
        // the local queue, so the redirect can return before the figures exist.
        AsyncServiceData svr = new AsyncServiceData(this);
        svr.setService(TradeServices.SvrYearReport.compute);
        svr.dataIn().head().setValue("year_", year);
        svr.dataIn().head().setValue("tb_", getTB());
        svr.setSubject(String.format(Lang.as("统计%s年每月的%s数量"), year, getTB().name()));
        SpringBean.get(QueueCallRequest.class).appendToLocal(svr);
        // afterCompute runs right after queuing, not after the computation ends.
        afterCompute(year);
        return new RedirectPage(this, getClass().getSimpleName());
    }
}
