/*
 * Maps rows of s_csm_access_record, the log that CsmAccessEntity.AccessStatus.append writes. The
 * database assigns UID_ by identity. The key is corp number plus access_uid_, and one access row
 * can gain a record at each status change.
 */
package site.diteng.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/** A status change of a cloud warehouse access application (CsmAccessEntity.UID_ = access_uid_). */
@Entity
@Table(name = "s_csm_access_record")
@EntityKey(fields = { "corp_no_", "access_uid_" }, corpNo = true)
@Getter
@Setter
public class CsmAccessRecordEntity extends CustomEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "corp_no_")
    private String corp_no_;
    @Column(name = "access_uid_")
    private Long access_uid_;
    // Holds an AccessStatus ordinal, e.g. 2 for 通过.
    @Column(name = "status_")
    private Integer status_;
    @Column(name = "subject_")
    private String subject_;
    @Column(name = "create_user_")
    private String create_user_;
    @Column(name = "create_date_")
    private Datetime create_date_;
    @Column(name = "create_time_")
    private Datetime create_time_;
}
