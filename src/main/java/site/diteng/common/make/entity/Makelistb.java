/*
 * Maps table MakeListB, one material line per row, identified within a corp by document TBNo_ and
 * line It_, with getters and setters generated by Lombok.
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

/**
 * The business key is CorpNo_, TBNo_ and It_, separate from the UID_ column marked as the id.
 */
@Entity
@Table(name = "MakeListB")
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Getter
@Setter
public class Makelistb extends CustomEntity {

    /** Whether the material line has been turned into a purchase. */
    public enum PurStatusEnum {
        待转采购,
        已转采购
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
    @Column(name = "PartCode_")
    private String PartCode_;
    // Quantities are boxed Double, so each can be null while unset, unlike a primitive that would
    // start at 0.
    @Column(name = "NeedNum_")
    private Double NeedNum_;
    @Column(name = "TakeNum_")
    private Double TakeNum_;
    @Column(name = "Finish_")
    private Integer Finish_;
    @Column(name = "AppUser_")
    private String AppUser_;
    // PurStatus_ holds one of the two PurStatusEnum states, or null when none has been set.
    @Column(name = "PurStatus_")
    private PurStatusEnum PurStatus_;
    @Column(name = "Final_")
    private Boolean Final_;
    @Column(name = "OrdNo_")
    private String OrdNo_;
    @Column(name = "OrdIt_")
    private Integer OrdIt_;
    @Column(name = "OrdNum_")
    private Double OrdNum_;
    @Column(name = "ReqNum_")
    private Double ReqNum_;
    @Column(name = "CurStock_")
    private Double CurStock_;
    @Column(name = "DullAdd_")
    private Double DullAdd_;
    @Column(name = "DullDel_")
    private Double DullDel_;
    @Column(name = "Remark_")
    private String Remark_;
}
