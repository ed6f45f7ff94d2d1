/*
 * Maps table cusinfo, one customer per corp and code (key CorpNo_ plus Code_).
 * CurrencyRate.loadToMap collects the non-empty Currency_ values of these rows. SelectPartners
 * lists rows with Disable_ 0, searched by code or name, and the CusInfo page shows one record
 * read-only. VineCorp_ holds the customer's own corp number, which MySupCorpInfo.open searches to
 * find the code under which a supplier corp keeps the current corp.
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

/** A customer of the corp (table cusinfo). */
@Entity
@Table(name = "cusinfo")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Getter
@Setter
public class CusInfoEntity extends CustomEntity {

    /** Which price of a product the customer buys at. */
    public enum OutUPLevelEnum {
        /**
         * Each constant is spelled like a product price field, e.g. OutUP2_; the order of
         * declaration fixes each level's ordinal.
         */
        OutUP_,
        OutUP2_,
        ListUP_,
        InUP_
    }

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "帐套")
    private String CorpNo_;
    @Column(name = "客户代码")
    private String Code_;
    @Column(name = "客户简称")
    private String ShortName_;
    @Column(name = "客户全称")
    private String Name_;
    // Per its column label, 0 means wholesale and 1 means retail.
    @Column(name = "销售流程：0 批发，1 零售")
    private Integer SalesMode_;
    @Column(name = "默认折扣")
    private Double Discount_;
    @Column(name = "售价等级")
    private OutUPLevelEnum OutUPLevel_;
    @Column(name = "业务人员")
    private String SalesCode_;
    // CurrencyRate.loadToMap skips an empty value, because its query filters on Currency_<>''.
    @Column(name = "币别")
    private String Currency_;
    @Column(name = "启用报价管控")
    private Boolean EnableQuoteControl_;
    @Column(name = "货运方式")
    private String FreightWay_;
    @Column(name = "共用报价客户")
    private String CommonCusCode_;
    @Column(name = "客户帐套")
    private String VineCorp_;
    @Column(name = "税率")
    private Double TaxRate_;
    @Column(name = "StockEntrustCorpNo_")
    private String StockEntrustCorpNo_;
    @Column(name = "Disable_")
    private Boolean Disable_;
    @Column(name = "ObjType_")
    private String ObjType_;
    @Column(name = "CusType_")
    private String CusType_;
    @Column(name = "SalesArea_")
    private String SalesArea_;
    @Column(name = "Mobile_")
    private String Mobile_;
    @Column(name = "Tel1_")
    private String Tel1_;
    @Column(name = "Address_")
    private String Address_;
    @Column(name = "GetLastUP_")
    private Boolean GetLastUP_;
    @Column(name = "Contact_")
    private String Contact_;
    @Column(name = "付款方式")
    private Integer PayType_;
}
