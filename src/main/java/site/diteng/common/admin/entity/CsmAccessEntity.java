/*
 * Maps one row of csm_access, one per corp and cloud-warehouse corp pair. The insert hook fills a
 * default status and the creator stamps, then runs the update hook, so a new row also carries its
 * first updater. The nested AccessStatus gives status_ its meaning by ordinal. Its append method
 * logs one status change of an access row to s_csm_access_record, taking the corp number and user
 * from the session handle.
 */
package site.diteng.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/** The corp's access to a cloud warehouse (csm): warehouse, warehouse corp and status (2 = approved). */
@Entity
@Table(name = "csm_access")
@EntityKey(fields = { "corp_no_", "csm_corp_no_" }, corpNo = true)
@Getter
@Setter
public class CsmAccessEntity extends CustomEntity {
    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "帐套")
    private String corp_no_;
    @Column(name = "仓别")
    private String wh_code_;
    @Column(name = "云仓帐套")
    private String csm_corp_no_;
    @Column(name = "状态")
    private Integer status_;
    @Column(name = "sales_code_")
    private String sales_code_;
    @Column(name = "dept_code_")
    private String dept_code_;
    @Column(name = "group_code_")
    private String group_code_;
    @Column(name = "remark_")
    private String remark_;
    @Column(name = "create_user_")
    private String create_user_;
    @Column(name = "create_date_")
    private Datetime create_date_;
    @Column(name = "create_time_")
    private Datetime create_time_;
    @Column(name = "update_user_")
    private String update_user_;
    @Column(name = "update_date_")
    private Datetime update_date_;

    @Override
    public void onInsertPost(IHandle handle) {
        // The default of 待申请 (ordinal 0) applies only when the caller left status_ null, so a row
        // may be inserted already in another status.
        if (status_ == null)
            status_ = AccessStatus.待申请.ordinal();
        create_user_ = handle.getUserCode();
        create_date_ = new Datetime();
        // create_time_ gets the same Datetime object as create_date_, so both hold one moment.
        create_time_ = create_date_;
        // Reusing the update hook sets update_user_ and update_date_ at insert time as well.
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        update_user_ = handle.getUserCode();
        update_date_ = new Datetime();
    }

    /** Status of an access application (status_ is the ordinal). */
    public enum AccessStatus {
        /**
         * Saved rows hold the ordinal (0 待申请 through 4 停用), in csm_access and in the log table
         * alike. Reordering or inserting constants would change the meaning of rows already
         * stored.
         */
        待申请,
        审核中,
        通过,
        拒绝,
        停用;

        /** Records that the application accessUid went to this status (table s_csm_access_record). */
        public void append(IHandle handle, Long accessUid, String subject) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "s_csm_access_record");
            // A maximum of zero makes open read no rows. The query then serves only to append the
            // new record.
            query.setMaximum(0);
            query.open();
            query.append();
            // The corp number comes from the session, not from the access row given by accessUid.
            query.setValue("corp_no_", handle.getCorpNo());
            query.setValue("access_uid_", accessUid);
            query.setValue("status_", ordinal());
            query.setValue("subject_", subject);
            query.setValue("create_user_", handle.getUserCode());
            query.setValue("create_date_", new Datetime());
            query.post();
        }
    }
}
