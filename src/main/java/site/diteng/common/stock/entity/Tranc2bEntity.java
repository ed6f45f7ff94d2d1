/*
 * Maps each row of table TranC2B to an entity whose getters and setters Lombok generates. A row is
 * one line of a document, found by corp, document number TBNo_ and line number It_. Lines belong
 * to a TranC2H head with the same CorpNo_ and TBNo_, and the write-off test joins the two tables
 * on exactly those columns.
 */
package site.diteng.common.stock.entity;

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
@Table(name = "TranC2B")
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Getter
@Setter
public class Tranc2bEntity extends CustomEntity {

    // UID_ is the JPA identity column, while @EntityKey names CorpNo_, TBNo_ and It_ as the key
    // the entity is looked up by, so both must stay consistent when rows are written.
    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "PartCode_")
    private String PartCode_;
    @Column(name = "OrdNo_")
    private String OrdNo_;
    // Quantity of the line; after a sales return is pushed to a BR document, the write-off test
    // reads 1 here for the returned product.
    @Column(name = "Num_")
    private Double Num_;
    @Column(name = "Rate1_")
    private Double Rate1_;
    @Column(name = "OriUP_")
    private Double OriUP_;
    @Column(name = "AxleNum_")
    private Double AxleNum_;
    @Column(name = "SingleWeight_")
    private Double SingleWeight_;
    @Column(name = "SingleLength_")
    private Double SingleLength_;
    @Column(name = "TBNo_")
    private String TBNo_;
    @Column(name = "It_")
    private Integer It_;
    @Column(name = "CWCode_")
    private String CWCode_;
    @Column(name = "Desc_")
    private String Desc_;
    @Column(name = "Spec_")
    private String Spec_;
    @Column(name = "Unit_")
    private String Unit_;
    @Column(name = "CostUP_")
    private Double CostUP_;
    @Column(name = "CurStock_")
    private Double CurStock_;
    @Column(name = "OrdIt_")
    private Integer OrdIt_;
    @Column(name = "ProcCode_")
    private String ProcCode_;
    @Column(name = "Remark_")
    private String Remark_;
    @Column(name = "Num1_")
    private Double Num1_;
    @Column(name = "OriAmount_")
    private Double OriAmount_;
}
