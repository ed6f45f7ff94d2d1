/*
 * Builds a document edit page from hooks that subclasses fill. execute reads the document number
 * from the user's formId.modify buffer and downloads the document through serviceDownload. It then
 * lays out the head fields with status buttons, the line grid, the footer and the toolbar
 * sections. formId, formName and the download and status services must be set before execute runs.
 * The document is kept in dataOut and downloaded again after a status change, so hooks called
 * later see the refreshed document.
 */
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIForm;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * The edit page of a document, built from the parts a form gives: the document (number in the
 * buffer of formId.modify) is downloaded; its head is shown in a form with the status buttons
 * (生效 1, 作废 -1, 撤销 0: posted as status=..., applied by getUpdateStatusService); its lines in a
 * grid; the toolbar holds the help, totals, links, exports and prints.
 */
public abstract class CustomModifyDocument implements IHandle {
    /**
     * Gives the session and user code; getSession and setSession pass through to it, so this
     * object can serve as an IHandle.
     */
    private final AbstractForm owner;
    private final UICustomPage page;
    /** The page being built, for subclasses adding scripts. */
    protected final UICustomPage jspPage;
    private String formId;
    private String formName = "";
    private String serviceDownload;
    private String serviceModify;
    /**
     * Starts empty, so dataOut() is never null before execute; each successful download replaces
     * it, and a failed one leaves the previous value.
     */
    private DataSet dataOut = new DataSet();

    public CustomModifyDocument(AbstractForm owner, UICustomPage page) {
        this.owner = owner;
        this.page = page;
        this.jspPage = page;
    }

    @Override
    public ISession getSession() {
        return owner.getSession();
    }

    @Override
    public void setSession(ISession session) {
        owner.setSession(session);
    }

    public AbstractForm getOwner() {
        return owner;
    }

    /** The downloaded document. */
    public DataSet dataOut() {
        return dataOut;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setServiceDownload(String serviceDownload) {
        this.serviceDownload = serviceDownload;
    }

    private String serviceUpdateStatus;

    public void setServiceModify(String serviceModify) {
        this.serviceModify = serviceModify;
    }

    public String getServiceModify() {
        return serviceModify;
    }

    public void initScript(UIFormHorizontal search) {
    }

    public abstract void initHeadFields(UIFormHorizontal search);

    /** The body columns; returns the operation column (or fdDelete). */
    public abstract OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete);

    public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
    }

    public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
    }

    public void initDataTotal(UISheetLine section, DataSet dataOut) {
    }

    public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
    }

    public void initExportFile(UISheetExportUrl section, DataRow record, String tbNo, ExportFile export) {
    }

    public void initPrintReport(UISheetUrl section, DataRow record, String tbNo, ExportFile export) {
    }

    public void updateBuffer(MemoryBuffer buff, DataSet dataSet) {
    }

    /** The service applying a status (1 confirm, -1 void, 0 undo); by default the one set by setServiceUpdateStatus. */
    public String getUpdateStatusService(int updateStatus) {
        return serviceUpdateStatus;
    }

    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

    /**
     * On failure the service's message goes on the page and false is returned, so execute stops
     * building; on success the downloaded head and lines replace dataOut.
     */
    private boolean download(String tbNo) {
        LocalService svr = new LocalService(owner, serviceDownload);
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            page.setMessage(svr.message());
            return false;
        }
        dataOut = svr.dataOut();
        return true;
    }

    public void execute() {
        // The buffer is closed when execute returns, including the early returns, and is also
        // handed to createSearch, initLinkOpera and updateBuffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, owner.getUserCode(), formId + ".modify")) {
            page.getHeader().setPageTitle("修改" + formName);
            String tbNo = page.getValue(buff, "tbNo");
            // With no document number there is nothing to download, so the page shows only this
            // error.
            if ("".equals(tbNo)) {
                page.setMessage("缓存出错，找不到单据编号");
                return;
            }
            if (!download(tbNo))
                return;
            UIFormHorizontal search = page.createSearch(buff);
            search.setId("search");
            search.setRecord(dataOut.head());
            initHeadFields(search);
            // Each button posts the field status with its own value, so the value read back is the
            // target status, e.g. 作废 gives -1.
            new ButtonField(search.getButtons(), "生效", "status", "1");
            new ButtonField(search.getButtons(), "作废", "status", "-1");
            new ButtonField(search.getButtons(), "撤销", "status", "0");
            // Returns the clicked button only when the form was posted with one; on a plain view
            // it is null and no status change is tried.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int status = Integer.parseInt(submit.getData());
                // The service is chosen per status, so a subclass can send confirm, void and undo
                // to different services.
                LocalService svr = new LocalService(owner, getUpdateStatusService(status));
                svr.dataIn().head().setValue("TBNo_", tbNo).setValue("Status_", status);
                page.setMessage(svr.exec() ? String.format("单据%s成功！", submit.getName())
                        : String.format("单据%s失败，原因：%s", submit.getName(), svr.message()));
                // Downloading again makes the head, status and lines shown reflect the change; the
                // search form is pointed at the new head because dataOut is now a different
                // object.
                if (!download(tbNo))
                    return;
                search.setRecord(dataOut.head());
            }
            // Read after any status change; any value but 0, e.g. 1 confirmed or -1 voided, turns
            // the title into a view title, and the same value goes to the grid and footer hooks.
            int status = dataOut.head().getInt("Status_");
            if (status != 0)
                page.getHeader().setPageTitle("查看" + formName);
            initScript(search);

            UIForm form = new UIForm(page.getContent());
            form.setId("grid");
            DataGrid grid = new DataGrid(form);
            grid.setDataSet(dataOut);
            initBodyFields(grid, status, null);
            initBottom(page.getFooter(), status, dataOut);

            UIToolbar toolbar = page.getToolBar();
            initHeadInfo(toolbar, dataOut);
            UISheetLine total = new UISheetLine(toolbar);
            total.setCaption("数据合计");
            initDataTotal(total, dataOut);
            initLinkOpera(toolbar, dataOut, buff);
            // The export reuses serviceDownload with a key saved for a one-row dataset holding
            // only TBNo_; the export and print hooks both get this same ExportFile.
            ExportFile export = new ExportFile(serviceDownload,
                    cn.cerc.mis.client.ServiceSign.saveExportKey(owner, DataRow.of("TBNo_", tbNo).toDataSet()));
            initExportFile(new UISheetExportUrl(toolbar), dataOut.head(), tbNo, export);
            initPrintReport(new UISheetUrl(toolbar).setCaption("打印报表"), dataOut.head(), tbNo, export);
            // Runs after every other hook, with the final dataOut, so a subclass can keep values
            // of the document in the buffer for later pages.
            updateBuffer(buff, dataOut);
        }
    }
}
