/*
 * Holds one cargo order head record as a flat set of public fields. Each field is bound by @Column
 * to a column named by the Chinese label in its Javadoc. Most String fields start as empty
 * strings, most numeric fields as 0 or 0.0, and most Boolean flags as false, while several
 * Integer, Boolean, Datetime and String fields have no initializer and start as null. The
 * constructor then overwrites a group of these defaults. Because Java runs field initializers
 * before the constructor body, the constructor's values are the ones a new instance carries.
 * Callers read and assign the fields directly, since the class has no accessors or checks.
 */
package com.sytenix.ord.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;

import site.diteng.common.my.entity.BusinessMsgBindEntity;

/**
 * 订单信息父表
 */
public class CargoAppendHeadEntity extends CustomEntity {

    /** 托管公司 */
    @Column(name = "托管公司")
    public String sub_corp_no_ = "";
    /** 委托公司别 */
    @Column(name = "委托公司别")
    public String entrust_corp_no_ = "";
    /** 订单号 */
    @Column(name = "订单号")
    public String cargo_no_ = "";
    /** 客户编号 */
    @Column(name = "客户编号")
    public String cus_code_ = "";
    /** 客户简称 */
    @Column(name = "客户简称")
    public String cus_name_ = "";
    /** 客户渠道总比率 */
    @Column(name = "客户渠道总比率")
    public Double cus_ratios_ = 0.0;
    /** 父级订单号 */
    @Column(name = "父级订单号")
    public String cargo_parent_no_ = "";
    /** 下级物流订单数量 */
    @Column(name = "下级物流订单数量")
    public Integer son_count_;
    /** 下级物流订单完成数量 */
    @Column(name = "下级物流订单完成数量")
    public Integer son_finish_count;
    /** 对象单号 */
    @Column(name = "对象单号")
    public String obj_tb_no_ = "";
    /** 管理编号 */
    @Column(name = "管理编号")
    public String manage_no_ = "";
    /** 物流运输合同编号 */
    @Column(name = "物流运输合同编号")
    public String contract_no_ = "";
    /** 平台费率 */
    @Column(name = "平台费率")
    public Double contract_rate_ = 0.0;
    /** 货物类型编号 */
    @Column(name = "货物类型编号")
    public String type_goods_code_ = "";
    /** 货物类型 */
    @Column(name = "货物类型")
    public String type_goods_ = "";
    /** 运输料品 */
    @Column(name = "运输料品")
    public String code_ = "";
    /** 报价单号 */
    @Column(name = "报价单号")
    public String quote_no_ = "";
    /** 报价单序 */
    @Column(name = "报价单序")
    public Integer quote_it_;
    /** 出发地 */
    @Column(name = "出发地")
    public String depart_ = "";
    /** 目的地 */
    @Column(name = "目的地")
    public String destination_ = "";
    /** 总数量 */
    @Column(name = "总数量")
    public Double total_ = 0.0;
    /** 主单位 */
    @Column(name = "主单位")
    public String main_unit_ = "";
    /** 主单价 */
    @Column(name = "主单价")
    public Double unit_price_ = 0.0;
    /** 运单价 */
    @Column(name = "运单价")
    public Double waybill_unit_price_ = 0.0;
    /** 是否统一运单价 */
    @Column(name = "是否统一运单价")
    public Boolean unified_waybill_price_ = false;
    /** 副单位 */
    @Column(name = "副单位")
    public String deputy_unit_ = "";
    /** 副单价 */
    @Column(name = "副单价")
    public Double deputy_unit_price_ = 0.0;
    /** 换算值  */
    @Column(name = "换算值")
    public Double conversion_value_ = 0.0;
    /** 换算数量 */
    @Column(name = "换算数量")
    public Double number_conversion_ = 0.0;
    /** 货物价值 */
    @Column(name = "货物价值")
    public Double cargo_value_ = 0.0;
    /** 货物单价 */
    @Column(name = "货物单价")
    public Double cargo_unit_price_ = 0.0;
    /** 发货人姓名 */
    @Column(name = "发货人姓名")
    public String send_name_ = "";
    /** 发货人手机号 */
    @Column(name = "发货人手机号")
    public String send_phone_ = "";
    /** 修改后发货地址经度 */
    @Column(name = "修改后发货地址经度")
    public String risk_send_lon_ = "";
    /** 修改后发货地址纬度 */
    @Column(name = "修改后发货地址纬度")
    public String risk_send_lat_ = "";
    /** 修改后发货省 */
    @Column(name = "修改后发货省")
    public String risk_send_province_ = "";
    /** 修改后发货市 */
    @Column(name = "修改后发货市")
    public String risk_send_city_ = "";
    /** 修改后发货县 */
    @Column(name = "修改后发货县")
    public String risk_send_county_ = "";
    /** 修改后发货详细地址 */
    @Column(name = "修改后发货详细地址")
    public String risk_send_detail_ = "";
    /** 省（发货地） */
    @Column(name = "省（发货地）")
    public String send_province_ = "";
    /** 市（发货地）  */
    @Column(name = "市（发货地）")
    public String send_city_ = "";
    /** 县（发货地） */
    @Column(name = "县（发货地）")
    public String send_county_ = "";
    /** 详细地址（发货地） */
    @Column(name = "详细地址（发货地）")
    public String send_detail_ = "";
    /** 经度（发货地） */
    @Column(name = "经度（发货地）")
    public String send_lon_ = "";
    /** 纬度（发货地） */
    @Column(name = "纬度（发货地）")
    public String send_lat_ = "";
    /** 收货人姓名 */
    @Column(name = "收货人姓名")
    public String receive_name_ = "";
    /** 收货人手机号 */
    @Column(name = "收货人手机号")
    public String receive_phone_ = "";
    /** 修改后收货地址经度 */
    @Column(name = "修改后收货地址经度")
    public String risk_receive_lon_ = "";
    /** 修改后收货地址纬度 */
    @Column(name = "修改后收货地址纬度")
    public String risk_receive_lat_ = "";
    /** 修改后收货省 */
    @Column(name = "修改后收货省")
    public String risk_receive_province_ = "";
    /** 修改后收货市 */
    @Column(name = "修改后收货市")
    public String risk_receive_city_ = "";
    /** 修改后收货县 */
    @Column(name = "修改后收货县")
    public String risk_receive_county_ = "";
    /** 修改后收货详细地址 */
    @Column(name = "修改后收货详细地址")
    public String risk_receive_detail_ = "";
    /** 省（收货地） */
    @Column(name = "省（收货地）")
    public String receive_province_ = "";
    /** 市（收货地） */
    @Column(name = "市（收货地）")
    public String receive_city_ = "";
    /** 县（收货地） */
    @Column(name = "县（收货地）")
    public String receive_county_ = "";
    /** 详细地址（收货地） */
    @Column(name = "详细地址（收货地）")
    public String receive_detail_ = "";
    /** 经度（收货地） */
    @Column(name = "经度（收货地）")
    public String receive_lon_ = "";
    /** 纬度（收货地） */
    @Column(name = "纬度（收货地）")
    public String receive_lat_ = "";
    /** 装卸货点 */
    @Column(name = "装卸货点")
    public String load_unload_point_ = "";
    /** 总金额 */
    @Column(name = "总金额")
    public Double total_amount_ = 0.0;
    /** 货损率 */
    @Column(name = "货损率")
    public Double cargo_loss_rate_ = 0.0;
    /** 发货时间 */
    @Column(name = "发货时间")
    public Datetime send_date_time_;
    /** 预计时间 */
    @Column(name = "预计时间")
    public Datetime arrive_date_time_;
    /** 调度模式 */
    @Column(name = "调度模式")
    public Integer scheduling_mode_ = 0;
    /** 作业类型 */
    @Column(name = "作业类型")
    public Integer homework_type_ = 0;
    /** 物流订单状态 */
    @Column(name = "物流订单状态")
    public Integer cargo_status_ = 0;
    /** 完成状态 */
    @Column(name = "完成状态")
    public Integer settle_status_ = 0;
    /** 货运类型 */
    @Column(name = "货运类型")
    public Integer carry_type_ = 0;
    /** 发票状态 */
    @Column(name = "发票状态")
    public Integer invoice_status_;
    /** 发货模式 */
    @Column(name = "发货模式")
    public Integer shipping_mode_ = 0;
    /** 运输类型 */
    @Column(name = "运输类型")
    public Integer shipping_type_ = 1;
    /** 申请委托公司状态 */
    @Column(name = "申请委托公司状态")
    public Integer application_status_;
    /** 线路编号  */
    @Column(name = "线路编号")
    public String route_sn_ = "";
    /** 计划派车数量 */
    @Column(name = "计划派车数量")
    public Integer program_number_;
    /** 派车数量 */
    @Column(name = "派车数量")
    public Integer send_car_number_;
    /** 完成数量 */
    @Column(name = "完成数量")
    public Integer completions_number_;
    /** 运单价是否含税 */
    @Column(name = "运单价是否含税")
    public Boolean has_tax_ = false;
    /** 备注 */
    @Column(name = "备注")
    public String remark_ = "";
    /** 线路名称 */
    @Column(name = "线路名称")
    public String line_name_ = "";
    /** 货主用户代码 */
    @Column(name = "货主用户代码")
    public String owner_user_code_ = "";
    /** 车队长账号 */
    @Column(name = "车队长账号")
    public String captain_user_code_ = "";
    /** 车队长姓名 */
    @Column(name = "车队长姓名")
    public String captain_name_ = "";
    /** 车队长手机号 */
    @Column(name = "车队长手机号")
    public String captain_phone_ = "";
    /** 装点电子围栏 */
    @Column(name = "装点电子围栏")
    public String load_fence_code_ = "";
    /** 装点电子围栏 */
    @Column(name = "装点电子围栏")
    public String send_fence_ = "";
    /** 卸点电子围栏 */
    @Column(name = "卸点电子围栏")
    public String unload_fence_code_ = "";
    /** 卸点电子围栏 */
    @Column(name = "卸点电子围栏")
    public String receive_fence_ = "";
    /** 开启装点电子围栏 */
    @Column(name = "开启装点电子围栏")
    public Boolean enable_send_fence_ = false;
    /** 开启卸点电子围栏 */
    @Column(name = "开启卸点电子围栏")
    public Boolean enable_receive_fence_ = false;
    /**装点电子围栏形状(0圆形 1矩形 2多边形)*/
    @Column(name = "装点电子围栏形状(0圆形 1矩形 2多边形)")
    public Integer send_shape_;
    /**装点电子围栏半径(圆形用)*/
    @Column(name = "装点电子围栏半径(圆形用)")
    public Double send_radius_ = 0.0;
    /** 装点电子围栏范围 */
    @Column(name = "装点电子围栏范围")
    public String send_position_ = "";
    /**卸点电子围栏形状(0圆形 1矩形 2多边形)*/
    @Column(name = "卸点电子围栏形状(0圆形 1矩形 2多边形)")
    public Integer receive_shape_;
    /**卸点电子围栏半径(圆形用)*/
    @Column(name = "卸点电子围栏半径(圆形用)")
    public Double receive_radius_ = 0.0;
    /** 卸点电子围栏范围 */
    @Column(name = "卸点电子围栏范围")
    public String receive_position_ = "";
    /** 装货停留时间 */
    @Column(name = "装货停留时间")
    public Integer load_staying_;
    /** 卸货停留时间 */
    @Column(name = "卸货停留时间")
    public Integer unloading_staying_;
    /** 装卸货间隔时间 */
    @Column(name = "装卸货间隔时间")
    public Integer load_interval_time_;
    /** 运单装货时司机必须上传装货磅单  */
    @Column(name = "运单装货时司机必须上传装货磅单")
    public Boolean load_voucher_;
    /** 运单卸货时司机必须上传卸货磅单 */
    @Column(name = "运单卸货时司机必须上传卸货磅单")
    public Boolean unload_voucher_ = false;
    /** 仅仅在电子围栏内装货 */
    @Column(name = "仅在电子围栏内装货")
    public Boolean load_only_polygon_ = false;
    /** 仅仅在电子围栏内卸货 */
    @Column(name = "仅在电子围栏内卸货")
    public Boolean unload_only_polygon_ = false;
    /** 扫码接单快捷装货操作（开：扫码显示已装货；关：扫码显示已接单 ） */
    @Column(name = "扫码接单快捷装货操作（开：扫码显示已装货；关：扫码显示已接单 ）")
    public Boolean enable_scancode_ = false;
    /** 允许司机证件后补（开：允许司机接单前可不上传三证信息；关：司机接单时必须上传三证后才允许接单） */
    @Column(name = "允许司机证件后补（开：允许司机接单前可不上传三证信息；关：司机接单时必须上传三证后才允许接单）")
    public Boolean driver_ident_later_ = false;
    /** 校验电子围栏生成运单时运单价是否合理 */
    @Column(name = "校验电子围栏生成运单时运单价是否合理")
    public Boolean arrange_price_check_ = false;
    /** 装卸类型 */
    @Column(name = "装卸类型")
    public Integer load_type_;
    /** 装货别名 */
    @Column(name = "装货别名")
    public String loading_alias_ = "";
    /** 卸货别名 */
    @Column(name = "卸货别名")
    public String unloading_alias_ = "";
    /** 最高配载 */
    @Column(name = "最高配载")
    public Double max_load_ = 0.0;
    /** 发布方式 */
    @Column(name = "发布方式")
    public Integer release_mode_;
    /** 业务类型 */
    @Column(name = "业务类型")
    public BusinessMsgBindEntity.BusinessType business_type_;
    /** 计价规则 */
    @Column(name = "计价规则")
    public Integer billing_rules_;
    /** 抹零规则 */
    @Column(name = "抹零规则")
    public Integer zero_wiping_rules_;
    /** 关联货集码 */
    @Column(name = "关联货集码")
    public Integer goods_collection_code_;
    /** 分成比例 */
    @Column(name = "分成比例")
    public Double shared_ratio_ = 0.0;
    /** 启用 */
    @Column(name = "启用")
    public Integer enable_ = 1;
    /** 货源备注 */
    @Column(name = "货源备注")
    public String origin_remark_ = "";
    /** 互联供应商代码 */
    @Column(name = "互联供应商代码")
    public String obj_code_ = "";
    /** 装点经纬度 */
    @Column(name = "装点经纬度")
    public String send_lonlat_ = "";
    /** 卸点经纬度 */
    @Column(name = "卸点经纬度")
    public String receive_lonlat_;
    /** 新增货物大类 */
    @Column(name = "新增货物大类")
    public String type_goods_add_;
    /** 新增货物小类 */
    @Column(name = "新增货物小类")
    public String code_add_;
    /** 是否来自发布 */
    @Column(name = "是否来自发布")
    public Boolean from_publish_ = false;
    /** 地址信息 */
    @Column(name = "地址信息")
    public String address_info_;
    /** 订单总质量(吨) */
    @Column(name = "订单总质量(吨)")
    public Double total_weight_;


    /**
     * Sets the starting values for a newly built order head. Fields it does not touch keep their
     * declared values, so son_count_, quote_it_, invoice_status_, send_shape_ and receive_shape_
     * stay null, and enable_send_fence_ and enable_receive_fence_ stay false.
     */
    public CargoAppendHeadEntity(){
        // These lines turn on the scan-to-load shortcut, the load-only-inside-fence rule and the
        // loading slip requirement. A new order starts with all three on, even though
        // enable_scancode_ and load_only_polygon_ are declared false and load_voucher_ is declared
        // with no value, which means null.
        enable_scancode_ = true;
        load_only_polygon_ = true;
        load_voucher_ = true;
        // Sets unload_only_polygon_ to true, but leaves unload_voucher_ at its declared false. By
        // default, then, the driver must upload a loading slip but not an unloading slip.
        unload_only_polygon_ = true;
        // The loading stay, unloading stay and load interval each start at 120, in whatever unit
        // those columns use. All three Integer fields have no initializer, so without these lines
        // they would be null. A fresh head therefore reads load_staying_ == 120,
        // unloading_staying_ == 120 and load_interval_time_ == 120.
        load_staying_ = 120;
        unloading_staying_ = 120;
        load_interval_time_ = 120;
        // Repeats the declared empty-string values for the goods type code and goods type name, so
        // both are "" either way.
        type_goods_code_ = "";
        type_goods_ = "";
        // The main unit starts as the one-character text "0" rather than the empty string it is
        // declared with. The field is a String, so code that compares it must compare against "0"
        // and not the number 0.
        main_unit_ = "0";
        // release_mode_ has no initializer and would be null without this line; here it becomes 0.
        release_mode_ = 0;
        // Overrides the declared value of 1, so a new instance has shipping_type_ == 0. Code that
        // reads only the field declaration would take the wrong default; shipping_mode_ is
        // untouched and stays at its declared 0.
        shipping_type_ = 0;
        // The planned vehicle count starts at 1 instead of null. The related send_car_number_ and
        // completions_number_ are not set here and stay null.
        program_number_ = 1;
        // Switches the unified waybill price flag from its declared false to true, while
        // waybill_unit_price_ keeps its declared 0.0.
        unified_waybill_price_ = true;
        // The maximum load starts at 40.0 instead of the declared 0.0.
        max_load_ = 40.0;
        // total_weight_ has no initializer, so this line is what makes it 0.0 rather than null on
        // a new instance.
        total_weight_ = 0.0;
    }
}
