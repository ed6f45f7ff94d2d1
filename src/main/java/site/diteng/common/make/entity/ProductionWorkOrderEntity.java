/*
 * Maps one production work order per corp and tb_no_ in t_production_work_order on MySQL. The head
 * facts, such as customer, model, size, quantity, country, screen and dates, are plain columns.
 * Each of the six requirement groups is read and written as one whole DataRow in its own column.
 * The nested classes carry no Lombok annotations of their own, so the class-level @Getter and
 * @Setter give them no accessors.
 */
package site.diteng.common.make.entity;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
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
 * Production work order (生产评估单, TBType.PWO): status_ -1 void, 0 draft, 1 effective, 2 sent for approval.
 * The six requirement groups are each kept as one row (stored as JSON text) whose fields are those of the
 * nested classes below.
 */
@Entity
@Table(name = "t_production_work_order")
@SqlServer(type = SqlServerType.Mysql)
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Getter
@Setter
public class ProductionWorkOrderEntity extends CustomEntity {

    // The database assigns UID_ on insert (IDENTITY), while lookups go by the corp and tb_no_ key.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;
    // The column lengths limit the corp number to 10 characters and the document number to 20.
    @Column(name = "corp_no_", length = 10)
    private String corp_no_;
    @Column(name = "tb_no_", length = 20)
    private String tb_no_;
    @Column(name = "status_")
    private Integer status_;
    // tb_date_ and receive_date_ are Datetime values, so they hold a time as well as a day.
    @Column(name = "tb_date_")
    private Datetime tb_date_;
    @Column(name = "receive_date_")
    private Datetime receive_date_;
    @Column(name = "method_", length = 50)
    private String method_;
    @Column(name = "cus_code_", length = 50)
    private String cus_code_;
    // size_ and num_ are Doubles, so fractional sizes and quantities are allowed.
    @Column(name = "size_")
    private Double size_;
    @Column(name = "cus_model_", length = 50)
    private String cus_model_;
    @Column(name = "model_", length = 50)
    private String model_;
    @Column(name = "num_")
    private Double num_;
    @Column(name = "cus_brand_", length = 50)
    private String cus_brand_;
    @Column(name = "spec_", length = 100)
    private String spec_;
    @Column(name = "country_", length = 50)
    private String country_;
    @Column(name = "remark_", length = 255)
    private String remark_;
    @Column(name = "screen_", length = 100)
    private String screen_;
    // Each group is one value, so changing a single requirement means reading the DataRow, setting
    // the field and writing the whole row back.
    @Column(name = "spec_require_")
    private DataRow spec_require_;
    @Column(name = "function_interface_")
    private DataRow function_interface_;
    @Column(name = "smart_hardware_")
    private DataRow smart_hardware_;
    @Column(name = "exterior_")
    private DataRow exterior_;
    @Column(name = "art_attach_")
    private DataRow art_attach_;
    @Column(name = "packaging_requirement_")
    private DataRow packaging_requirement_;

    /** 规格要求 */
    public static class SpecRequireEntity {
        /**
         * The field prefixes show where each key belongs: sr_ in spec_require_, fi_ in
         * function_interface_, sh_ in smart_hardware_, e_ in exterior_, aa_ in art_attach_ and pr_
         * in packaging_requirement_.
         */
        private String sr_authentication_;
        private String sr_safety_;
        private String sr_li_yin_;
        private String sr_power_line_;
        private String sr_ccd_;
        private String sr_dolby_;
        private String sr_certificate_;
        private String sr_horn_;
        private String sr_image_text_;
        private String sr_language_;
    }

    /** 功能接口 */
    public static class FunctionInterfaceEntity {
        private String fi_tv_;
        private String fi_other_;
        private String fi_mainboard_solution_;
        private String fi_ohter_requirement_;
    }

    /** Smart硬件 */
    public static class SmartHardwareEntity {
        private String sh_ddr_;
        private String sh_flash_;
        private String sh_android_version_;
    }

    /** 外观 */
    public static class ExteriorEntity {
        private String e_color_require_;
        private String e_surface_shell_;
        private String e_rear_shell_;
        private String e_pedestal_;
        private String e_logo_;
        private String e_button_;
        private String e_cus_logo_style_;
    }

    /** 美工资料及附件资料 */
    public static class ArtAttachEntity {
        private String aa_rear_nameplate_;
        private String aa_warranty_card_;
        private String aa_instruction_;
        private String aa_remote_control_;
        private String aa_function_sticker_;
        private String aa_surface_shell_logo_;
        private String aa_battery_;
        private String aa_serial_number_;
    }

    /** 包装要求 */
    public static class PackagingRequirementEntity {
        private String pr_outer_box_;
        private String pr_inner_box_;
        private String pr_foam_;
        private String pr_packing_;
        private String pr_other_requirement_;
    }
}
