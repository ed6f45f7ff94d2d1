/*
 * Maps the head of a purchase receipt in t_pur_receipth on the MySQL server, keyed by corp_no_ and
 * tb_no_, with UID_ assigned by the database. The column lengths bound what fits: corp_no_ 10,
 * tb_no_ 20, sup_code_ 10, manage_no_ 30 and remark_ 255 characters.
 */
package site.diteng.common.pur.entity;

import cn.cerc.db.core.Datetime;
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
 * Head of a purchase receipt (采购暂收单, TBType.RN): status_ -1 void, 0 draft, 1 effective, 2 sent for
 * approval; manage_no_ the lot prefix of its boxes.
 */
@Entity
@Table(name = "t_pur_receipth")
@SqlServer(type = SqlServerType.Mysql)
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Getter
@Setter
public class PurReceiptHEntity extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "corp_no_", length = 10)
    private String corp_no_;
    @Column(name = "tb_no_", length = 20)
    private String tb_no_;
    @Column(name = "tb_date_")
    private Datetime tb_date_;
    @Column(name = "sup_code_", length = 10)
    private String sup_code_;
    // Nothing in this entity limits status_ to the four values listed above; writers must keep to
    // them.
    @Column(name = "status_")
    private Integer status_;
    @Column(name = "final_")
    private Boolean final_;
    @Column(name = "manage_no_", length = 30)
    private String manage_no_;
    @Column(name = "remark_", length = 255)
    private String remark_;
}
