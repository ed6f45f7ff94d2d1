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
@Table(name = "p_business_template_h")
@EntityKey(fields = { "business_code_" }, corpNo = true)
@Getter
@Setter
public class BusinessTemplateHeadEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "bus_type_")
    private BusinessOrderNoEntity.BusTypeEnum bus_type_;
    @Column(name = "Name_")
    private String Name_;
}
