/*
 * Maps t_qrcode rows, each a named data string for a corp and code, with an expiration time, a
 * long flag, an order and a class field.
 */
package site.diteng.common.admin.entity;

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
@Table(name = "t_qrcode")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Getter
@Setter
public class QRCodeEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    @Column(name = "Data_")
    private String Data_;
    @Column(name = "Name_")
    private String Name_;
    // Each row carries both the expiration time and the IsLong_ flag; nothing here ties one to the
    // other.
    @Column(name = "ExpirationTime_")
    private Datetime ExpirationTime_;
    @Column(name = "IsLong_")
    private Boolean IsLong_;
    @Column(name = "Order_")
    private String Order_;
    @Column(name = "Class_")
    private String Class_;
}
