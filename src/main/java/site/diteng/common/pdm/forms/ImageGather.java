package site.diteng.common.pdm.forms;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.services.MyOss;

/**
 * The files (images) gathered for one source (request parameter "source", e.g. a document number) on
 * the page ownerPage: lists them, takes uploaded files (a multipart post back to ownerPage) and removes
 * them (parameter "delete" = the file's UID_) unless deleting is switched off. A file is kept in table
 * oss_file with key0_ = the corp, key1_ = the form that manages these files and key2_ =
 * folders.get(type) + "-" + source. The stand-in keeps the name and size of a file, not its content.
 */
public class ImageGather {
    /** The kinds of gathered files; a type is an index into this list. */
    public static final List<String> folders = List.of("partImages", "cusImages", "tbImages", "studentFiles");

    private final IForm form;
    private final int type;
    private final Map<String, String> menuPath;
    private final String ownerPage;
    private final String manageForm;
    private boolean deleteFile = true;

    public ImageGather(IForm form, int type, Map<String, String> menuPath, String ownerPage, String manageForm) {
        this.form = form;
        this.type = type;
        this.menuPath = menuPath;
        this.ownerPage = ownerPage;
        this.manageForm = manageForm;
    }

    public void setDeleteFile(boolean deleteFile) {
        this.deleteFile = deleteFile;
    }

    public IPage exec() throws IOException {
        String source = form.getRequest().getParameter("source");
        if (source == null)
            source = "";
        // folders.get throws IndexOutOfBoundsException for a type outside 0..3. A missing source
        // gives e.g. "partImages-".
        String key2 = folders.get(type) + "-" + source;
        // Encoded so a source with & or spaces survives the round trip, e.g. "A&B" becomes
        // "A%26B".
        String back = ownerPage + "?source=" + URLEncoder.encode(source, StandardCharsets.UTF_8);

        List<DiskFileItem> items = MultipartFiles.get(form);
        // A multipart post always redirects, even when every part is skipped, so refreshing the
        // page does not post again.
        if (!items.isEmpty()) {
            for (DiskFileItem item : items) {
                // Skips plain form fields and file inputs left empty.
                if (item.isFormField() || item.getName() == null || item.getName().isEmpty())
                    continue;
                MysqlQuery query = new MysqlQuery(form);
                query.add("select * from %s", "oss_file");
                query.setMaximum(0);
                query.open();
                query.append();
                query.setValue("corp_no_", form.getCorpNo());
                query.setValue("key0_", form.getCorpNo());
                query.setValue("key1_", manageForm);
                query.setValue("key2_", key2);
                query.setValue("name_", item.getName());
                query.setValue("size_", item.getSize());
                // url_ stays empty; only the name and size are recorded.
                query.setValue("url_", "");
                query.post();
            }
            return new RedirectPage(form, back);
        }

        String uid = form.getRequest().getParameter("delete");
        // With deleting off, a delete parameter is ignored and the list is shown.
        if (uid != null && deleteFile) {
            MysqlQuery query = new MysqlQuery(form);
            query.add("select * from %s", "oss_file");
            // Matching corp and key2_ as well means a UID_ from another source or corp deletes
            // nothing.
            query.addWhere().eq("corp_no_", form.getCorpNo()).eq("key2_", key2).eq("UID_", uid).build();
            query.open();
            if (!query.eof())
                query.delete();
            // Redirects whether or not a row was deleted.
            return new RedirectPage(form, back);
        }

        UICustomPage page = new UICustomPage(form);
        for (var item : menuPath.entrySet())
            page.getHeader().addLeftMenu(item.getKey(), item.getValue());
        page.getHeader().setPageTitle("附件");
        DataSet files = new MyOss(form).getFileLinkList(null, form.getCorpNo(), null, key2);
        DataGrid grid = page.createGrid(page.getContent(), files);
        new StringField(grid, "文件名称", "name_");
        new StringField(grid, "大小", "size_");
        new StringField(grid, "上传时间", "create_time_");
        if (deleteFile) {
            String site = back;
            // The delete link is back plus &delete=UID_, which exec reads on the next request.
            new StringField(grid, "操作", "UID_").createUrl((row, url) -> url
                    .setSite(site + "&delete=" + row.getString("UID_")).setName("删除"));
        }
        // Posts to back, so the upload arrives with the same source.
        page.appendContent(html -> html.print("<form method=\"post\" enctype=\"multipart/form-data\" action=\"%s\">"
                + "<input type=\"file\" name=\"file\" multiple><button type=\"submit\">上传</button></form>", back));
        return page;
    }
}
