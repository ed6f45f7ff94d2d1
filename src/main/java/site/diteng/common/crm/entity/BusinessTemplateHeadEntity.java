/*
 * Maps table p_business_template_h: one business template per corp and code_. Its lines sit in
 * p_business_template_b under the same corp_no_ and code_. bus_type_ reuses
 * BusinessOrderNoEntity.BusTypeEnum.
 */
package site.diteng.common.crm.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "p_business_template_h")
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
@Getter
@Setter
public class BusinessTemplateHeadEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "bus_type_")
    private BusinessOrderNoEntity.BusTypeEnum bus_type_;
    @Column(name = "name_")
    private String name_;
    @Column(name = "sup_code_")
    private String sup_code_;
    @Column(name = "corp_no_")
    private String corp_no_;
    @Column(name = "code_")
    private String code_;
    @Column(name = "disable_")
    private Boolean disable_;
    @Column(name = "remark_")
    private String remark_;
    @Column(name = "template_description_")
    private String template_description_;
    @Column(name = "create_user_")
    private String create_user_;
    @Column(name = "create_time_")
    private Datetime create_time_;

    // A hook CustomEntity calls on insert; it stamps the creator with the handle's user and the
    // current time.
    @Override
    public void onInsertPost(IHandle handle) {
        // Assigned unconditionally, so any creator or time the caller set before the insert is
        // replaced.
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
    }
}
