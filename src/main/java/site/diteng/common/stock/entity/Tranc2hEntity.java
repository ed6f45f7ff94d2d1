/*
 * Maps each row of table TranC2H, the head of a document found by corp and TBNo_, to an entity
 * with Lombok getters and setters. Its lines are TranC2B rows that carry the same CorpNo_ and
 * TBNo_.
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
@Table(name = "TranC2H")
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Getter
@Setter
public class Tranc2hEntity extends CustomEntity {

    // UID_ is the JPA identity, separate from the CorpNo_ and TBNo_ key that @EntityKey declares.
    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "TBNo_")
    private String TBNo_;
    // Document type; the write-off test expects "BR" here for the document that
    // TFrmTranAG.pushToBR creates.
    @Column(name = "TB_")
    private String TB_;
    @Column(name = "ID_")
    private String ID_;
    // Department code; the write-off test finds the pushed document by the deptCode it passed, "D"
    // followed by the test key.
    @Column(name = "DeptCode_")
    private String DeptCode_;
    @Column(name = "Status_")
    private Integer Status_;
    @Column(name = "ExRate_")
    private Double ExRate_;
    @Column(name = "TOriAmount_")
    private Double TOriAmount_;
    @Column(name = "Final_")
    private Boolean Final_;
    @Column(name = "Tax_")
    private Double Tax_;
    @Column(name = "PayType_")
    private Integer PayType_;
    @Column(name = "TBDate_")
    private FastDate TBDate_;
    @Column(name = "Currency_")
    private String Currency_;
    @Column(name = "WHCode_")
    private String WHCode_;
    @Column(name = "ManageNo_")
    private String ManageNo_;
    @Column(name = "RDCode_")
    private String RDCode_;
}
