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
@Table(name = "vipcardno")
@EntityKey(fields = { "BrandCorpNo_", "CardNo_" }, corpNo = true)
@Getter
@Setter
public class VipCardEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "Status_")
    private Integer Status_;
    @Column(name = "VineCorp_")
    private String VineCorp_;
    @Column(name = "CusCode_")
    private String CusCode_;
    @Column(name = "Name_")
    private String Name_;
}
