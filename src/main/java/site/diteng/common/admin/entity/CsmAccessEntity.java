package site.diteng.common.admin.entity;

import cn.cerc.db.core.EntityKey;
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
@EntityKey(fields = { "corp_no_", "wh_code_" }, corpNo = true)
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
}
