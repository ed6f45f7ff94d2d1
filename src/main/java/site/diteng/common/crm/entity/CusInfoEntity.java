package site.diteng.common.crm.entity;

import cn.cerc.db.core.EntityKey;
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
    @Column(name = "销售流程：0 批发，1 零售")
    private Integer SalesMode_;
    @Column(name = "默认折扣")
    private Double Discount_;
    @Column(name = "售价等级")
    private OutUPLevelEnum OutUPLevel_;
}
