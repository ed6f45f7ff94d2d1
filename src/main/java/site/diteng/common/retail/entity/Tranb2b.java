/*
 * Maps rows of table TranB2B to an entity that holds only a surrogate id UID_ and the corp,
 * document number and line number. Those three fields form its entity key.
 */
package site.diteng.common.retail.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "TranB2B")
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Getter
@Setter
public class Tranb2b extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "TBNo_")
    private String TBNo_;
    // It_ is the last part of the entity key, so two lines of one document in one corp need
    // different values here.
    @Column(name = "It_")
    private Integer It_;
}
