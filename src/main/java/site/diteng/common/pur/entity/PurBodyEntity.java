/*
 * Maps the purchase order lines of table PurB, keyed within a corp by TBNo_ and It_, with
 * Lombok-generated accessors. The nested PurbEntity extends this class and repeats the same table
 * and key annotations, so it inherits every field and accessor for reading lines in a list.
 */
package site.diteng.common.pur.entity;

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
@Table(name = "PurB")
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Getter
@Setter
public class PurBodyEntity extends CustomEntity {

    // UID_ is the column marked as the id, while CorpNo_, TBNo_ and It_ form the business key.
    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    // ODNo_, ODIt_ and ODManageNo_ are kept as strings here, while this line's own It_ is an
    // Integer.
    @Column(name = "ODNo_")
    private String ODNo_;
    @Column(name = "ODIt_")
    private String ODIt_;
    @Column(name = "ODManageNo_")
    private String ODManageNo_;
    @Column(name = "It_")
    private Integer It_;
    @Column(name = "PartCode_")
    private String PartCode_;
    @Column(name = "Num_")
    private Double Num_;
    @Column(name = "OriUP_")
    private Double OriUP_;
    @Column(name = "Approval_")
    private Boolean Approval_;
    @Column(name = "ApprovalUser_")
    private String ApprovalUser_;
    // ApprovalTime_ and ReceiveDate_ use the library's Datetime type rather than a Java time
    // class.
    @Column(name = "ApprovalTime_")
    private Datetime ApprovalTime_;
    @Column(name = "ReceiveDate_")
    private Datetime ReceiveDate_;
    @Column(name = "TBNo_")
    private String TBNo_;
    @Column(name = "Rate1_")
    private Double Rate1_;
    // SpareNum_, OriAmount_ and BoxOriAmount_ are primitive double, so they can never hold null
    // and a new entity starts them at 0, unlike the boxed Double fields around them.
    @Column(name = "SpareNum_")
    private double SpareNum_;
    @Column(name = "OriAmount_")
    private double OriAmount_;
    @Column(name = "BoxOriAmount_")
    private double BoxOriAmount_;
    @Column(name = "BoxOriUP_")
    private Double BoxOriUP_;
    @Column(name = "Num1_")
    private Double Num1_;
    @Column(name = "Desc_")
    private String Desc_;
    @Column(name = "Spec_")
    private String Spec_;
    @Column(name = "Unit_")
    private String Unit_;
    @Column(name = "Unit1_")
    private String Unit1_;
    @Column(name = "GoodUP_")
    private Double GoodUP_;
    @Column(name = "Discount_")
    private Double Discount_;
    @Column(name = "UPControl_")
    private Integer UPControl_;
    @Column(name = "CWCode_")
    private String CWCode_;
    @Column(name = "Remark_")
    private String Remark_;
    @Column(name = "InNum_")
    private Double InNum_;
    @Column(name = "Finish_")
    private Integer Finish_;
    @Column(name = "SupPart_")
    private String SupPart_;
    @Column(name = "SpareIn_")
    private Double SpareIn_;
    @Column(name = "RetNum_")
    private Double RetNum_;
    @Column(name = "ReqNum_")
    private Double ReqNum_;
    @Column(name = "LastUP_")
    private Double LastUP_;
    // Final_ and IsReturn_ are boxed Boolean, so each may be null as well as true or false.
    @Column(name = "Final_")
    private Boolean Final_;
    @Column(name = "IsReturn_")
    private Boolean IsReturn_;
    @Column(name = "SupAccept_")
    private Integer SupAccept_;
    @Column(name = "UpdateKey_")
    private String UpdateKey_;
    @Column(name = "Process_")
    private Integer Process_;

    /** The purchase order lines (PurB) as read for a list, e.g. those still to be received. */
    @Entity
    @Table(name = "PurB")
    @EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
    public static class PurbEntity extends PurBodyEntity {
    }
}
