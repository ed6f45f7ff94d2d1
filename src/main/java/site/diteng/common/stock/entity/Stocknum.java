package site.diteng.common.stock.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/** Stock of a part in a warehouse at the end of a month (table StockNum). */
@Entity
@Table(name = "StockNum")
@EntityKey(fields = { "CorpNo_", "YM_", "CWCode_", "PartCode_" }, corpNo = true)
@Getter
@Setter
public class Stocknum extends CustomEntity {
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "YM_")
    private String YM_;
    @Column(name = "CWCode_")
    private String CWCode_;
    @Column(name = "PartCode_")
    private String PartCode_;
    // There is one row per corp, month YM_, warehouse and part. TAppStockCW.stocks reads the
    // latest month that is not after the current one.
    @Column(name = "Stock_")
    private Double Stock_;
}
