/*
 * Maps one row of table inspection as a CustomEntity, with Lombok generating a getter and a setter
 * for every field.
 */
package com.sytenix.ord.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/** Incoming inspection of a line of a document: quantity received and quantity checked (table inspection). */
@Entity
@Table(name = "inspection")
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_", "PartCode_" }, corpNo = true)
@Getter
@Setter
public class Inspection extends CustomEntity {

    // UID_ is the row id, while @EntityKey names the business key: corp, document number, line and
    // part code.
    @Id
    @Column(name = "UID_")
    private Long UID_;
    // Each @Column name is the table's Chinese column label, so SQL against this table uses those
    // labels and not the field names.
    @Column(name = "帐套")
    private String CorpNo_;
    @Column(name = "单号")
    private String TBNo_;
    @Column(name = "单序")
    private Integer It_;
    @Column(name = "商品编号")
    private String PartCode_;
    @Column(name = "数量")
    private Double Num_;
    @Column(name = "检验数量")
    private Double CheckNum_;
}
