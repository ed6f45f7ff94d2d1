/*
 * Maps table t_material_replace: each row, keyed within a corp by Code_, pairs a part_code_ with a
 * repart_code_, with accessors generated by Lombok.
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
@Table(name = "t_material_replace")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Getter
@Setter
public class MaterialReplaceEntity extends CustomEntity {

    // UID_ is the id column, while CorpNo_ and Code_ form the declared business key.
    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "Code_")
    private String Code_;
    @Column(name = "part_code_")
    private String part_code_;
    @Column(name = "repart_code_")
    private String repart_code_;
}
