/*
 * Maps a row of the supplier table supinfo to an entity, one row per corp and supplier code, with
 * getters and setters generated by Lombok. The getters for CWCode_ and Contact_ are written by
 * hand and return Optional, so both null and an empty string read as absent. SupType names two
 * kinds of supplier: an ordinary one and a cloud-warehouse one. UID_ is the row's id, while the
 * entity key is the corp plus the supplier code.
 */
package site.diteng.common.scm.entity;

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
@Table(name = "supinfo")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Getter
@Setter
public class SupInfoEntity extends CustomEntity {

    /** The kind of supplier. */
    public enum SupType {
        /**
         * Declared first, so its ordinal is 0; adding a constant before it or reordering the
         * constants changes every ordinal.
         */
        普通供应商,
        /**
         * Declared second, so its ordinal is 1.
         */
        云仓供应商
    }


    // The @Id is this surrogate column, while the EntityKey is CorpNo_ plus Code_, so a supplier
    // has two identities.
    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "ShortName_")
    private String ShortName_;
    @Column(name = "帐套")
    private String CorpNo_;
    @Column(name = "厂商代码")
    private String Code_;
    @Column(name = "币别")
    private String Currency_;
    @Column(name = "税率")
    private Double TaxRate_;
    @Column(name = "互联帐套")
    private String VineCorp_;
    @Column(name = "Discount_")
    private Double Discount_;
    @Column(name = "CWCode_")
    private String CWCode_;
    @Column(name = "Depute_")
    private Boolean Depute_;
    @Column(name = "Name_")
    private String Name_;
    @Column(name = "InitAmount_")
    private Double InitAmount_;
    @Column(name = "Contact_")
    private String Contact_;
    @Column(name = "Address_")
    private String Address_;
    @Column(name = "Tel1_")
    private String Tel1_;
    @Column(name = "SalesCode_")
    private String SalesCode_;
    @Column(name = "InVine_")
    private Boolean InVine_;
    @Column(name = "ObjType_")
    private String ObjType_;
    @Column(name = "PayType_")
    private Integer PayType_;
    @Column(name = "AllowCreatePart_")
    private Boolean AllowCreatePart_;
    @Column(name = "Disable_")
    private Boolean Disable_;
    @Column(name = "GetLastUP_")
    private Boolean GetLastUP_;
    @Column(name = "Final_")
    private Boolean Final_;
    @Column(name = "Accredit_")
    private Integer Accredit_;
    @Column(name = "Remark_")
    private String Remark_;

    /** The supplier's default warehouse, when it has one. */
    public java.util.Optional<String> getCWCode_() {
        // Lombok generates no getter of its own when a method with this name exists, so callers
        // always receive an Optional here. For example, CWCode_ null or "" gives Optional.empty(),
        // and "W01" gives Optional.of("W01").
        return java.util.Optional.ofNullable(CWCode_).filter(value -> !value.isEmpty());
    }
    @Column(name = "PYCode_")
    private String PYCode_;
    @Column(name = "Mobile_")
    private String Mobile_;
    @Column(name = "Area1_")
    private String Area1_;
    @Column(name = "Area2_")
    private String Area2_;
    @Column(name = "Area3_")
    private String Area3_;
    @Column(name = "Area4_")
    private String Area4_;
    @Column(name = "Area5_")
    private String Area5_;
    @Column(name = "Longitude_")
    private String Longitude_;
    @Column(name = "Latitude_")
    private String Latitude_;
    @Column(name = "税别")
    private Integer TaxType_;

    /** The supplier's contact person, when it has one. */
    public java.util.Optional<String> getContact_() {
        // Works like getCWCode_: a null or empty Contact_ gives Optional.empty(), and any other
        // value is wrapped as it is.
        return java.util.Optional.ofNullable(Contact_).filter(value -> !value.isEmpty());
    }
}
