/*
 * Maps rows of t_makelistb_secondary. UID_ is the JPA id, while the entity key used for lookups is
 * CorpNo_ together with TBNo_, scoped to the corp.
 */
package site.diteng.common.make.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "t_makelistb_secondary")
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Getter
@Setter
public class MakeListBSecondaryEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "TBNo_")
    private String TBNo_;
}
