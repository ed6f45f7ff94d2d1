/*
 * Maps OurInfo, one row per corp. It holds the corp's names, contact, phone, address, currency,
 * industry, product line, certification flag and four area levels. Its key is CorpNo_ alone,
 * without the corpNo flag that the other entities here set.
 */
package site.diteng.common.admin.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/** A corp of this program (table OurInfo). */
@Entity
@Table(name = "OurInfo")
@EntityKey(fields = { "CorpNo_" })
@Getter
@Setter
public class OurInfoEntity extends CustomEntity {
    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "帐套")
    private String CorpNo_;
    @Column(name = "简称")
    private String ShortName_;
    @Column(name = "全称")
    private String Name_;
    @Column(name = "联系人")
    private String Contact_;
    @Column(name = "电话")
    private String Tel_;
    @Column(name = "地址")
    private String Address_;
    @Column(name = "币别")
    private String Currency_;
    @Column(name = "ManagerPhone_")
    private String ManagerPhone_;
    // Holds one of the Original product lines, CSM or FPL.
    @Column(name = "产品线")
    private site.diteng.common.admin.other.Original Original_;
    // A Boolean, so it may be null as well as true or false.
    @Column(name = "已认证")
    private Boolean Authentication_;
    @Column(name = "行业")
    private String Industry_;
    @Column(name = "FastTel_")
    private String FastTel_;
    // 省、市、区县、街道
    @Column(name = "Area1_")
    private String Area1_;
    @Column(name = "Area2_")
    private String Area2_;
    @Column(name = "Area3_")
    private String Area3_;
    @Column(name = "Area4_")
    private String Area4_;
}
