package site.diteng.common.pdm.entity;

import cn.cerc.db.core.EntityKey;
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
    @Column(name = "来源")
    private PartSourceEnum PartSource_;
    @Column(name = "包装单位")
    private String BoxUnit_;
    @Column(name = "采购前置天数")
    private Integer PurFrontDay_;
}
