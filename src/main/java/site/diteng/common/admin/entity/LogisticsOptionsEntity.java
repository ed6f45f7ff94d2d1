/*
 * Maps logisticsoptions rows, coded name/value options attached to a document number of a corp and
 * keyed by corp, document number and code. On insert, tb_ is derived from tb_no_.
 */
package site.diteng.common.admin.entity;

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
@Table(name = "logisticsoptions")
@EntityKey(fields = { "corp_no_", "tb_no_", "code_" }, corpNo = true)
@Getter
@Setter
public class LogisticsOptionsEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "corp_no_")
    private String corp_no_;
    @Column(name = "value_")
    private String value_;
    @Column(name = "code_")
    private String code_;
    @Column(name = "tb_no_")
    private String tb_no_;
    @Column(name = "name_")
    private String name_;
    @Column(name = "tb_")
    private String tb_;

    /** The document type (TBType name) of the options: the two letters that start their document number. */
    @Override
    public void onInsertPost(IHandle handle) {
        // The parent hook runs first, then tb_ is overwritten from the document number.
        super.onInsertPost(handle);
        // tb_no_ must be set and at least two characters long before insert, or substring throws;
        // e.g. "AE0001" gives "AE".
        setTb_(tb_no_.substring(0, 2));
    }
}
