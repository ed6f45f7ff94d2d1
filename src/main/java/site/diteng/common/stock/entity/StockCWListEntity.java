/*
 * Maps a warehouse row whose columns carry Chinese names; the EntityKey names the Java fields
 * CorpNo_ and CWCode_, not those column names.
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

/** A warehouse of the corp (table stockcwlist), found by its code CWCode_. */
@Entity
@Table(name = "stockcwlist")
@EntityKey(fields = { "CorpNo_", "CWCode_" }, corpNo = true)
@Getter
@Setter
public class StockCWListEntity extends CustomEntity {
    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "帐套")
    private String CorpNo_;
    @Column(name = "仓别")
    private String CWCode_;
    // A warehouse with Disable_ set is left out of the lists of warehouses in use.
    @Column(name = "停用")
    private Boolean Disable_;
    @Column(name = "不需扫描")
    private Boolean NotScan_;
    // DefaultCW_ marks the warehouse taken when a product names none of its own.
    @Column(name = "默认仓别")
    private Boolean DefaultCW_;
    @Column(name = "仓别账号")
    private String CWAccount_;
    @Column(name = "备注")
    private String Remark_;
}
