/*
 * Maps the head row of a document in table TranFAH, keyed by corp_no_ and tb_no_, so one head
 * exists per number per corp. Its lines live in TranFABEntity under the same tb_no_, and Lombok
 * supplies the accessors.
 */
package site.diteng.common.ord.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/**
 * The key has no line number, so each tb_no_ appears once per corp in this table.
 */
@Entity
@Table(name = "TranFAH")
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Getter
@Setter
public class TranFAHEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "dept_code_")
    private String dept_code_;
    @Column(name = "sales_code_")
    private String sales_code_;
    @Column(name = "status_")
    private Integer status_;
    @Column(name = "tb_no_")
    private String tb_no_;
    @Column(name = "tb_")
    private String tb_;
    // tb_date_ and receive_date_ are Datetime values, as the lines' receive_date_ is.
    @Column(name = "tb_date_")
    private Datetime tb_date_;
    @Column(name = "wh_code_")
    private String wh_code_;
    @Column(name = "currency_")
    private String currency_;
    @Column(name = "exrate_")
    private Double exrate_;
    @Column(name = "receive_date_")
    private Datetime receive_date_;
    // sum_num_ and tori_amount_ are stored figures; nothing in this class computes them from the
    // lines.
    @Column(name = "sum_num_")
    private Double sum_num_;
    @Column(name = "tori_amount_")
    private Double tori_amount_;
    @Column(name = "sup_code_")
    private String sup_code_;
    // final_ is a boxed Boolean and may be null, as the lines' final_ may be.
    @Column(name = "final_")
    private Boolean final_;
    @Column(name = "print_times_")
    private Integer print_times_;
    @Column(name = "manage_no_")
    private String manage_no_;
    @Column(name = "remark_")
    private String remark_;
    @Column(name = "corp_no_")
    private String corp_no_;
    @Column(name = "create_user_")
    private String create_user_;
}
