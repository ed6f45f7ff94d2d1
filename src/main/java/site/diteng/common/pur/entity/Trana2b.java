/*
 * Maps one line of the table TranA2B, keyed by CorpNo_, TBNo_ and It_. The line holds the product
 * with its description, spec and unit, the line referred to by PurNo_ and PurIt_, and the
 * quantities, prices and amounts.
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
@Table(name = "TranA2B")
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Getter
@Setter
public class Trana2b extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "PartCode_")
    private String PartCode_;
    @Column(name = "Desc_")
    private String Desc_;
    @Column(name = "Spec_")
    private String Spec_;
    @Column(name = "Unit_")
    private String Unit_;
    @Column(name = "PurNo_")
    private String PurNo_;
    @Column(name = "PurIt_")
    private Integer PurIt_;
    @Column(name = "Num_")
    private Double Num_;
    @Column(name = "OriAmount_")
    private Double OriAmount_;
    @Column(name = "BoxOriAmount_")
    private Double BoxOriAmount_;
    @Column(name = "OriUP_")
    private Double OriUP_;
    // In PurB lines, CreatePur sets SpareNum_ to the whole Num_ for a spare or free line and to 0
    // otherwise.
    @Column(name = "SpareNum_")
    private Double SpareNum_;
    @Column(name = "GoodUP_")
    private Double GoodUP_;
    // Rate1_ and Num1_ follow the PurB layout, where CreatePur writes Rate1_ 1 and Num1_ equal to
    // Num_.
    @Column(name = "Rate1_")
    private Double Rate1_;
    @Column(name = "Num1_")
    private Double Num1_;
    @Column(name = "BoxOriUP_")
    private Double BoxOriUP_;
    @Column(name = "Discount_")
    private Double Discount_;
}
