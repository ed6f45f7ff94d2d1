/*
 * Maps t_contrast_stockcw rows, keyed by corp and Code_ through @EntityKey with UID_ as the @Id,
 * and carries net_corp_no_ and net_cw_code_; Lombok generates the getters and setters.
 */
package site.diteng.common.stock.entity;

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
@Table(name = "t_contrast_stockcw")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Getter
@Setter
public class ContrastStockcwEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Long UID_;
    // Both values are boxed Strings and may be null.
    @Column(name = "net_corp_no_")
    private String net_corp_no_;
    @Column(name = "net_cw_code_")
    private String net_cw_code_;
}
