/*
 * Maps one ARAPamount row, the balance of one object for one month, onto fields that entity code
 * reads and writes.
 */
package site.diteng.common.ar.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/** Receivable (TB_ AR) or payable (TB_ AP) of a customer / supplier in a month YM_ (yyyyMM). */
@Entity
@Table(name = "ARAPamount")
@SqlServer(type = SqlServerType.Mysql)
@EntityKey(fields = { "CorpNo_", "TB_", "ObjCode_", "YM_" }, corpNo = true)
@Getter
@Setter
public class Arapamount extends CustomEntity {

    // Identity assigned by the database on insert; rows are found by the entity key of corp, TB_,
    // object and month rather than by this number.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_", length = 10)
    private String CorpNo_;
    @Column(name = "TB_", length = 2)
    private String TB_;
    // Held as an integer, so months compare in calendar order, which the lte and later-month
    // conditions on YM_ rely on.
    @Column(name = "YM_")
    private Integer YM_;
    @Column(name = "ObjCode_", length = 10)
    private String ObjCode_;
    // Balance carried into the month; TAppCusBook uses it as the opening when the asked month has
    // its own row.
    @Column(name = "InitAmount_")
    private Double InitAmount_;
    @Column(name = "AddAmount_")
    private Double AddAmount_;
    @Column(name = "BackAmount_")
    private Double BackAmount_;
    @Column(name = "AdjAmount_")
    private Double AdjAmount_;
    @Column(name = "ActualAmount_")
    private Double ActualAmount_;
    // Closing balance; it becomes the opening of a later month that has no row of its own.
    @Column(name = "EndAmount_")
    private Double EndAmount_;
}
