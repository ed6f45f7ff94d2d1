/*
 * Maps link_shop_info, the online shops linked to a corp, one row per corp and shop code. The
 * status_ field is a plain integer with no enum defined here.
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

/** An online shop linked to the corp (table link_shop_info). */
@Entity
@Table(name = "link_shop_info")
@EntityKey(fields = { "corp_no_", "shop_code_" }, corpNo = true)
@Getter
@Setter
public class LinkShopInfoEntity extends CustomEntity {
    // The key is set by the caller, not generated.
    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "帐套")
    private String corp_no_;
    @Column(name = "店铺代码")
    private String shop_code_;
    @Column(name = "店铺名称")
    private String shop_name_;
    @Column(name = "店主")
    private String owner_id_;
    @Column(name = "状态")
    private Integer status_;
}
