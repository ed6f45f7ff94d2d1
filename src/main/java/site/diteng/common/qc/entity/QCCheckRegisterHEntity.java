/*
 * Maps the head of a check register in qc_check_registerh, keyed by corp_no_ and tb_no_. It holds
 * the status, the category code, the passed and failed quantities, and the source line that is
 * checked.
 */
package site.diteng.common.qc.entity;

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
@Table(name = "qc_check_registerh")
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Getter
@Setter
public class QCCheckRegisterHEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "corp_no_")
    private String corp_no_;
    @Column(name = "tb_no_")
    private String tb_no_;
    @Column(name = "status_")
    private Integer status_;
    @Column(name = "category_code_")
    private String category_code_;
    @Column(name = "pass_num_")
    private Double pass_num_;
    @Column(name = "fail_num_")
    private Double fail_num_;
    @Column(name = "src_no_")
    private String src_no_;
    // src_it_ is a String here, unlike the Integer src_it_ of PurReceiptBEntity, so matching the
    // two needs a conversion.
    @Column(name = "src_it_")
    private String src_it_;
}
