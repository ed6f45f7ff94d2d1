// Stand-in helper of the framework's view layer (cn.cerc.ui.core): a component that offers the
// current record to the fields placed inside it (forms, grids while printing a row).
package cn.cerc.ui.core;

import cn.cerc.db.core.DataRow;

public interface IRecordSource {

    DataRow current();
}
