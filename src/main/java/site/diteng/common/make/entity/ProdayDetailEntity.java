/*
 * Maps one row of t_proday_detail, keyed by CorpNo_ and TBNo_. Each row records a quantity Num_ of
 * product PartCode_ made for order line OrdNo_/OrdIt_. The row is packed under BoxNo_ and LotNo_
 * and carries gross and net weights, a Worker_ and a Reject_ state.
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
@Table(name = "t_proday_detail")
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Getter
@Setter
public class ProdayDetailEntity extends CustomEntity {

    /** Whether the produced batch was rejected. */
    public enum RejectEnum {
        /**
         * 正常 means the batch stands and 退回 means it was sent back; Reject_ holds one of these two
         * values.
         */
        正常,
        退回
    }

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "TBNo_")
    private String TBNo_;
    @Column(name = "PartCode_")
    private String PartCode_;
    @Column(name = "OrdNo_")
    private String OrdNo_;
    @Column(name = "OrdIt_")
    private Integer OrdIt_;
    @Column(name = "BoxNo_")
    private String BoxNo_;
    @Column(name = "LotNo_")
    private String LotNo_;
    @Column(name = "Num_")
    private Double Num_;
    @Column(name = "RC_")
    private String RC_;
    @Column(name = "FK_")
    private String FK_;
    @Column(name = "FAW_")
    private String FAW_;
    @Column(name = "JTS_")
    private String JTS_;
    // Both weights are Doubles, so a row may leave either one unset (null).
    @Column(name = "GrossWeight_")
    private Double GrossWeight_;
    @Column(name = "NetWeight_")
    private Double NetWeight_;
    @Column(name = "Remark_")
    private String Remark_;
    @Column(name = "EnDesc_")
    private String EnDesc_;
    @Column(name = "CompensateNum_")
    private Double CompensateNum_;
    @Column(name = "Cause_")
    private String Cause_;
    @Column(name = "QCNo_")
    private String QCNo_;
    @Column(name = "Balance_")
    private Double Balance_;
    @Column(name = "Reject_")
    private RejectEnum Reject_;
    // 实际产品编号（分箱后改判的产品）
    @Column(name = "RealityPartCode_")
    private String RealityPartCode_;
    @Column(name = "Worker_")
    private String Worker_;
}
