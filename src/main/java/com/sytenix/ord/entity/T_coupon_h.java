/*
 * Maps the MySQL table t_coupon_h to a CustomEntity whose fields are reached through plain getters
 * and setters. Each row is a company's coupon definition with a title, a validity window, an issue
 * count and a status. Class_ and Config_ store, as text, the name of an execution class and its
 * configuration, but this class only holds them and never loads or parses either. No method
 * derives one field from another, so status, confirmation and dates are kept consistent only by
 * whoever sets them.
 */
package com.sytenix.ord.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * The three secondary indexes pair CorpNo_ with Code_, BeginDate_ and SrcUID_ in turn, and none is
 * unique, so the schema allows two headers with the same coupon number in one company.
 */
@Component
@Entity
@Table(name = "t_coupon_h", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
                @Index(name = "Index1_", columnList = "CorpNo_,Code_"),
                @Index(name = "Index2_", columnList = "CorpNo_,BeginDate_"),
                @Index(name = "Index3_", columnList = "CorpNo_,SrcUID_") })
@SqlServer(type = SqlServerType.Mysql)
public class T_coupon_h extends CustomEntity {

        @Id
        @GeneratedValue
        @Column(name = "主键", length = 11, nullable = false)
        private Integer UID_;

        @Column(name = "公司别", length = 10, nullable = false)
        private String CorpNo_;
        
        @Column(name = "优惠券编号", length = 20, nullable = false)
        private String Code_;

        @Column(name = "优惠券标题", length = 50, nullable = false)
        private String Subject_;

        // Both ends of the validity window are non-null datetimes. Index2_ covers BeginDate_, and
        // nothing here compares it with EndDate_.
        @Column(name = "生效时间", nullable = false, columnDefinition = "datetime")
        private Datetime BeginDate_;

        @Column(name = "失效时间", nullable = false, columnDefinition = "datetime")
        private Datetime EndDate_;

        @Column(name = "确认否", length = 1, nullable = false)
        @Describe(def = "0")
        private Boolean Final_;

        // The label names three states: 0 draft, 1 in effect and -1 void. Unlike Final_, this
        // column may be null, and it defaults to 0.
        @Column(name = "状态(0草稿1生效-1作废)", length = 11)
        @Describe(def = "0")
        private Integer Status_;

        @Column(name = "备注", length = 200)
        private String Remark_;

        // Issue quantity, non-null with a default of 0; it is a plain count and is not tied here
        // to any number of T_coupon_b rows.
        @Column(name = "发行数量", length = 11, nullable = false)
        @Describe(def = "0")
        private Integer Num_;

        // The execution class name stored here must fit in 30 characters.
        @Column(name = "执行类", length = 30, nullable = false)
        private String Class_;

        // Stored as a MySQL text column, up to 65,535 bytes, and nullable; its format is set by
        // whatever reads it.
        @Column(name = "配置参数", columnDefinition = "text")
        private String Config_;

        @Column(name = "更新人员", length = 10, nullable = false)
        private String UpdateUser_;

        @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
        private Datetime UpdateDate_;

        @Column(name = "建档人员", length = 10, nullable = false)
        private String AppUser_;

        @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
        private Datetime AppDate_;

        // A nullable source UID with a default of 0; Index3_ pairs it with CorpNo_ for lookups.
        @Column(name = "来源UID", length = 11)
        @Describe(def = "0")
        private Integer SrcUID_;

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

        public String getCode_() {
                return Code_;
        }

        public void setCode_(String code_) {
                Code_ = code_;
        }

        public String getSubject_() {
                return Subject_;
        }

        public void setSubject_(String subject_) {
                Subject_ = subject_;
        }

        public Datetime getEndDate_() {
                return EndDate_;
        }

        public void setEndDate_(Datetime endDate_) {
                EndDate_ = endDate_;
        }

        public Boolean getFinal_() {
                return Final_;
        }

        public void setFinal_(Boolean final_) {
                Final_ = final_;
        }

        public Integer getStatus_() {
                return Status_;
        }

        public void setStatus_(Integer status_) {
                Status_ = status_;
        }

        public String getRemark_() {
                return Remark_;
        }

        public void setRemark_(String remark_) {
                Remark_ = remark_;
        }

        public Integer getNum_() {
                return Num_;
        }

        public void setNum_(Integer num_) {
                Num_ = num_;
        }

        public String getClass_() {
                return Class_;
        }

        public void setClass_(String class_) {
                Class_ = class_;
        }

        public String getConfig_() {
                return Config_;
        }

        public void setConfig_(String config_) {
                Config_ = config_;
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

        public Integer getSrcUID_() {
                return SrcUID_;
        }

        public void setSrcUID_(Integer srcUID_) {
                SrcUID_ = srcUID_;
        }

        // The BeginDate_ accessors come last but work like the rest, returning the stored Datetime
        // as is.
        public Datetime getBeginDate_() {
                return BeginDate_;
        }

        public void setBeginDate_(Datetime beginDate_) {
                BeginDate_ = beginDate_;
        }
}
