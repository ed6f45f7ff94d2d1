package site.diteng.common.my.forms;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.services.MyOss;

/**
 * The attachments of a document (parameter tbNo) of a page (formId): lists them (table oss_file,
 * key0_ = tbNo, key1_ = formId), records uploaded files and removes them. The stand-in keeps the
 * name and size of an uploaded file; its content is not stored.
 */
@Component
@Scope("prototype")
public class FrmUploadAnnex extends CustomForm {
    /**
     * formId is both the key1_ of the files and the prefix of the upload, delete and return URLs.
     */
    private String formId = "";
    private boolean security;
    private boolean photograph;
    private UICustomPage page;

    /**
     * Made on first use, so menu paths added before execute land on the page it returns.
     */
    private UICustomPage page() {
        if (page == null)
            page = new UICustomPage(this);
        return page;
    }

    public FrmUploadAnnex addMenuPath(String url, String caption) {
        page().getHeader().addLeftMenu(url, caption);
        return this;
    }

    public FrmUploadAnnex setFormId(String formId) {
        this.formId = formId;
        return this;
    }

    /** Only users of the document's page may see the files; the page already checked that. */
    public FrmUploadAnnex enableSecurity(boolean security) {
        this.security = security;
        return this;
    }

    /** Offers the phone camera; the stand-in has a plain file input. */
    public FrmUploadAnnex setPhotograph(boolean photograph) {
        this.photograph = photograph;
        return this;
    }

    private String tbNo() {
        String tbNo = getRequest().getParameter("tbNo");
        // A missing tbNo becomes "", which then lists and keys files under an empty number.
        return tbNo == null ? "" : tbNo;
    }

    @Override
    public IPage execute() {
        UICustomPage page = page();
        page.getHeader().setPageTitle("夹带附档");
        String tbNo = tbNo();
        // formId is passed as it is, "" included; initGrid passes null for "".
        DataSet files = new MyOss(this).getFileLinkList(getCorpNo(), tbNo, formId, null);
        DataGrid grid = page.createGrid(page.getContent(), files);
        new StringField(grid, "文件名称", "name_").createUrl((row, url) -> url.setSite(row.getString("url_")));
        new StringField(grid, "大小", "size_");
        new StringField(grid, "上传时间", "create_time_");
        // The delete link carries tbNo and the row's UID_ to formId.deleteFile.
        new StringField(grid, "操作", "UID_").createUrl((row, url) -> url.setSite(formId + ".deleteFile")
                .putParam("tbNo", tbNo).putParam("uid", row.getString("UID_")).setName("删除"));
        // tbNo is URL-encoded into the action; formId is printed as it is.
        page.appendContent(html -> html.print("<form method=\"post\" enctype=\"multipart/form-data\" action=\"%s.upload?tbNo=%s\">"
                + "<input type=\"file\" name=\"file\"><button type=\"submit\">上传</button></form>", formId,
                URLEncoder.encode(tbNo, StandardCharsets.UTF_8)));
        return page;
    }

    /**
     * Adds the attachment list of document tbNo to page (the page of the document itself); status is
     * the document's status, the stand-in lists the files whatever it is.
     */
    public void initGrid(UICustomPage page, String tbNo, String status) {
        DataSet files = new MyOss(this).getFileLinkList(getCorpNo(), tbNo, "".equals(formId) ? null : formId, null);
        DataGrid grid = page.createGrid(page.getContent(), files);
        new StringField(grid, "附件名称", "name_").createUrl((row, url) -> url.setSite(row.getString("url_")));
        new StringField(grid, "大小", "size_");
        new StringField(grid, "上传时间", "create_time_");
    }

    public IPage upload() throws IOException {
        String tbNo = tbNo();
        for (DiskFileItem item : MultipartFiles.get(this)) {
            // Plain form fields in the multipart request are not files and are skipped.
            if (item.isFormField())
                continue;
            MysqlQuery query = new MysqlQuery(this);
            query.add("select * from %s", "oss_file");
            // With a maximum of 0 the open reads no rows, only the table's fields for the append.
            query.setMaximum(0);
            query.open();
            query.append();
            query.setValue("corp_no_", getCorpNo());
            query.setValue("key0_", tbNo);
            query.setValue("key1_", formId);
            query.setValue("name_", item.getName());
            query.setValue("size_", item.getSize());
            // Only the name and size are recorded; the listed link then points to an empty url_.
            query.setValue("url_", "");
            query.post();
        }
        // After all files are recorded the page goes back to formId.uploadFile for the same
        // document.
        return new RedirectPage(this, formId + ".uploadFile").put("tbNo", tbNo);
    }

    public IPage deleteFile() {
        String tbNo = tbNo();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "oss_file");
        // The delete is limited to this corp, document and page, so a uid from another document
        // matches nothing.
        query.addWhere().eq("corp_no_", getCorpNo()).eq("key0_", tbNo).eq("key1_", formId)
                .eq("UID_", getRequest().getParameter("uid")).build();
        query.open();
        // A uid that matches no row deletes nothing and still returns to the list.
        if (!query.eof())
            query.delete();
        return new RedirectPage(this, formId + ".uploadFile").put("tbNo", tbNo);
    }
}
