/*
 * Maps table currencyhead, one row per currency code within a corp (key CorpNo_ plus Code_). UID_
 * carries no @GeneratedValue here, unlike in BankInfoEntity.
 */
package site.diteng.common.cash.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/** A currency of the corp: its decimal places and latest rate. */
@Entity
@Table(name = "currencyhead")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Getter
@Setter
public class CurrencyHeadEntity extends CustomEntity {
    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "帐套")
    private String CorpNo_;
    @Column(name = "币别代码")
    private String Code_;
    @Column(name = "币别名称")
    private String Name_;
    // Point_ counts the decimal places of amounts in this currency, e.g. 2 for cents.
    @Column(name = "小数位")
    private Integer Point_;
    @Column(name = "最新汇率")
    private Double NewRate_;
}
