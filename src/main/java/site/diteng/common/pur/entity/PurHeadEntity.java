/*
 * Maps the purchase order head table PurH, which uses the older column naming (CorpNo_, TBNo_),
 * keyed by CorpNo_ and TBNo_. It holds the supplier, the source ManageNo_, the amounts, the
 * currency and exchange rate, the dates and the outsourcing kind of each order.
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
@Table(name = "PurH")
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Getter
@Setter
public class PurHeadEntity extends CustomEntity {

    /** Kind of outsourcing purchase: for a production order, or for a process step. */
    public enum DBTypeEnum {
        委外制令,
        委外制程
    }

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "TBNo_")
    private String TBNo_;
    @Column(name = "SupCode_")
    private String SupCode_;
    @Column(name = "OrderNo_")
    private String OrderNo_;
    // Status_ is a plain Integer here; CreatePur writes 0 when it posts a new draft head.
    @Column(name = "Status_")
    private Integer Status_;
    @Column(name = "ManageNo_")
    private String ManageNo_;
    @Column(name = "Amount_")
    private Double Amount_;
    @Column(name = "TOriAmount_")
    private Double TOriAmount_;
    @Column(name = "BoxAmount_")
    private Double BoxAmount_;
    // TBDate_ and ReceiveDate_ are Datetime fields, while CreatePur fills both columns with
    // FastDate values when it writes PurH.
    @Column(name = "TBDate_")
    private Datetime TBDate_;
    @Column(name = "SalesCode_")
    private String SalesCode_;
    @Column(name = "AppUser_")
    private String AppUser_;
    @Column(name = "ReceiveDate_")
    private Datetime ReceiveDate_;
    @Column(name = "Currency_")
    private String Currency_;
    // ExRate_ is 1 with Currency_ CNY on every head that CreatePur writes.
    @Column(name = "ExRate_")
    private Double ExRate_;
    // DBType_ holds one of the two DBTypeEnum values, or null when it is unset.
    @Column(name = "DBType_")
    private DBTypeEnum DBType_;
    @Column(name = "TemplateNo_")
    private String TemplateNo_;
    @Column(name = "SumNum_")
    private Double SumNum_;
}
