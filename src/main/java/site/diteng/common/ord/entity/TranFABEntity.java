/*
 * Maps one line of table TranFAB to an entity, with Lombok generating its accessors. A line is
 * keyed by corp_no_, tb_no_ and it_, and its progress and kind are typed with the nested enums
 * FABFinishEnum and FABObjTypeEnum rather than held as plain strings or numbers.
 */
package site.diteng.common.ord.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/**
 * A line is unique per corp, tb_no_ and it_, so it_ must not repeat within one tb_no_.
 */
@Entity
@Table(name = "TranFAB")
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Getter
@Setter
public class TranFABEntity extends CustomEntity {

    /** What the line asks for: purchase or production. */
    public enum FABObjTypeEnum {
        采购,
        生产
    }

    /** Progress of the line. */
    public enum FABFinishEnum {
        未完成,
        已完成,
        已结案
    }

    @Id
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_")
    private String CorpNo_;
    // it_ is the line number inside the document named by tb_no_.
    @Column(name = "it_")
    private Integer it_;
    @Column(name = "part_code_")
    private String part_code_;
    @Column(name = "final_")
    private Boolean final_;
    // obj_no_ and obj_it_ form a document-and-line pair, in the same way as tb_no_ and it_;
    // obj_type_ tells whether the line asks for purchase or production.
    @Column(name = "obj_no_")
    private String obj_no_;
    @Column(name = "obj_it_")
    private Integer obj_it_;
    // finish_ holds a FABFinishEnum value, so only its three listed states fit this field.
    @Column(name = "finish_")
    private FABFinishEnum finish_;
    @Column(name = "tb_no_")
    private String tb_no_;
    @Column(name = "desc_")
    private String desc_;
    @Column(name = "spec_")
    private String spec_;
    @Column(name = "unit_")
    private String unit_;
    // num_, receive_num_, Num1_ and Rate1_ are boxed Doubles and may be null.
    @Column(name = "num_")
    private Double num_;
    @Column(name = "receive_num_")
    private Double receive_num_;
    @Column(name = "cw_code_")
    private String cw_code_;
    @Column(name = "ori_up_")
    private Double ori_up_;
    @Column(name = "ori_amount_")
    private Double ori_amount_;
    @Column(name = "remark_")
    private String remark_;
    @Column(name = "receive_date_")
    private Datetime receive_date_;
    @Column(name = "Unit1_")
    private String Unit1_;
    @Column(name = "Rate1_")
    private Double Rate1_;
    @Column(name = "Num1_")
    private Double Num1_;
    @Column(name = "finish_remark_")
    private String finish_remark_;
    @Column(name = "corp_no_")
    private String corp_no_;
    @Column(name = "obj_type_")
    private FABObjTypeEnum obj_type_;
}
