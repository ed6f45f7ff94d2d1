/*
 * Maps one imported Excel file per corp and file id in t_import_file. The insert hook stamps corp,
 * importer and time from the session. The caller fills the file, the form and function codes, and
 * the three row counts. Two unique indexes guard UID and the corp-plus-file-id pair. The class
 * uses plain getters and setters rather than Lombok.
 */
package site.diteng.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * One imported Excel file: who imported it, through which form, and how many rows succeeded.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "file_id_" }, corpNo = true)
@Table(name = ImportFileEntity.Table, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_file", columnList = "corp_no_,file_id_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("Excel导入文件记录")
public class ImportFileEntity extends CustomEntity {
    // The table name is a constant so the @Table annotation and other code share one spelling.
    public static final String Table = "t_import_file";

    // The identity is generated on insert. Its column is named UID, without the trailing
    // underscore that the field has.
    @Id
    @GeneratedValue
    @Column(name = "UID")
    private Integer UID_;

    @Column(name = "公司别")
    private String corp_no_;

    // Together with corp_no_, this is unique by index uk_corp_file, so the database refuses a
    // second row with the same file id in one corp.
    @Column(name = "文件编号")
    private String file_id_;

    @Column(name = "文件名")
    private String file_name_;

    @Column(name = "菜单代码")
    private String menu_code_;

    @Column(name = "导入方法")
    private String func_code_;

    // The three counts come from the caller, and nothing here checks that total equals success
    // plus fail (e.g. 10 = 8 + 2).
    @Column(name = "总行数")
    private Integer total_;

    @Column(name = "成功行数")
    private Integer success_;

    @Column(name = "失败行数")
    private Integer fail_;

    @Column(name = "导入人员")
    private String create_user_;

    @Column(name = "导入时间")
    private Datetime create_time_;

    // The stamps are set after super.onInsertPost, so they override any corp, user or time the
    // caller put in; the corp is always the session's.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCorp_no_(handle.getCorpNo());
        setCreate_user_(handle.getUserCode());
        setCreate_time_(new Datetime());
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getFile_id_() {
        return file_id_;
    }

    public void setFile_id_(String file_id_) {
        this.file_id_ = file_id_;
    }

    public String getFile_name_() {
        return file_name_;
    }

    public void setFile_name_(String file_name_) {
        this.file_name_ = file_name_;
    }

    public String getMenu_code_() {
        return menu_code_;
    }

    public void setMenu_code_(String menu_code_) {
        this.menu_code_ = menu_code_;
    }

    public String getFunc_code_() {
        return func_code_;
    }

    public void setFunc_code_(String func_code_) {
        this.func_code_ = func_code_;
    }

    public Integer getTotal_() {
        return total_;
    }

    public void setTotal_(Integer total_) {
        this.total_ = total_;
    }

    public Integer getSuccess_() {
        return success_;
    }

    public void setSuccess_(Integer success_) {
        this.success_ = success_;
    }

    public Integer getFail_() {
        return fail_;
    }

    public void setFail_(Integer fail_) {
        this.fail_ = fail_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }
}
