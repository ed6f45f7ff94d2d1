/*
 * Maps one row of table OrdH to an entity whose Lombok getters and setters are generated, keyed by
 * corp and TBNo_ so each order number occurs once per corp. The nested MakeTBEnum lists the
 * document types an order can be turned into, though the MakeTB_ field itself is stored as a plain
 * String. The class also carries one static lookup, getBOML1, that reads bill-of-materials rows
 * through a query rather than through the entity layer.
 */
package site.diteng.common.ord.entity;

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

    // UID_ is the JPA identity, separate from the corp and TBNo_ business key.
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
    // MakeTB_ is typed String, not MakeTBEnum, so the compiler does not limit it to the three
    // listed values.
    @Column(name = "MakeTB_")
    private String MakeTB_;
    @Column(name = "MakeDate_")
    private Datetime MakeDate_;
    @Column(name = "SyncStatus_")
    private Integer SyncStatus_;
    @Column(name = "TBDate_")
    private Datetime TBDate_;
    // OutDate_ is a Datetime here, while the lines' OutDate_ is a FastDate.
    @Column(name = "OutDate_")
    private Datetime OutDate_;
    @Column(name = "LineCode_")
    private String LineCode_;
    @Column(name = "WHCode_")
    private String WHCode_;
    @Column(name = "ManageNo_")
    private String ManageNo_;
    @Column(name = "Currency_")
    private String Currency_;
    @Column(name = "SalesScale_")
    private String SalesScale_;
    @Column(name = "OrderNo_")
    private String OrderNo_;

    /** The first-level bill of materials of the product (for the customer, else the common one). */
    public static cn.cerc.db.core.DataSet getBOML1(cn.cerc.db.core.IHandle handle, String cusCode, String partCode) {
        // Builds a read-only query over BOML1 filtered by the handle's corp and partCode, opens
        // it, and returns the query itself as the DataSet; with no matching rows the caller gets
        // an empty set, never null.
        cn.cerc.db.mysql.MysqlQuery query = new cn.cerc.db.mysql.MysqlQuery(handle);
        query.add("select * from %s", "BOML1");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).build();
        query.openReadonly();
        return query;
    }
    @Column(name = "TemplateNo_")
    private String TemplateNo_;
    @Column(name = "AddressCode_")
    private String AddressCode_;
    @Column(name = "FastMail_")
    private String FastMail_;
    @Column(name = "Logistics_")
    private String Logistics_;
    @Column(name = "SalesCode_")
    private String SalesCode_;
}
