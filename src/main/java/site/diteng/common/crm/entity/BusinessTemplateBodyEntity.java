/*
 * Maps table p_business_template_b: the numbered lines (it_) of a business template, keyed by
 * corp_no_, code_ and it_ with corpNo=true. corp_no_ and code_ match the key of a head row in
 * p_business_template_h. A line names a target corp, a document type tb_, a customer, a supplier,
 * a department, ratio_ and auto_confirm_.
 */
package site.diteng.common.crm.entity;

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
@Table(name = "p_business_template_b")
@EntityKey(fields = { "corp_no_", "code_", "it_" }, corpNo = true)
@Getter
@Setter
public class BusinessTemplateBodyEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "corp_no_")
    private String corp_no_;
    @Column(name = "code_")
    private String code_;
    @Column(name = "it_")
    private Integer it_;
    @Column(name = "remark_")
    private String remark_;
    @Column(name = "target_corp_no_")
    private String target_corp_no_;
    @Column(name = "target_corp_name_")
    private String target_corp_name_;
    @Column(name = "tb_")
    private String tb_;
    @Column(name = "cus_code_")
    private String cus_code_;
    @Column(name = "cus_name_")
    private String cus_name_;
    @Column(name = "sup_code_")
    private String sup_code_;
    @Column(name = "sup_name_")
    private String sup_name_;
    @Column(name = "dept_code_")
    private String dept_code_;
    @Column(name = "dept_name_")
    private String dept_name_;
    // ratio_ is a boxed Double, so it can hold null when no ratio is set.
    @Column(name = "ratio_")
    private Double ratio_;
    @Column(name = "auto_confirm_")
    private Boolean auto_confirm_;
}
