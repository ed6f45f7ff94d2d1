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
@Table(name = "t_order_change_b")
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Getter
@Setter
public class OrderChangeB extends CustomEntity {

    /** What a line of the change does. */
    public enum OrderChangeType {
        新增,
        修改
    }

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "order_no_")
    private String order_no_;
    @Column(name = "order_it_")
    private String order_it_;
    @Column(name = "Num_")
    private Double Num_;
    @Column(name = "Price_")
    private Double Price_;
    @Column(name = "new_part_code_")
    private String new_part_code_;
}
