/*
 * Maps one line of an order change document in t_ord_change_b, keyed by corp, tb_no_ and it_, so
 * it belongs to the head with the same corp and tb_no_. It points at line order_it_ of order
 * order_no_. It keeps num_ and price_ beside ori_num_ and ori_price_, and part_code_ beside
 * new_part_code_.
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
@Table(name = "t_ord_change_b")
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Getter
@Setter
public class OrderChangeB extends CustomEntity {

    /** What a line of the change does. */
    public enum OrderChangeType {
        /**
         * change_type_ takes one of these two values: 新增 (add) or 修改 (modify).
         */
        新增,
        修改
    }

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "order_no_")
    private String order_no_;
    @Column(name = "order_it_")
    private Integer order_it_;
    @Column(name = "num_")
    private Double num_;
    @Column(name = "price_")
    private Double price_;
    @Column(name = "new_part_code_")
    private String new_part_code_;
    @Column(name = "it_")
    private Integer it_;
    @Column(name = "tb_no_")
    private String tb_no_;
    @Column(name = "part_code_")
    private String part_code_;
    @Column(name = "remark_")
    private String remark_;
    @Column(name = "change_type_")
    private OrderChangeType change_type_;
    @Column(name = "final_")
    private Boolean final_;
    @Column(name = "ori_num_")
    private Double ori_num_;
    @Column(name = "ori_price_")
    private Double ori_price_;
    @Column(name = "corp_no_")
    private String corp_no_;
}
