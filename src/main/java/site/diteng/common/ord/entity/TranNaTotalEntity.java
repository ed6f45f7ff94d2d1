/*
 * Maps table t_tranna_total, where each CorpNo_ and tb_no_ pair has one row that records a single
 * fa_no_.
 */
package site.diteng.common.ord.entity;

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
@Table(name = "t_tranna_total")
@EntityKey(fields = { "CorpNo_", "tb_no_" }, corpNo = true)
@Getter
@Setter
public class TranNaTotalEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    // Because the key is corp plus tb_no_, a tb_no_ can be linked to only one fa_no_ here.
    @Column(name = "fa_no_")
    private String fa_no_;
    @Column(name = "tb_no_")
    private String tb_no_;
}
