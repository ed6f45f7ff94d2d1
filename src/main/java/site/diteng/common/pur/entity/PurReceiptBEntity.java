/*
 * Maps one line of a purchase receipt in t_pur_receiptb, keyed by corp_no_, tb_no_ and it_. The
 * line carries num_ and spare_num_, the checked pass_num_ and fail_num_ with a reason_, its source
 * line, and do_no_ once it is transferred.
 */
package site.diteng.common.pur.entity;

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

@Entity
@Table(name = "t_pur_receiptb")
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Getter
@Setter
public class PurReceiptBEntity extends CustomEntity {

    // With IDENTITY generation the database assigns UID_ on insert, so a new entity has no UID_
    // until then.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "corp_no_")
    private String corp_no_;
    @Column(name = "tb_no_")
    private String tb_no_;
    @Column(name = "it_")
    private Integer it_;
    @Column(name = "part_code_")
    private String part_code_;
    @Column(name = "desc_")
    private String desc_;
    @Column(name = "spec_")
    private String spec_;
    @Column(name = "num_")
    private Double num_;
    @Column(name = "spare_num_")
    private Double spare_num_;
    // 来源采购单号与单序
    @Column(name = "src_no_")
    private String src_no_;
    // src_it_ is the line number inside src_no_, so the pair picks out exactly one source line.
    @Column(name = "src_it_")
    private Integer src_it_;
    @Column(name = "pass_num_")
    private Double pass_num_;
    @Column(name = "fail_num_")
    private Double fail_num_;
    @Column(name = "reason_")
    private String reason_;
    @Column(name = "remark_")
    private String remark_;
    @Column(name = "final_")
    private Boolean final_;
    // 转入的进货单号
    @Column(name = "do_no_")
    private String do_no_;
}
