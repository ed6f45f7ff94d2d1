/*
 * Maps one line of the table t_pur_change_b. A line is keyed by corp_no_, tb_no_ and it_, while
 * UID_ is the @Id column. Each line carries its own num_ and ori_up_ next to pur_num_ and
 * pur_ori_up_, and it points at a line through pur_no_ and pur_it_.
 */
package site.diteng.common.pur.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "t_pur_change_b")
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Getter
@Setter
public class PurChangeBEntity extends CustomEntity {

    /** What a line of the change does. */
    public enum PurChangeType {
        新增,
        修改
    }

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "tb_no_")
    private String tb_no_;
    @Column(name = "it_")
    private Integer it_;
    @Column(name = "num_")
    private Double num_;
    @Column(name = "ori_up_")
    private Double ori_up_;
    @Column(name = "remark_")
    private String remark_;
    @Column(name = "pur_no_")
    private String pur_no_;
    @Column(name = "new_part_code_")
    private String new_part_code_;
    // A new entity starts as 修改 until it is set otherwise; 新增 is the only other value.
    @Column(name = "change_type_")
    private PurChangeType change_type_ = PurChangeType.修改;
    @Column(name = "pur_it_")
    private Integer pur_it_;
    @Column(name = "part_code_")
    private String part_code_;
    @Column(name = "pur_num_")
    private Double pur_num_;
    @Column(name = "final_")
    private Boolean final_;
    @Column(name = "corp_no_")
    private String corp_no_;
    @Column(name = "pur_ori_up_")
    private Double pur_ori_up_;
    @Column(name = "desc_")
    private String desc_;
    @Column(name = "spec_")
    private String spec_;
}
