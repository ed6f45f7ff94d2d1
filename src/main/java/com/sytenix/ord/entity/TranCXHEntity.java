/*
 * Maps one header row of the trancxh MySQL table. The row is a per-company document that carries a
 * customer code, a status, a confirmed flag and a block of cost, sale, profit and share figures.
 * Rows are keyed by company plus document number. Both write hooks take the company from the
 * handle, overwriting whatever was set on the entity. The insert hook stamps creator and updater
 * with the handle's user and the current time, while the update hook restamps only the updater.
 * Both hooks replace null numeric fields with defaults, and version_ is the JPA optimistic-lock
 * counter.
 */
package com.sytenix.ord.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.Utils;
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

import site.diteng.common.admin.entity.TBStatusEnum;

/**
 * With corpNo = true and corp_no_ leading the entity key, a key always includes the company. The
 * unique uk_corp_tbno index allows each document number only once per company. ix_corp_date is not
 * unique, so many documents may share a company and date.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = "trancxh", indexes = { //
        @Index(name = "PRIMARY", columnList = "UID_", unique = true), //
        @Index(name = "uk_corp_tbno", columnList = "corp_no_,tb_no_", unique = true), //
        @Index(name = "ix_corp_date", columnList = "corp_no_,tb_date_"), //
})
@SqlServer(type = SqlServerType.Mysql)
@Description("客户询价单-单头")
public class TranCXHEntity extends CustomEntity {
    // Same string as the @Table name, so a change to either must be made in both.
    public static final String TABLE = "trancxh";

    // Surrogate row id produced through @GeneratedValue; the business identity is the company and
    // document number pair declared in @EntityKey.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "单别", length = 4, nullable = false)
    private String tb_;

    // Unique only together with corp_no_, so two companies may each use the same number.
    @Column(name = "询价单号", length = 20, nullable = false)
    private String tb_no_;

    @Column(name = "单据日期", nullable = false, columnDefinition = "datetime")
    private Datetime tb_date_;

    // This column is not-null, like tb_, tb_no_, tb_date_, status_ and final_. Neither write hook
    // fills any of them, so they must already hold values before a write.
    @Column(name = "客户代码", length = 10, nullable = false)
    private String cus_code_;

    @Column(name = "单据状态", length = 11, nullable = false)
    private TBStatusEnum status_;

    @Column(name = "确认否", length = 1, nullable = false)
    private Boolean final_;

    // One of only three nullable columns here, along with model_code_ and quote_version_; its
    // setter shortens input to the column length.
    @Column(name = "备注", length = 100)
    private String remark_;

    // Precision 18 with scale 4 allows up to 14 digits before the point and 4 after. This and
    // every other numeric column below is declared not-null, which is why both write hooks turn
    // nulls into defaults.
    @Column(name = "材料成本汇总", precision = 18, scale = 4, nullable = false)
    private Double material_cost_;

    @Column(name = "其他成本汇总", precision = 18, scale = 4, nullable = false)
    private Double other_cost_;

    @Column(name = "人工成本汇总", precision = 18, scale = 4, nullable = false)
    private Double labor_cost_;

    @Column(name = "损耗率", precision = 18, scale = 4, nullable = false)
    private Double lose_rate_;

    @Column(name = "材料损耗", precision = 18, scale = 4, nullable = false)
    private Double loss_;

    @Column(name = "管理费用", precision = 18, scale = 4, nullable = false)
    private Double manage_cost_;

    @Column(name = "出口费", precision = 18, scale = 4, nullable = false)
    private Double out_cost_;

    @Column(name = "总成本", precision = 18, scale = 4, nullable = false)
    private Double total_cost_;

    @Column(name = "销售单价", precision = 18, scale = 4, nullable = false)
    private Double sale_ori_up_;

    @Column(name = "销售汇率", precision = 18, scale = 4, nullable = false)
    private Double sale_ex_rate_;

    @Column(name = "销售金额", precision = 18, scale = 4, nullable = false)
    private Double sale_amount_;

    @Column(name = "利润", precision = 18, scale = 4, nullable = false)
    private Double profit_;

    @Column(name = "利润率", precision = 18, scale = 4, nullable = false)
    private Double profit_rate_;

    @Column(name = "产品型号", length = 20)
    private String model_code_;

    @Column(name = "报价版本号", length = 10)
    private String quote_version_;

    @Column(name = "年订单量", precision = 18, scale = 4, nullable = false)
    private Double year_ord_num_;

    @Column(name = "材料占比", precision = 18, scale = 4, nullable = false)
    private Double material_rate_;

    @Column(name = "材料加损耗", precision = 18, scale = 4, nullable = false)
    private Double material_loss_cost_;

    @Column(name = "材料加损耗占比", precision = 18, scale = 4, nullable = false)
    private Double material_loss_rate_;

    @Column(name = "人工占比", precision = 18, scale = 4, nullable = false)
    private Double labor_rate_;

    @Column(name = "管理费用占比", precision = 18, scale = 4, nullable = false)
    private Double manage_rate_;

    @Column(name = "出口费占比", precision = 18, scale = 4, nullable = false)
    private Double out_rate_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // Marked with JPA @Version as the optimistic-lock counter, so its value is the one the
    // persistence layer compares on update.
    @Column(name = "版本号", length = 11, nullable = false)
    @Version
    private Integer version_;

    // Runs the parent hook first, then stamps company, creator and updater from the handle,
    // overwriting any values the caller set for these five fields. Each time field gets its own
    // new Datetime, so create_time_ and update_time_ can differ by the moment between the two
    // constructions. After that, every null numeric field is set to 0, except the exchange rate,
    // which is set to 1. Fields already holding a number, including an explicit 0, are left as
    // they are.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        // Taking the company from the handle means a record built or copied with another company's
        // number is still written under the current handle's company.
        setCorp_no_(handle.getCorpNo());
        setUpdate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());
        setCreate_user_(handle.getUserCode());
        setCreate_time_(new Datetime());

        // 验证基础数据null 数据给默认值
        if (this.material_cost_ == null) {
            this.setMaterial_cost_(0D);
        }
        if (this.other_cost_ == null) {
            this.setOther_cost_(0D);
        }
        if (this.labor_cost_ == null) {
            this.setLabor_cost_(0D);
        }
        if (this.lose_rate_ == null) {
            this.setLose_rate_(0D);
        }
        if (this.loss_ == null) {
            this.setLoss_(0D);
        }
        if (this.manage_cost_ == null) {
            this.setManage_cost_(0D);
        }
        if (this.out_cost_ == null) {
            this.setOut_cost_(0D);
        }
        if (this.total_cost_ == null) {
            this.setTotal_cost_(0D);
        }
        if (this.sale_ori_up_ == null) {
            this.setSale_ori_up_(0D);
        }
        if (this.sale_ex_rate_ == null) {
            // The rate defaults to 1 rather than 0 because 1 is the neutral factor: 12.5 × 1 stays
            // 12.5, whereas 0 would turn any product into 0.
            this.setSale_ex_rate_(1D);
        }
        if (this.sale_amount_ == null) {
            this.setSale_amount_(0D);
        }
        if (this.profit_ == null) {
            this.setProfit_(0D);
        }
        if (this.profit_rate_ == null) {
            this.setProfit_rate_(0D);
        }
        if (this.year_ord_num_ == null) {
            this.setYear_ord_num_(0d);
        }
        if (this.material_rate_ == null) {
            this.setMaterial_rate_(0d);
        }
        if (this.material_loss_cost_ == null) {
            this.setMaterial_loss_cost_(0d);
        }
        if (this.material_loss_rate_ == null) {
            this.setMaterial_loss_rate_(0d);
        }
        if (this.labor_rate_ == null) {
            this.setLabor_rate_(0d);
        }
        if (this.manage_rate_ == null) {
            this.setManage_rate_(0d);
        }
        if (this.out_rate_ == null) {
            this.setOut_rate_(0d);
        }

    }

    // Unlike the insert hook, this leaves create_user_ and create_time_ untouched, so the original
    // creator and creation time survive edits. corp_no_ is still overwritten, so a record saved
    // through a handle of a different company takes that company's number. The null-default block
    // repeats the insert block exactly, including the rate of 1, so any change to a default has to
    // be made in both.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        setCorp_no_(handle.getCorpNo());
        setUpdate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());

        // 验证基础数据null 数据给默认值
        if (this.material_cost_ == null) {
            this.setMaterial_cost_(0D);
        }
        if (this.other_cost_ == null) {
            this.setOther_cost_(0D);
        }
        if (this.labor_cost_ == null) {
            this.setLabor_cost_(0D);
        }
        if (this.lose_rate_ == null) {
            this.setLose_rate_(0D);
        }
        if (this.loss_ == null) {
            this.setLoss_(0D);
        }
        if (this.manage_cost_ == null) {
            this.setManage_cost_(0D);
        }
        if (this.out_cost_ == null) {
            this.setOut_cost_(0D);
        }
        if (this.total_cost_ == null) {
            this.setTotal_cost_(0D);
        }
        if (this.sale_ori_up_ == null) {
            this.setSale_ori_up_(0D);
        }
        if (this.sale_ex_rate_ == null) {
            // Same reasoning as on insert: a missing rate becomes the neutral factor 1, not 0.
            this.setSale_ex_rate_(1D);
        }
        if (this.sale_amount_ == null) {
            this.setSale_amount_(0D);
        }
        if (this.profit_ == null) {
            this.setProfit_(0D);
        }
        if (this.profit_rate_ == null) {
            this.setProfit_rate_(0D);
        }
        if (this.year_ord_num_ == null) {
            this.setYear_ord_num_(0d);
        }
        if (this.material_rate_ == null) {
            this.setMaterial_rate_(0d);
        }
        if (this.material_loss_cost_ == null) {
            this.setMaterial_loss_cost_(0d);
        }
        if (this.material_loss_rate_ == null) {
            this.setMaterial_loss_rate_(0d);
        }
        if (this.labor_rate_ == null) {
            this.setLabor_rate_(0d);
        }
        if (this.manage_rate_ == null) {
            this.setManage_rate_(0d);
        }
        if (this.out_rate_ == null) {
            this.setOut_rate_(0d);
        }

    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getTb_() {
        return tb_;
    }

    public void setTb_(String tb_) {
        this.tb_ = tb_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public String getCus_code_() {
        return cus_code_;
    }

    public void setCus_code_(String cus_code_) {
        this.cus_code_ = cus_code_;
    }

    public TBStatusEnum getStatus_() {
        return status_;
    }

    public void setStatus_(TBStatusEnum status_) {
        this.status_ = status_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        // Passes input through Utils.copy from position 1 for 100 characters, the same length the
        // remark column declares. This is the only setter in the class that alters its value.
        this.remark_ = Utils.copy(remark_, 1, 100);
    }

    public Double getMaterial_cost_() {
        return material_cost_;
    }

    public void setMaterial_cost_(Double material_cost_) {
        this.material_cost_ = material_cost_;
    }

    public Double getOther_cost_() {
        return other_cost_;
    }

    public void setOther_cost_(Double other_cost_) {
        this.other_cost_ = other_cost_;
    }

    public Double getLabor_cost_() {
        return labor_cost_;
    }

    public void setLabor_cost_(Double labor_cost_) {
        this.labor_cost_ = labor_cost_;
    }

    public Double getLose_rate_() {
        return lose_rate_;
    }

    public void setLose_rate_(Double lose_rate_) {
        this.lose_rate_ = lose_rate_;
    }

    public Double getLoss_() {
        return loss_;
    }

    public void setLoss_(Double loss_) {
        this.loss_ = loss_;
    }

    public Double getManage_cost_() {
        return manage_cost_;
    }

    public void setManage_cost_(Double manage_cost_) {
        this.manage_cost_ = manage_cost_;
    }

    public Double getOut_cost_() {
        return out_cost_;
    }

    public void setOut_cost_(Double out_cost_) {
        this.out_cost_ = out_cost_;
    }

    public Double getTotal_cost_() {
        return total_cost_;
    }

    public void setTotal_cost_(Double total_cost_) {
        this.total_cost_ = total_cost_;
    }

    public Double getSale_ori_up_() {
        return sale_ori_up_;
    }

    public void setSale_ori_up_(Double sale_ori_up_) {
        this.sale_ori_up_ = sale_ori_up_;
    }

    public Double getSale_ex_rate_() {
        return sale_ex_rate_;
    }

    public void setSale_ex_rate_(Double sale_ex_rate_) {
        this.sale_ex_rate_ = sale_ex_rate_;
    }

    public Double getSale_amount_() {
        return sale_amount_;
    }

    public void setSale_amount_(Double sale_amount_) {
        this.sale_amount_ = sale_amount_;
    }

    public Double getProfit_() {
        return profit_;
    }

    public void setProfit_(Double profit_) {
        this.profit_ = profit_;
    }

    public Double getProfit_rate_() {
        return profit_rate_;
    }

    public void setProfit_rate_(Double profit_rate_) {
        this.profit_rate_ = profit_rate_;
    }

    public String getModel_code_() {
        return model_code_;
    }

    public void setModel_code_(String model_code_) {
        this.model_code_ = model_code_;
    }

    public String getQuote_version_() {
        return quote_version_;
    }

    public void setQuote_version_(String quote_version_) {
        this.quote_version_ = quote_version_;
    }

    public Double getYear_ord_num_() {
        return year_ord_num_;
    }

    public void setYear_ord_num_(Double year_ord_num_) {
        this.year_ord_num_ = year_ord_num_;
    }

    public Double getMaterial_rate_() {
        return material_rate_;
    }

    public void setMaterial_rate_(Double material_rate_) {
        this.material_rate_ = material_rate_;
    }

    public Double getMaterial_loss_cost_() {
        return material_loss_cost_;
    }

    public void setMaterial_loss_cost_(Double material_loss_cost_) {
        this.material_loss_cost_ = material_loss_cost_;
    }

    public Double getMaterial_loss_rate_() {
        return material_loss_rate_;
    }

    public void setMaterial_loss_rate_(Double material_loss_rate_) {
        this.material_loss_rate_ = material_loss_rate_;
    }

    public Double getLabor_rate_() {
        return labor_rate_;
    }

    public void setLabor_rate_(Double labor_rate_) {
        this.labor_rate_ = labor_rate_;
    }

    public Double getManage_rate_() {
        return manage_rate_;
    }

    public void setManage_rate_(Double manage_rate_) {
        this.manage_rate_ = manage_rate_;
    }

    public Double getOut_rate_() {
        return out_rate_;
    }

    public void setOut_rate_(Double out_rate_) {
        this.out_rate_ = out_rate_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

}
