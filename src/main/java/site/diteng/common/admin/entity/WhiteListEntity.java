/*
 * Maps t_white_list, where each row is a driver or vehicle value marked enabled or disabled. The
 * database assigns the identity.
 */
package site.diteng.common.admin.entity;

import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/** A driver or vehicle (value_) on the platform's white list, enabled or not. */
@Entity
@Table(name = "t_white_list")
@SqlServer(type = SqlServerType.Mysql)
@Getter
@Setter
public class WhiteListEntity extends CustomEntity {

    /**
     * Type of value_, driver (司机) or vehicle (车辆).
     */
    public enum WhiteListTypeEnum {
        司机,
        车辆
    }

    /**
     * Whether the entry is disabled (停用) or enabled (启用).
     */
    public enum WhiteListStatusEnum {
        停用,
        启用
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "type_")
    private WhiteListTypeEnum type_;
    /**
     * value_ holds up to 50 characters.
     */
    @Column(name = "value_", length = 50)
    private String value_;
    @Column(name = "status_")
    private WhiteListStatusEnum status_;
}
