/*
 * Maps one row of the MySQL table cashdutyh, a cashier duty handover sheet, to a Spring component
 * entity with a getter and setter per column. Each row holds a corp, document type and number, the
 * handover time, a set of amounts from opening to closing balance, a remark, status flags, and
 * audit users and dates. The index CorpNo__2 keeps TBNo_ unique within one CorpNo_, and the
 * CorpNo_ index covers lookups by corp, then TBDate_, then TB_.
 */
package com.sytenix.retail.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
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

@Component
@Entity
@Table(name = "cashdutyh", indexes = { //
        @Index(name = "PRIMARY", columnList = "UID_", unique = true), //
        @Index(name = "CorpNo__2", columnList = "CorpNo_,TBNo_", unique = true), //
        @Index(name = "CorpNo_", columnList = "CorpNo_,TBDate_,TB_") //
})
@SqlServer(type = SqlServerType.Mysql)
@Description("收银值班交接表")
public class Cashdutyh extends CustomEntity {

    // UID_ starts as null in a new object, and @GeneratedValue leaves its value to be assigned
    // when the row is inserted.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "单别", length = 4, nullable = false)
    private String TB_;

    // Saving a second row with the same CorpNo_ and TBNo_ is rejected by the unique index
    // CorpNo__2.
    @Column(name = "单号", length = 20, nullable = false)
    private String TBNo_;

    // TBDate_ is the handover time by its label, separate from AppDate_, the filing date.
    @Column(name = "交接时间", nullable = false, columnDefinition = "datetime")
    private Datetime TBDate_;

    // All seven amount columns keep up to 18 digits with 4 after the point, while the Java side
    // holds them as Double. Their labels read opening balance, turnover, cash received, other
    // received, gift total, other discounts and closing balance.
    @Column(name = "期初余额", precision = 18, scale = 4, nullable = false)
    private Double InitAmount_;

    @Column(name = "本期营业额", precision = 18, scale = 4, nullable = false)
    private Double OriAmount_;

    @Column(name = "现金收款", precision = 18, scale = 4, nullable = false)
    private Double CashAmount_;

    @Column(name = "其它收款", precision = 18, scale = 4, nullable = false)
    private Double OtherAmount_;

    @Column(name = "赠品合计", precision = 18, scale = 4, nullable = false)
    private Double FreeAmount_;

    @Column(name = "其它优惠", precision = 18, scale = 4, nullable = false)
    private Double PreAmount_;

    @Column(name = "期末余额", precision = 18, scale = 4, nullable = false)
    private Double EndAmount_;

    // Remark_ is declared not null, so a record with no remark still needs a value.
    @Column(name = "备注", length = 50, nullable = false)
    private String Remark_;

    @Column(name = "单据状态", length = 11, nullable = false)
    private Integer Status_;

    // @Describe(def = "0") gives Final_ and Lock_ a default of 0, that is false; Status_ above has
    // no such default.
    @Column(name = "生效状态", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean Final_;

    @Column(name = "结账否", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean Lock_;

    // By their labels UpdateUser_ is the person taking over the shift and AppUser_ the person on
    // duty.
    @Column(name = "接班人员", length = 10, nullable = false)
    private String UpdateUser_;

    @Column(name = "更新日期", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "值班人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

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

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    // The amount getters return Double objects, which are null until set or loaded.
    public Double getInitAmount_() {
        return InitAmount_;
    }

    public void setInitAmount_(Double initAmount_) {
        InitAmount_ = initAmount_;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double oriAmount_) {
        OriAmount_ = oriAmount_;
    }

    public Double getCashAmount_() {
        return CashAmount_;
    }

    public void setCashAmount_(Double cashAmount_) {
        CashAmount_ = cashAmount_;
    }

    public Double getOtherAmount_() {
        return OtherAmount_;
    }

    public void setOtherAmount_(Double otherAmount_) {
        OtherAmount_ = otherAmount_;
    }

    public Double getFreeAmount_() {
        return FreeAmount_;
    }

    public void setFreeAmount_(Double freeAmount_) {
        FreeAmount_ = freeAmount_;
    }

    public Double getPreAmount_() {
        return PreAmount_;
    }

    public void setPreAmount_(Double preAmount_) {
        PreAmount_ = preAmount_;
    }

    public Double getEndAmount_() {
        return EndAmount_;
    }

    public void setEndAmount_(Double endAmount_) {
        EndAmount_ = endAmount_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer status_) {
        Status_ = status_;
    }

    // Final_ and Lock_ are Boolean objects, so these getters return null until a value is set or
    // loaded. Unboxing that null in a condition throws NullPointerException.
    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    public Boolean getLock_() {
        return Lock_;
    }

    public void setLock_(Boolean lock_) {
        Lock_ = lock_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }
}
