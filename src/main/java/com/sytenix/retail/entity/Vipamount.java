/*
 * Holds one monthly member balance row, keyed by company, year-month and card number. The row
 * carries an opening receivable, the month's additions, returns, collections and adjustments, and
 * a closing receivable. The class computes no amount, so any relation between the opening,
 * movement and closing figures is kept by whatever code fills it. The unique index
 * CorpNo_YM_CardNo allows only one row per company, month and card, so a second row with the same
 * three values conflicts at that index.
 */
package com.sytenix.retail.entity;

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

/**
 * 会员余额月结表
 */
@Component
@Entity
@Table(name = "vipamount", indexes = { //
        @Index(name = "PRIMARY", columnList = "UID_", unique = true) //
        , @Index(name = "CorpNo_YM_CardNo", columnList = "CorpNo_,YM_,CardNo_"
                , unique = true) //
})
@SqlServer(type = SqlServerType.Mysql)
@Description("会员余额月结表")
public class Vipamount extends CustomEntity {

    // UID_ 自动生成ID
    @Id
    @GeneratedValue
    @Column(name = "自动生成ID", length = 11, nullable = false)
    private Integer UID_;

    // CorpNo_ 公司别
    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    // CusCode_ 客户代码
    @Column(name = "客户代码", length = 10)
    private String CusCode_;

    //CardNo_ 会员卡号
    @Column(name="会员卡号", length = 10, nullable = false)
    private String CardNo_;

    // YM_ 统计年月
    @Column(name = "统计年月", length = 10, nullable = false)
    private Integer YM_;

    // InitAmount_ 起初应收
    @Column(name = "起初应收", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double InitAmount_;

    // AddAmount_ 应收增加
    @Column(name = "应收增加", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double AddAmount_;

    // BackAmount_ 退货金额
    @Column(name = "退货金额", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double BackAmount_;

    // ActualAmount_ 实际收款
    @Column(name = "实际收款", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double ActualAmount_;

    // AdjAmount_ 调整金额
    @Column(name = "调整金额", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double AdjAmount_;

    // EndAmount_ 期末应收
    @Column(name = "期末应收", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double EndAmount_;

    // Remark_ 备注
    @Column(name = "备注", length = 100)
    private String Remark_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    // CusCode_ is the only optional identifier here. A row is still identified by company, month
    // and card when this returns null.
    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String cusCode_) {
        CusCode_ = cusCode_;
    }

    public String getCardNo_() {
        return CardNo_;
    }

    public void setCardNo_(String cardNo_) {
        CardNo_ = cardNo_;
    }

    // YM_ is an Integer with no format or range check, and any value set here becomes part of the
    // unique key.
    public Integer getYM_() {
        return YM_;
    }

    public void setYM_(Integer yM_) {
        YM_ = yM_;
    }

    // A new instance holds null in each amount field. The 0.0000 in @Describe is declared only as
    // the column default and is never assigned to the Java field.
    public Double getInitAmount_() {
        return InitAmount_;
    }

    // Each amount column is declared with precision 18 and scale 4, keeping four decimals, while
    // the Java field is a Double.
    public void setInitAmount_(Double initAmount_) {
        InitAmount_ = initAmount_;
    }

    public Double getAddAmount_() {
        return AddAmount_;
    }

    public void setAddAmount_(Double addAmount_) {
        AddAmount_ = addAmount_;
    }

    public Double getBackAmount_() {
        return BackAmount_;
    }

    public void setBackAmount_(Double backAmount_) {
        BackAmount_ = backAmount_;
    }

    public Double getActualAmount_() {
        return ActualAmount_;
    }

    public void setActualAmount_(Double actualAmount_) {
        ActualAmount_ = actualAmount_;
    }

    public Double getAdjAmount_() {
        return AdjAmount_;
    }

    public void setAdjAmount_(Double adjAmount_) {
        AdjAmount_ = adjAmount_;
    }

    // Returned as stored. Setting the other amounts does not update EndAmount_; it changes only
    // through setEndAmount_.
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

}
