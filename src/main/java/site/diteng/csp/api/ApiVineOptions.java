package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** Platform service of a corp's settings (called through CspServer). */
public interface ApiVineOptions {

    /** The value (Value_) of setting Code_ of corp CorpNo_; empty when unset. */
    DataSet getOptionValue(IHandle handle, DataRow headIn);

    /** Keeps Value_ as setting Code_ (named Name_) of corp CorpNo_. */
    DataSet saveOption(IHandle handle, DataRow headIn);
}
