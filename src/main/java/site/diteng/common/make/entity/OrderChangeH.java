/*
 * Maps the head of an order change document in t_ord_change_h, one row per corp and tb_no_. It
 * names the order order_no_ of customer cus_code_. Its lines live in t_ord_change_b under the same
 * corp and tb_no_.
 */
package site.diteng.common.make.entity;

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
@Table(name = "t_ord_change_h")
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Getter
@Setter
public class OrderChangeH extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "cus_code_")
    private String cus_code_;
    @Column(name = "order_no_")
    private String order_no_;
    @Column(name = "status_")
    private Integer status_;
    @Column(name = "app_user_")
    private String app_user_;
    @Column(name = "update_user_")
    private String update_user_;
    @Column(name = "corp_no_")
    private String corp_no_;
    @Column(name = "tb_no_")
    private String tb_no_;
    // The document date is kept as a FastDate.
    @Column(name = "tb_date_")
    private FastDate tb_date_;
    @Column(name = "tb_")
    private String tb_;
    // final_ is a boxed Boolean, so an unset row can hold null rather than false.
    @Column(name = "final_")
    private Boolean final_;
    @Column(name = "remark_")
    private String remark_;
}
