package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.core.UrlRecord;
import site.diteng.common.my.forms.ui.page.UIPage;

/**
 * A toolbar link showing a count (of attachments...) next to its caption; the stand-in shows the
 * caption.
 */
public class NumBadgeItem {
    private IHandle handle;
    private String tbNo;

    public NumBadgeItem() {
    }

    /** The count of files attached to the document tbNo (table oss_file, key0_ = the number). */
    public NumBadgeItem(IHandle handle, String tbNo) {
        this.handle = handle;
        this.tbNo = tbNo;
    }

    /**
     * Needs the handle and number given by the two-argument constructor. Counts the signed-in
     * corp's rows whose key0_ equals tbNo.
     */
    public int getNum() {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as Num_ from %s", "oss_file");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("key0_", tbNo).build();
        query.openReadonly();
        return query.getInt("Num_");
    }

    /** A link to url for the document tbNo (parameter tbNo). */
    public static UrlRecord get(UIPage page, String caption, String url, String tbNo) {
        // The link carries the document number as the parameter tbNo.
        return new UrlRecord().setName(caption).setSite(url).putParam("tbNo", tbNo);
    }
}
