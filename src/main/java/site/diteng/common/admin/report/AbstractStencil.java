package site.diteng.common.admin.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;

/** Renders one analysis snapshot (the DataSet stored in ReportMsg.Data_) as HTML. */
public abstract class AbstractStencil {
    /**
     * Starts as an empty DataSet, so output has data to read even before setDataSet is called.
     */
    private DataSet dataSet = new DataSet();

    public abstract void output(HtmlWriter html);

    public DataSet dataSet() {
        return dataSet;
    }

    /**
     * Returns this so the data can be set while chaining.
     */
    public AbstractStencil setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }
}
