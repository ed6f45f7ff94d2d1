/*
 * Maps one row of table OrdB, a line of a sales (OD) or production (MK) order, to a Java object
 * for the framework's entity layer. Lombok generates a getter and setter for each field, and each
 * annotated field is bound to the OrdB column of the same name. The class holds no logic of its
 * own.
 */
package site.diteng.common.ord.entity;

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
 * A line is identified by corp, TBNo_ and It_ together, so no two lines of one document may share
 * an It_.
 */
@Entity
@Table(name = "OrdB")
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Getter
@Setter
public class OrdBodyEntity extends CustomEntity {

    // UID_ is the JPA identity, kept apart from the business key above.
    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "PartCode_")
    private String PartCode_;
    @Column(name = "CWCode_")
    private String CWCode_;
    // It_ numbers the line within its document; CustomCredential reads OrdB lines ordered by this
    // column.
    @Column(name = "It_")
    private Integer It_;
    // TBNo_ ties the line to its OrdH head, whose key is corp plus TBNo_.
    @Column(name = "TBNo_")
    private String TBNo_;
    // The numeric fields are boxed Double or Integer, so any of them may be null and must be
    // checked before unboxing.
    @Column(name = "Num_")
    private Double Num_;
    @Column(name = "Desc_")
    private String Desc_;
    @Column(name = "Spec_")
    private String Spec_;
    @Column(name = "Unit_")
    private String Unit_;
    @Column(name = "Unit1_")
    private String Unit1_;
    @Column(name = "Rate1_")
    private Double Rate1_;
    @Column(name = "UPControl_")
    private String UPControl_;
    @Column(name = "OriUP_")
    private Double OriUP_;
    @Column(name = "BoxOriUP_")
    private Double BoxOriUP_;
    @Column(name = "GoodUP_")
    private Double GoodUP_;
    @Column(name = "SpareNum_")
    private Double SpareNum_;
    @Column(name = "SPNo_")
    private String SPNo_;
    @Column(name = "OriAmount_")
    private Double OriAmount_;
    @Column(name = "Remark_")
    private String Remark_;
    @Column(name = "CurStock_")
    private Double CurStock_;
    @Column(name = "MKFinish_")
    private Integer MKFinish_;
    @Column(name = "InNum_")
    private Double InNum_;
    // OutDate_ is a FastDate here, while OrdHeadEntity.OutDate_ is a Datetime, so the two are not
    // the same Java type.
    @Column(name = "OutDate_")
    private FastDate OutDate_;
    @Column(name = "CusPurNo_")
    private String CusPurNo_;
    @Column(name = "CusPurIt_")
    private Integer CusPurIt_;
    @Column(name = "Finish_")
    private Integer Finish_;
    @Column(name = "OutNum_")
    private Double OutNum_;
    @Column(name = "MakeNum_")
    private Double MakeNum_;
    @Column(name = "CCNo_")
    private String CCNo_;
    @Column(name = "CCIt_")
    private Integer CCIt_;
}
