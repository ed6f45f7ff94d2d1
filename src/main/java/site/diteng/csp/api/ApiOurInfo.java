package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** Platform service of the corps' registrations (called through CspServer). */
public interface ApiOurInfo {

    /**
     * One corp's registration with every column; when corpNo has no registration, the answer has
     * no row and a message naming the corp.
     */
    DataSet download(IHandle handle, String corpNo);

    /** The registrations of the corps listed in corpNos (comma separated), one row each with CorpNo_, ShortName_. */
    DataSet batchDownload(IHandle handle, String corpNos);

    /** The signed-in corp's registration. */
    DataSet DownloadSingle(IHandle handle, DataSet dataIn);

    /** Changes the signed-in corp's registration. */
    DataSet Modify(IHandle handle, DataSet dataIn);

    /** The corps of an industry (e.g. "csm", the cloud warehouses), one row each with CorpNo_, ShortName_. */
    DataSet getIndustryCorpNos(IHandle handle, String industry);
}
