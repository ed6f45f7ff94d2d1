/*
 * Maps one row of the workplan table, keyed by CorpNo_ and TBNo_. Each row is a plan for quantity
 * Num_ against order line OrdNo_/OrdIt_, dated TBDate_.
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
@Table(name = "workplan")
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Getter
@Setter
public class WorkplanEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "TBNo_")
    private String TBNo_;
    @Column(name = "OrdNo_")
    private String OrdNo_;
    @Column(name = "OrdIt_")
    private Integer OrdIt_;
    // TBDate_ is a Datetime, so the plan keeps its time of day as well as its date.
    @Column(name = "TBDate_")
    private Datetime TBDate_;
    @Column(name = "Num_")
    private Double Num_;
}
