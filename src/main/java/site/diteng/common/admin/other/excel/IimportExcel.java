package site.diteng.common.admin.other.excel;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.page.ResultMessage;

import site.diteng.common.admin.entity.ImportFileEntity;

/**
 * A form that imports the rows of an uploaded Excel file. ImportExcelPage calls importBefore once,
 * importExecute for every row, then importAfter with all rows and the recorded file.
 */
public interface IimportExcel extends IForm {

    /** The upload page (built with ImportExcelPage); posting a file to it runs the import. */
    IPage importExcel() throws Exception;

    void importBefore(IHandle handle) throws Exception;

    /**
     * This must return a result, because the page calls isSuccess() on it. current carries
     * file_id_, the upload's id.
     */
    ImportResult importExecute(IHandle handle, DataRow current);

    /**
     * This is called after the file's ImportFileEntity is recorded. The result's message is what
     * the page shows.
     */
    void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result)
            throws Exception;
}
