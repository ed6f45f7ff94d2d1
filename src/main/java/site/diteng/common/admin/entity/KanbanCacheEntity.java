/*
 * Maps kanbancache rows, each a dashboard figure with a code, a name and a number, kept per corp.
 * The database assigns the identity. Only Code_, Name_ and Num_ have accessors, so code reads and
 * writes just those three.
 */
package site.diteng.common.admin.entity;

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

/** A figure of the dashboard kept per corp under a code (the class that keeps it up to date). */
@Entity
@Table(name = "kanbancache")
@SqlServer(type = SqlServerType.Mysql)
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
public class KanbanCacheEntity extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;

    // Corp numbers are at most 10 characters, the same as Reportmsg.CorpNo_.
    @Column(length = 10)
    private String CorpNo_;

    @Column(length = 50)
    private String Code_;

    @Column(length = 50)
    private String Name_;

    // A column created from this definition keeps 14 integer digits and 4 decimals, so 1.23456 is
    // stored with four decimals.
    @Column(precision = 18, scale = 4)
    private Double Num_;

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        Num_ = num_;
    }
}
