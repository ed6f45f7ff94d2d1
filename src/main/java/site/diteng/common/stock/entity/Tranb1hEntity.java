/*
 * Maps the head of a document in table TranB1H, found per corp by TBNo_, the same number the lines
 * in TranB1B carry; it holds the delivery details, the salesperson, the currency and rate, and the
 * document totals.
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
@Table(name = "TranB1H")
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Getter
@Setter
public class Tranb1hEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "lock_")
    private Boolean lock_;
    @Column(name = "BillNo_")
    private String BillNo_;
    // For a notice, TAppStockCW.reportData prints Address_, Contact_ and Tel_ from the head when
    // they have a value; when they don't, it takes them from the receiving customer's record.
    @Column(name = "Address_")
    private String Address_;
    @Column(name = "Contact_")
    private String Contact_;
    @Column(name = "Tel_")
    private String Tel_;
    @Column(name = "Logistics_")
    private String Logistics_;
    @Column(name = "FastMail_")
    private String FastMail_;
    @Column(name = "SalesCode_")
    private String SalesCode_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "TBNo_")
    private String TBNo_;
    @Column(name = "Currency_")
    private String Currency_;
    @Column(name = "ExRate_")
    private Double ExRate_;
    // Amount_, BoxAmount_, SumNum_ and TOriAmount_ are totals of the document as a whole.
    @Column(name = "Amount_")
    private Double Amount_;
    @Column(name = "BoxAmount_")
    private Double BoxAmount_;
    @Column(name = "SumNum_")
    private Double SumNum_;
    @Column(name = "TOriAmount_")
    private Double TOriAmount_;
}
