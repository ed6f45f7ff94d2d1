/*
 * Maps the head of a document in table t_tranna_h, keyed by CorpNo_ and tb_no_, to an entity whose
 * only state besides the key is its closed flag.
 */
package site.diteng.common.ord.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "t_tranna_h")
@EntityKey(fields = { "CorpNo_", "tb_no_" }, corpNo = true)
@Getter
@Setter
public class TranNaHEntity extends CustomEntity {

    /** Whether the document is closed. */
    public enum NaFinish {
        未结案,
        已结案
    }

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "tb_no_")
    private String tb_no_;
    // Finish_ is typed with NaFinish, so only its two listed values fit this field.
    @Column(name = "Finish_")
    private NaFinish Finish_;
}
