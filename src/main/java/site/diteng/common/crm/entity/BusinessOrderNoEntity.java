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

/**
 * Keyed by order_no_ alone, with no corp, so an order number is unique across all corps.
 * create_corp_no_ records which corp made it.
 */
@Entity
@Table(name = "p_business_order_no")
@EntityKey(fields = { "order_no_" }, corpNo = false)
@Getter
@Setter
public class BusinessOrderNoEntity extends CustomEntity {

    /** Kind of business flow; stored as the ordinal. */
    public enum BusTypeEnum {
        /**
         * The stored value is the position, so new kinds go at the end and existing ones keep
         * their order.
         */
        销售业务,
        采购业务
    }

    /** Direction of the flow: forward orders and their changes, or the returning documents. */
    public enum TypeEnum {
        转单,
        转单变更,
        回单,
        回单变更
    }

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "bus_type_")
    private BusTypeEnum bus_type_;
    @Column(name = "type_")
    private TypeEnum type_;
    @Column(name = "order_no_")
    private String order_no_;
    @Column(name = "create_corp_no_")
    private String create_corp_no_;
}
