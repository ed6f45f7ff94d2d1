/*
 * Maps ReportMsg, one row per corp and analysis class. The database assigns the identity. Only
 * Data_ has an accessor, so code reads the stored json and nothing else through this class.
 */
package site.diteng.common.admin.entity;

import cn.cerc.db.core.Datetime;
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

/** The latest snapshot of one analysis (Class_) of a corp: its figures as DataSet json in Data_. */
@Entity
@Table(name = "ReportMsg")
@SqlServer(type = SqlServerType.Mysql)
@EntityKey(fields = { "CorpNo_", "Class_" }, corpNo = true)
public class Reportmsg extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    @Column(length = 10)
    private String CorpNo_;

    @Column(length = 50)
    private String Class_;

    // longtext, because a whole DataSet serialised as json can exceed an ordinary varchar.
    @Column(columnDefinition = "longtext")
    private String Data_;

    @Column
    private Integer ReportType_;

    @Column
    private Integer Sort_;

    @Column(length = 10)
    private String AppUser_;

    @Column
    private Datetime AppDate_;

    public String getData_() {
        return Data_;
    }
}
