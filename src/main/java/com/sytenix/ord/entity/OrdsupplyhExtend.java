/*
 * Maps an extension of the sales quotation header to ordsupplyh_extend. Like the header, it is
 * keyed by CorpNo_ and TBNo_, so a quotation has at most one such row. It holds a product code,
 * contract quantity and price, completion progress and audit columns. The overridden onInsertPost
 * and onUpdatePost hooks run the base hook, then fill the company and audit stamps from the
 * IHandle session. A @Version column provides the row's optimistic-lock counter.
 */
package com.sytenix.ord.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * Only CorpNo_ and TBNo_ form the key and the unique index, and PartCode_ is not part of it. A
 * quotation therefore holds one extension row, whichever product it names.
 */
@Component
@Entity
@Table(name = OrdsupplyhExtend.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,TBNo_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Description("销售报价单单头附表")
public class OrdsupplyhExtend extends CustomEntity {
    // Referenced by @Table, so the table name is declared in one place and callers can reuse it.
    public static final String TABLE = "ordsupplyh_extend";
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;
    @Column(name = "企业代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "报价单号", length = 20, nullable = false)
    private String TBNo_;
    @Column(name = "商品编号", length = 18, nullable = false)
    private String PartCode_;
    @Column(name = "合同数量", length = 11, nullable = false)
    @Describe(def = "0")
    private Double ContractNum_;
    @Column(name = "合同单价", length = 18, scale = 4, nullable = false)
    @Describe(def = "0")
    private Double ContractOriUP_;
    // FinishNum_ records the completed quantity against ContractNum_, while Finish_ is a separate
    // integer completion state. Both default to 0.
    @Column(name = "完成数量", length = 11, nullable = false)
    @Describe(def = "0")
    private Double FinishNum_;
    @Column(name = "完成状态", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer Finish_;
    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;
    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;
    // Marked as the JPA @Version attribute, the standard optimistic-lock counter for this row.
    @Version
    @Column(name = "行版本号", length = 11, nullable = false)
    private Integer version_;
    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

    @Override
    public void onInsertPost(IHandle iHandle) {
        // The base hook runs first, so the assignments below override any values it sets for the
        // same fields.
        super.onInsertPost(iHandle);
        // CorpNo_ comes from the session on every insert, replacing any company number set by the
        // caller. The session user becomes both creator and updater.
        this.setCorpNo_(iHandle.getCorpNo());
        this.setUpdateUser_(iHandle.getUserCode());
        // Each stamp calls new Datetime() separately, so UpdateDate_ and AppDate_ may differ
        // slightly on the same insert.
        this.setUpdateDate_(new Datetime());
        this.setAppUser_(iHandle.getUserCode());
        this.setAppDate_(new Datetime());
    }

    @Override
    public void onUpdatePost(IHandle iHandle) {
        super.onUpdatePost(iHandle);
        // An update refreshes only the company and the update stamp. AppUser_ and AppDate_ keep
        // their insert values.
        this.setCorpNo_(iHandle.getCorpNo());
        this.setUpdateUser_(iHandle.getUserCode());
        this.setUpdateDate_(new Datetime());
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        PartCode_ = partCode_;
    }

    public Double getContractNum_() {
        return ContractNum_;
    }

    public void setContractNum_(Double contractNum_) {
        ContractNum_ = contractNum_;
    }

    public Double getContractOriUP_() {
        return ContractOriUP_;
    }

    public void setContractOriUP_(Double contractOriUP_) {
        ContractOriUP_ = contractOriUP_;
    }

    public Double getFinishNum_() {
        return FinishNum_;
    }

    public void setFinishNum_(Double finishNum_) {
        FinishNum_ = finishNum_;
    }

    public Integer getFinish_() {
        return Finish_;
    }

    public void setFinish_(Integer finish_) {
        Finish_ = finish_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }
}
