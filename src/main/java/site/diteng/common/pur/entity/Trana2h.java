/*
 * Maps the head of TranA2H, keyed by CorpNo_ and TBNo_. It holds the supplier, currency and
 * exchange rate, the status and the totals: the amounts, the quantity sum, the tax rate and the
 * tax.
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
@Table(name = "TranA2H")
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Getter
@Setter
public class Trana2h extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "SupCode_")
    private String SupCode_;
    @Column(name = "Currency_")
    private String Currency_;
    @Column(name = "TBNo_")
    private String TBNo_;
    @Column(name = "Status_")
    private Integer Status_;
    @Column(name = "Amount_")
    private Double Amount_;
    @Column(name = "SumNum_")
    private Double SumNum_;
    @Column(name = "BoxAmount_")
    private Double BoxAmount_;
    @Column(name = "ExRate_")
    private Double ExRate_;
    // TaxRate_ and Tax_ are stored side by side, and nothing here derives one from the other, so
    // both must be written.
    @Column(name = "TaxRate_")
    private Double TaxRate_;
    @Column(name = "TOriAmount_")
    private Double TOriAmount_;
    @Column(name = "Tax_")
    private Double Tax_;
}
