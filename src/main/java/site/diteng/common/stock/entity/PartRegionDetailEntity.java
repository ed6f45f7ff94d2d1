/*
 * Maps t_part_region_detail rows, keyed by corp, tb_no_ and part_code_ through @EntityKey with
 * UID_ as the @Id; Lombok generates the accessors.
 */
package site.diteng.common.stock.entity;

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
@Table(name = "t_part_region_detail")
@EntityKey(fields = { "corp_no_", "tb_no_", "part_code_" }, corpNo = true)
@Getter
@Setter
public class PartRegionDetailEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    // Boxed, so num_ is null rather than 0 when unset.
    @Column(name = "num_")
    private Double num_;
}
