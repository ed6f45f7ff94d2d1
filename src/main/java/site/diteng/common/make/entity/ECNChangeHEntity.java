package site.diteng.common.make.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/**
 * Head of an engineering change order (ECN) of a part's BOM: status_ 0 draft, 1 effective, 2 sent for
 * approval; obj_code_ the customer whose BOM it changes (empty: the BOM shared by all customers).
 */
@Entity
@Table(name = "t_ecn_change_h")
@SqlServer(type = SqlServerType.Mysql)
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Getter
@Setter
public class ECNChangeHEntity extends CustomEntity {

    // The database assigns UID_ by identity. Rows are found by corp_no_ with tb_no_, so UID_
    // serves only as the row id.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "corp_no_", length = 10)
    private String corp_no_;
    @Column(name = "tb_no_", length = 20)
    private String tb_no_;
    // part_code_ is at most 18 characters and obj_code_ at most 10, so longer codes do not fit
    // these columns.
    @Column(name = "part_code_", length = 18)
    private String part_code_;
    @Column(name = "obj_code_", length = 10)
    private String obj_code_;
    @Column(name = "status_")
    private Integer status_;
}
