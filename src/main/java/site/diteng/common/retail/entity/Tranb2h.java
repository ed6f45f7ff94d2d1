package site.diteng.common.retail.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/** Head of a retail sale or return (table TranB2H). */
@Entity
@Table(name = "TranB2H")
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Getter
@Setter
public class Tranb2h extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    // Stored in column 帐套, while the field and the entity key use CorpNo_; the same applies to
    // TBNo_ (单号).
    @Column(name = "帐套")
    private String CorpNo_;
    @Column(name = "单别")
    private String TB_;
    @Column(name = "单号")
    private String TBNo_;
    @Column(name = "客户代码")
    private String CusCode_;
    @Column(name = "合计金额")
    private Double TOriAmount_;
    @Column(name = "状态")
    private Integer Status_;

    /** How a sale is paid (PayType_ is the ordinal): 0 cash on the spot, 1 on the customer's account. */
    public enum PayTypeEnum {
        /**
         * Stored as the ordinal, so the order must stay as it is: 现金 is 0 and 挂账 is 1. New kinds
         * go at the end.
         */
        现金,
        挂账
    }

    /** How cash is taken at the till (CashType_ is the ordinal). */
    public enum CashTypeEnum {
        /**
         * Ordinal as well: 现钞支付 is 0 and 扫码支付 is 1.
         */
        现钞支付,
        扫码支付
    }
    @Column(name = "lock_")
    private Boolean lock_;
    @Column(name = "BillNo_")
    private String BillNo_;
    @Column(name = "QRCode_")
    private String QRCode_;
}
