/*
 * Maps one quality-check category of a corp in qc_category_code on the MySQL server, keyed by
 * corp_no_ and code_, with UID_ assigned by the database. The column lengths limit code_ to 20 and
 * name_ to 50 characters.
 */
package site.diteng.common.qc.entity;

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

/**
 * Category of quality checks (检验类别) of a corp, by code; standard_ tells how its checked quantity counts.
 */
@Entity
@Table(name = "qc_category_code")
@SqlServer(type = SqlServerType.Mysql)
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
@Getter
@Setter
public class QCCategoryCodeEntity extends CustomEntity {

    public enum QCCategoryCodeStandard {
        /** 全检 */
        Full,
        /** 抽检（AQL）：合格时整批按采购数量计 */
        AQL;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "corp_no_", length = 10)
    private String corp_no_;
    @Column(name = "code_", length = 20)
    private String code_;
    @Column(name = "name_", length = 50)
    private String name_;
    // standard_ can be null on a row where it was never set, which is neither Full nor AQL.
    @Column(name = "standard_")
    private QCCategoryCodeStandard standard_;
}
