/*
 * Maps table partbarcode: each row, keyed within a corp by Barcode_, ties that barcode to a
 * PartCode_ and keeps the part's Desc_, Spec_ and Unit_.
 */
package site.diteng.common.pdm.entity;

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
@Table(name = "partbarcode")
@EntityKey(fields = { "CorpNo_", "Barcode_" }, corpNo = true)
@Getter
@Setter
public class Partbarcode extends CustomEntity {

    // UID_ is the id column; the EntityKey names CorpNo_ and Barcode_ instead.
    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "PartCode_")
    private String PartCode_;
    @Column(name = "Barcode_")
    private String Barcode_;
    // TBNo_ and It_ refer to a document line but are not part of the EntityKey.
    @Column(name = "TBNo_")
    private String TBNo_;
    @Column(name = "It_")
    private Integer It_;
    @Column(name = "Desc_")
    private String Desc_;
    @Column(name = "Spec_")
    private String Spec_;
    @Column(name = "Unit_")
    private String Unit_;
}
