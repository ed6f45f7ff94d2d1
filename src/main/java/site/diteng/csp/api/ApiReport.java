package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** Report records kept by the platform (called through CspServer). */
public interface ApiReport {

    /** Remembers the document last printed (head Data_Table, Data_TBNo). */
    DataSet SaveLastReport(IHandle handle, DataSet dataIn);

    /** Counts one more print of each document given (head Data_Table, Data_TBNo, ...). */
    DataSet MultPrintTimes(IHandle handle, DataSet dataIn);

    /** The quick-print settings of a report class (head ReportClass). */
    DataSet FastPrintReport(IHandle handle, DataSet dataIn);
}
