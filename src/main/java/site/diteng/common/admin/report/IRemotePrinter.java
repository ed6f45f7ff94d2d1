package site.diteng.common.admin.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** A layout printed away from the page (print service): the data of one document and the layout's names. */
public interface IRemotePrinter {

    /** Head and lines of the document record names (TBNo_ ...). */
    DataSet getPrintData(IHandle handle, DataRow record) throws Exception;

    /** The report class of the layout. */
    String getRptClass();

    /** The title of the layout. */
    String getRptName();
}
