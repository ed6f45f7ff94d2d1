/*
 * Maps userinfo, users keyed per corp by code with mobile, name, role, department and e-mail. The
 * nested subclass maps the same table keyed by Code_ alone, so lookups by code alone go through
 * it.
 */
package site.diteng.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "userinfo")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Getter
@Setter
public class UserInfoEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "Mobile_")
    private String Mobile_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "Code_")
    private String Code_;
    @Column(name = "Name_")
    private String Name_;
    @Column(name = "RoleCode_")
    private String RoleCode_;
    @Column(name = "DeptCode_")
    private String DeptCode_;
    @Column(name = "EmailAccount_")
    private String EmailAccount_;

    /** The users of all corps found by their (unique) user code. */
    @Entity
    @Table(name = "userinfo")
    @EntityKey(fields = { "Code_" })
    public static class Index_UserCode extends UserInfoEntity {
    }
}
