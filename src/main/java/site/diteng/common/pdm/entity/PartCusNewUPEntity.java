/*
 * Maps t_part_cus_new_up to an entity keyed by the triple of corp, customer code and part code
 * within a corp. Besides that key it holds OriUP_ as a number, BCNo_ as text and TBDate_ as a
 * timestamp.
 */
package site.diteng.common.pdm.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "t_part_cus_new_up")
@EntityKey(fields = { "CorpNo_", "CusCode_", "PartCode_" }, corpNo = true)
@Getter
@Setter
public class PartCusNewUPEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "CusCode_")
    private String CusCode_;
    @Column(name = "PartCode_")
    private String PartCode_;
    // A Double wrapper, so a row without a value reads as null, not 0.
    @Column(name = "OriUP_")
    private Double OriUP_;
    @Column(name = "BCNo_")
    private String BCNo_;
    @Column(name = "TBDate_")
    private Datetime TBDate_;
}
