package site.diteng.common.pur.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * An analysis computed from the corp's documents; execute() stores its figures as a ReportMsg
 * snapshot (Class_ = the service's class name without "Service") that the cards and pages show.
 */
public interface IReportService {

    String title();

    /**
     * Storing the snapshot is part of execute, so running it again replaces the shown figures.
     */
    DataSet execute(IHandle handle, DataSet dataIn) throws Exception;
}
