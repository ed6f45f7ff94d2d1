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
@Table(name = "t_logistics_options")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Getter
@Setter
public class LogisticsOptionsEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "Value_")
    private String Value_;
    @Column(name = "Code_")
    private String Code_;
    @Column(name = "Tb_no_")
    private String Tb_no_;
    @Column(name = "Name_")
    private String Name_;
    @Column(name = "Tb_")
    private String Tb_;
}
