package site.diteng.common.person.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/**
 * The file of a student (有成助学计划) sent with a retail order BENo_ of the corp CusCorpNo_ to its
 * upstream corp CorpNo_, where CusCode_ is that corp as the upstream's customer; Final_ once checked.
 */
@Entity
@Table(name = "studentfile")
@EntityKey(fields = { "CusCorpNo_", "BENo_" }, corpNo = true)
@Getter
@Setter
public class StudentFileEntity extends CustomEntity {
    // UID_ is generated by the database (IDENTITY), so leave it unset on a new row.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "上游帐套")
    private String CorpNo_;
    @Column(name = "客户代码")
    private String CusCode_;
    @Column(name = "零售单号")
    private String BENo_;
    // CusCorpNo_ and BENo_ form the entity key with corpNo = true, so each order of a corp holds
    // at most one student file.
    @Column(name = "下单帐套")
    private String CusCorpNo_;
    @Column(name = "已审核")
    private Boolean Final_;
    @Column(name = "学生姓名")
    private String StudentName_;
    // 1 男, 2 女, 0 未知
    @Column(name = "性别")
    private Integer Sex_;
    @Column(name = "学生生日")
    private FastDate BirthDay_;
    @Column(name = "就读学校")
    private String School_;
    @Column(name = "年级")
    private Integer Grade_;
    // 所填年级与按年龄应读年级之差
    @Column(name = "年级差")
    private Integer GradeDiff_;
    @Column(name = "身份证号")
    private String IDNumber_;
    @Column(name = "家长姓名")
    private String ParentName_;
    @Column(name = "联系方式")
    private String Mobile_;
    // Area1_ to Area5_ go from province, city, county and town down to the detailed address;
    // Address_ is a separate column.
    @Column(name = "省")
    private String Area1_;
    @Column(name = "市")
    private String Area2_;
    @Column(name = "县")
    private String Area3_;
    @Column(name = "镇")
    private String Area4_;
    @Column(name = "详细地址")
    private String Area5_;
    @Column(name = "地址")
    private String Address_;

    /** The birthday is kept as a day, whatever time the value holds. */
    public void setBirthDay_(Datetime value) {
        // A null value clears the birthday rather than failing.
        this.BirthDay_ = value == null ? null : value.toFastDate();
    }
}
