package site.diteng.common.qc.entity;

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
@Table(name = "qc_check_registerh")
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Getter
@Setter
public class QCCheckRegisterHEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "Status_")
    private Integer Status_;
    @Column(name = "fail_num_")
    private Double fail_num_;
    @Column(name = "Src_no_")
    private String Src_no_;
    @Column(name = "Src_it_")
    private String Src_it_;
    @Column(name = "Tb_no_")
    private String Tb_no_;
}
