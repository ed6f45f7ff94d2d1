/*
 * Maps one line of a document in table TranB1B: the product, its quantity and its unit, original
 * and box prices and amounts, found per corp by the document number and line number.
 */
package site.diteng.common.stock.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "TranB1B")
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Getter
@Setter
public class Tranb1bEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "TBNo_")
    private String TBNo_;
    // It_ is the line number within TBNo_; with CorpNo_ and TBNo_ it makes up the EntityKey, so it
    // tells apart the lines of one document.
    @Column(name = "It_")
    private Integer It_;
    @Column(name = "PartCode_")
    private String PartCode_;
    @Column(name = "Num_")
    private Double Num_;
    // The price and quantity fields from here down match, one for one, the snake_case line fields
    // that TAppPartStock.syncPartAsBC answers, e.g. ori_up_ for OriUP_.
    @Column(name = "GoodUP_")
    private Double GoodUP_;
    @Column(name = "SpareNum_")
    private Double SpareNum_;
    @Column(name = "OriUP_")
    private Double OriUP_;
    @Column(name = "OriAmount_")
    private Double OriAmount_;
    @Column(name = "Discount_")
    private Double Discount_;
    @Column(name = "BoxOriUP_")
    private Double BoxOriUP_;
    @Column(name = "BoxOriAmount_")
    private Double BoxOriAmount_;
    @Column(name = "Num1_")
    private Double Num1_;
    @Column(name = "Rate1_")
    private Double Rate1_;
}
