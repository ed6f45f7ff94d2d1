/*
 * Maps rows of the BOMProcess table to an entity with a row id, a corp, a code and a name. Lombok
 * generates the accessors, and the class declares the pair corp and code as its corp-scoped entity
 * key.
 */
package site.diteng.common.pdm.entity;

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
@Table(name = "BOMProcess")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Getter
@Setter
public class BomProcessEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "Code_")
    private String Code_;
    @Column(name = "Name_")
    private String Name_;
}
