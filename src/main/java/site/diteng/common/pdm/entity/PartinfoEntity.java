/*
 * Maps the PartInfo table to a product entity holding its codes, descriptions, classes, barcodes,
 * several price columns and flags, with Lombok accessors and a corp-plus-code key. Two nested
 * enums list the review states and the sources a product can have. getGoodUP picks one of the
 * price fields by a customer's price level and always returns a plain double, even when that
 * column is empty.
 */
package site.diteng.common.pdm.entity;

import site.diteng.common.crm.entity.CusInfoEntity;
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

/** A product of the corp (table PartInfo). */
@Entity
@Table(name = "PartInfo")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Getter
@Setter
public class PartinfoEntity extends CustomEntity {

    /** Review state of a product: new products wait for review. */
    public enum PartAudit {
        待审核,
        审核通过,
        审核不通过
    }

    /** Where the product comes from. */
    public enum PartSourceEnum {
        外购件,
        自制件,
        委外件,
        客供件
    }

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "帐套")
    private String CorpNo_;
    @Column(name = "商品编号")
    private String Code_;
    @Column(name = "品名")
    private String Desc_;
    @Column(name = "规格")
    private String Spec_;
    @Column(name = "单位")
    private String Unit_;
    // Typed as PartSourceEnum, so it can only hold one of that enum's four sources or null.
    @Column(name = "来源")
    private PartSourceEnum PartSource_;
    @Column(name = "包装单位")
    private String BoxUnit_;
    @Column(name = "采购前置天数")
    private Integer PurFrontDay_;
    @Column(name = "允许打折：1 允许")
    private Integer AllowDiscount_;
    @Column(name = "BoxNum_")
    private Double BoxNum_;
    @Column(name = "ListUP_")
    private Double ListUP_;
    @Column(name = "CostUP_")
    private Double CostUP_;
    // SelectProduct_forOrd offers only products whose Used_ is below 2.
    @Column(name = "Used_")
    private Integer Used_;
    @Column(name = "InUP_")
    private Double InUP_;
    @Column(name = "OutUP_")
    private Double OutUP_;
    @Column(name = "OutUP2_")
    private Double OutUP2_;
    @Column(name = "VipUP_")
    private Double VipUP_;
    @Column(name = "CWCode_")
    private String CWCode_;
    @Column(name = "Marque_")
    private String Marque_;
    @Column(name = "Class1_")
    private String Class1_;
    @Column(name = "Class2_")
    private String Class2_;
    @Column(name = "Class3_")
    private String Class3_;
    @Column(name = "Brand_")
    private String Brand_;
    @Column(name = "OldBarcode_")
    private String OldBarcode_;
    @Column(name = "Barcode_")
    private String Barcode_;
    @Column(name = "IDCode_")
    private String IDCode_;
    @Column(name = "BoxCode_")
    private String BoxCode_;
    @Column(name = "OverScale_")
    private Double OverScale_;
    @Column(name = "Volume_")
    private Double Volume_;
    @Column(name = "UPControl_")
    private String UPControl_;
    @Column(name = "EnSpec_")
    private String EnSpec_;
    @Column(name = "Remark_")
    private String Remark_;
    @Column(name = "EnDesc_")
    private String EnDesc_;
    // A Boolean wrapper, so an unset flag reads as null rather than false.
    @Column(name = "启用批号管理")
    private Boolean UseLotNumber_;

    /** The product's price at the customer's price level. */
    public double getGoodUP(CusInfoEntity.OutUPLevelEnum level) {
        // A null level falls back to OutUP_, so a customer without a level gets OutUP_; for
        // example, level ListUP_ returns ListUP_. The switch expression has no default, so Java
        // requires these four cases to cover every level, and a new level needs its own case here.
        Double value = switch (level == null ? CusInfoEntity.OutUPLevelEnum.OutUP_ : level) {
        case OutUP_ -> OutUP_;
        case OutUP2_ -> OutUP2_;
        case ListUP_ -> ListUP_;
        case InUP_ -> InUP_;
        };
        // An empty price column gives 0 instead of unboxing null. For example, level InUP_ with
        // InUP_ null returns 0.0.
        return value == null ? 0 : value;
    }
    @Column(name = "Weight_")
    private Double Weight_;
    @Column(name = "ModelCode_")
    private String ModelCode_;
    @Column(name = "DefaultCW_")
    private String DefaultCW_;
    @Column(name = "分类")
    private Integer Classify_;
    @Column(name = "说明网址")
    private String ReadmeUrl_;
}
