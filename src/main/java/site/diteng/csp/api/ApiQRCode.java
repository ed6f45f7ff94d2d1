package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** Platform service of QR codes that open a page of a corp (called through CspServer). */
public interface ApiQRCode {

    /** Makes a code for the data (head fields); the answer carries code_. */
    DataSet create(IHandle handle, DataRow headIn);

    /** The data a code (code_) was made for. */
    DataSet download(IHandle handle, DataRow headIn);
}
