/*
 * Maps t_lotno_detail rows, one lot line per corp and LotNo_ under @EntityKey, with UID_ as the
 * @Id. Each row holds the quantity, product, warehouse, document and source numbers, and whether
 * the line brings stock in or takes it out; Lombok generates the accessors.
 */
package site.diteng.common.stock.entity;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "t_lotno_detail")
@EntityKey(fields = { "CorpNo_", "LotNo_" }, corpNo = true)
@Getter
@Setter
public class LotNoDetailEntity extends CustomEntity {

    /** Whether the lot line brings stock in or takes it out. */
    public enum LotNoTypeEnum {
        入库,
        出库
    }

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "LotNo_")
    private String LotNo_;
    // Boxed numbers such as Num_ and UsedNum_ are null when unset, not 0.
    @Column(name = "Num_")
    private Double Num_;
    @Column(name = "PartCode_")
    private String PartCode_;
    @Column(name = "TBDate_")
    private FastDate TBDate_;
    @Column(name = "TBNo_")
    private String TBNo_;
    // Typed as LotNoTypeEnum, so the field can only hold one of its two constants or null.
    @Column(name = "Type_")
    private LotNoTypeEnum Type_;
    @Column(name = "UsedNum_")
    private Double UsedNum_;
    @Column(name = "CWCode_")
    private String CWCode_;
    @Column(name = "Final_")
    private Boolean Final_;
    @Column(name = "SrcNo_")
    private String SrcNo_;
}
