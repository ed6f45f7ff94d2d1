package site.diteng.common.ord.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/** Head of a sales (OD) or production (MK) order (table OrdH). */
@Entity
@Table(name = "OrdH")
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Getter
@Setter
public class OrdHeadEntity extends CustomEntity {

    /** The document made from the order to supply it: purchase (DA), outsourcing (DB) or production (MK). */
    public enum MakeTBEnum {
        DA,
        DB,
        MK
    }

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "帐套")
    private String CorpNo_;
    @Column(name = "单别")
    private String TB_;
    @Column(name = "单号")
    private String TBNo_;
    @Column(name = "客户代码")
    private String CusCode_;
    @Column(name = "状态")
    private Integer Status_;
}
