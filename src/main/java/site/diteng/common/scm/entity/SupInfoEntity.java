package site.diteng.common.scm.entity;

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
@Table(name = "supinfo")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Getter
@Setter
public class SupInfoEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "ShortName_")
    private String ShortName_;
    @Column(name = "帐套")
    private String CorpNo_;
    @Column(name = "厂商代码")
    private String Code_;
    @Column(name = "币别")
    private String Currency_;
    @Column(name = "税率")
    private Double TaxRate_;
    @Column(name = "互联帐套")
    private String VineCorp_;
}
