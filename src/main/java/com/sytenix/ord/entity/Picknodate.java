/*
 * Maps rows of the picking serial number table picknodate (拣货流水号表). Each row pairs a company, a
 * document type TB_ and a day with an integer PickingNo_. The class is plain getters and setters.
 */
package com.sytenix.ord.entity;

import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * Only UID_ carries an index, a unique one. CorpNo_, TB_ and Date_ have no index declared here.
 */
@Entity
@Table(name = "picknodate", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true)
})
@Component
@Description("拣货流水号表")
@SqlServer(type = SqlServerType.Mysql)
public class Picknodate extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "单别", length = 4, nullable = false)
    private String TB_;
    // Day stored as an Integer in YYMMDD form rather than a date type. A year part starting with 0
    // loses that digit, leaving a five-digit value.
    @Column(name = "日期(YYMMDD)", length = 11, nullable = false)
    private Integer Date_;
    @Column(name = "拣货号", length = 11, nullable = false)
    private Integer PickingNo_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public Integer getDate_() {
        return Date_;
    }

    public void setDate_(Integer date_) {
        Date_ = date_;
    }

    public Integer getPickingNo_() {
        return PickingNo_;
    }

    public void setPickingNo_(Integer pickingNo_) {
        PickingNo_ = pickingNo_;
    }
}
