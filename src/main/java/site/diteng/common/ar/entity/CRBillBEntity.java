/*
 * Maps a line of crbillb, one row per line It_ of document TBNo_ in the corp, with the write-off
 * state of that line's receivable.
 */
package site.diteng.common.ar.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "crbillb")
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Getter
@Setter
public class CRBillBEntity extends CustomEntity {

    /** Whether the receivable of the line is written off yet. */
    public enum ARStatusEnum {
        /**
         * The line's receivable is still waiting to be written off.
         */
        待冲账,
        已冲账
    }

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "TBNo_")
    private String TBNo_;
    @Column(name = "It_")
    private Integer It_;
    // Holds one of the two ARStatusEnum values.
    @Column(name = "ARStatus_")
    private ARStatusEnum ARStatus_;
}
