/*
 * Maps table vipcard: one membership card per corp and card code (key CorpNo_ plus Code_), tied to
 * a customer through CusCode_ and VineCorp_. DisAcountType_ picks one of the two schemes listed in
 * its enum.
 */
package site.diteng.common.crm.entity;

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

@Entity
@Table(name = "vipcard")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Getter
@Setter
public class VipCardEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "Status_")
    private Integer Status_;
    @Column(name = "VineCorp_")
    private String VineCorp_;
    @Column(name = "CusCode_")
    private String CusCode_;
    @Column(name = "Name_")
    private String Name_;
    @Column(name = "Code_")
    private String Code_;
    @Column(name = "Phone_")
    private String Phone_;
    @Column(name = "Address_")
    private String Address_;
    @Column(name = "Discount_")
    private Double Discount_;
    @Column(name = "DisAcountType_")
    private DisAcountTypeEnum DisAcountType_;
    @Column(name = "IntegralRate_")
    private Double IntegralRate_;
    @Column(name = "Exchange_")
    private Double Exchange_;
    @Column(name = "Values_")
    private Double Values_;
    @Column(name = "UseValues_")
    private Double UseValues_;

    /** How the card lowers its holder's price: a discount rate, or points for the amount spent. */
    public enum DisAcountTypeEnum {
        /**
         * The order of the constants sets their ordinals: 打折优惠 is 0 and 积分优惠 is 1.
         */
        打折优惠, 积分优惠
    }
}
