-- Tables of the sales, purchase and retail module, with the minimum rows needed to sign in.
-- Re-runnable: every table is created only when missing and the rows are inserted with INSERT IGNORE.
-- Load: mariadb -uroot -e "create database if not exists sytenix"; mariadb -uroot sytenix < schema.sql
--
-- Column names are the entity FIELD names (CorpNo_, TBNo_ ...); the @Column(name) of the entities is a
-- description. Enum fields are stored as their ordinal (int), Boolean fields as tinyint(1).
--
-- Table names: the entities name some tables in lower case (trademall, tranocb) while the SQL in the
-- code spells them in mixed case (TradeMall, TranOCB): the server keeps table names in lower case
-- (lower_case_table_names=1, set by scripts/services), so both spellings reach the same table.

SET NAMES utf8mb4;

-- ---------------------------------------------------------------------------------------------------
-- Entity tables (com.sytenix.ord.entity, com.sytenix.retail.entity)
-- ---------------------------------------------------------------------------------------------------

-- Coupon: 优惠券表（零售单临时优惠扫描使用）
CREATE TABLE IF NOT EXISTS `coupon` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` int(11) NOT NULL DEFAULT '0',
    `CardNo_` varchar(20) NULL,
    `TBNo_` varchar(20) NULL,
    `Code_` varchar(18) NOT NULL DEFAULT '',
    `Barcode_` varchar(18) NOT NULL DEFAULT '',
    `EndDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `Amount_` decimal(18,4) NOT NULL DEFAULT '0',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `UpdateUser_` varchar(10) NULL,
    `UpdateDate_` datetime NULL,
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `CorpNo_Code` (`CorpNo_`,`Code_`),
    UNIQUE KEY `CorpNo_Barcode` (`CorpNo_`,`Barcode_`),
    KEY `CorpNo_Status` (`CorpNo_`,`Status_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Ordsupplyb: 销售报价-单身
CREATE TABLE IF NOT EXISTS `ordsupplyb` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Desc_` varchar(100) NOT NULL DEFAULT '',
    `Spec_` varchar(250) NULL,
    `Unit_` varchar(4) NOT NULL DEFAULT '',
    `OriUP_` decimal(18,4) NOT NULL DEFAULT '0',
    `LastOriUp_` decimal(18,4) NULL,
    `BodyType_` int(11) NULL,
    `Warranty_` varchar(10) NULL,
    `LifeCycle_` varchar(10) NULL,
    `PriceChanges_` varchar(100) NULL,
    `ExUP_` decimal(18,4) NULL DEFAULT '0.0000',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Remark_` varchar(100) NULL,
    `DeliveryTime_` varchar(50) NULL,
    `MinNum_` int(11) NULL DEFAULT '0',
    `MaxNum_` int(11) NULL DEFAULT '999999',
    `FinishNum_` decimal(18,4) NULL DEFAULT '0',
    `BoxOriUP_` decimal(18,4) NULL DEFAULT '0.0000',
    `BoxExUP_` decimal(18,4) NULL DEFAULT '0.0000',
    `BoxUnit_` varchar(4) NULL,
    `BoxNum_` decimal(18,4) NULL DEFAULT '0.0000',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `CorpNo_` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Ordsupplyh: 销售报价-单头
CREATE TABLE IF NOT EXISTS `OrdSupplyH` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `ManageNo_` varchar(30) NULL,
    `Remark_` varchar(100) NULL,
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `CurrencyCode_` varchar(10) NULL,
    `CurrencyRate_` decimal(18,4) NULL DEFAULT '1.0000',
    `EndDate_` datetime NULL,
    `IsContract_` tinyint(1) NULL DEFAULT '0',
    `ContractAmount_` decimal(18,4) NULL DEFAULT '0',
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `CorpNo_` (`CorpNo_`,`TBNo_`),
    KEY `CorpNo__2` (`CorpNo_`,`TBDate_`,`TB_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- OrdsupplyhExtend: 销售报价单单头附表
CREATE TABLE IF NOT EXISTS `ordsupplyh_extend` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `ContractNum_` decimal(18,4) NOT NULL DEFAULT '0',
    `ContractOriUP_` decimal(18,4) NOT NULL DEFAULT '0',
    `FinishNum_` decimal(18,4) NOT NULL DEFAULT '0',
    `Finish_` int(11) NOT NULL DEFAULT '0',
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `version_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `CorpNo_` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Picknodate: 拣货流水号表
CREATE TABLE IF NOT EXISTS `picknodate` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT '',
    `Date_` int(11) NOT NULL DEFAULT '0',
    `PickingNo_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Printcwsorting: 仓别分拣打印表
CREATE TABLE IF NOT EXISTS `printcwsorting` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `CusCode_` varchar(10) NULL,
    `PrintCWAccount_` varchar(10) NOT NULL DEFAULT '',
    `PrintTimes_` int(11) NOT NULL DEFAULT '0',
    `PickingNo_` int(11) NULL DEFAULT '0',
    `Final_` tinyint(1) NULL DEFAULT '1',
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_TBNo_` (`CorpNo_`,`TBNo_`,`PrintCWAccount_`),
    KEY `IX_PrintCWAccount_` (`CorpNo_`,`PrintCWAccount_`),
    KEY `IX_PickingNo_` (`CorpNo_`,`PickingNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PurBatchBEntity: 采购批次单单身
CREATE TABLE IF NOT EXISTS `t_pur_batch_b` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `lot_no_` int(11) NOT NULL DEFAULT '0',
    `it_` int(11) NOT NULL DEFAULT '0',
    `part_code_` varchar(18) NOT NULL DEFAULT '',
    `num_` decimal(18,4) NOT NULL DEFAULT '0',
    `remark_` varchar(100) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `uk_corp_tb_lot_it` (`corp_no_`,`tb_no_`,`lot_no_`,`it_`),
    KEY `ix_corp_part_code` (`corp_no_`,`part_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PurBatchHEntity: 采购批次单单头
CREATE TABLE IF NOT EXISTS `t_pur_batch_h` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `lot_no_` int(11) NOT NULL DEFAULT '0',
    `tb_date_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `in_status_` tinyint(1) NOT NULL DEFAULT '0',
    `remark_` varchar(100) NULL,
    `update_user_` varchar(10) NOT NULL DEFAULT '',
    `update_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `create_user_` varchar(10) NOT NULL DEFAULT '',
    `create_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `version_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `uk_corp_tb_lot` (`corp_no_`,`tb_no_`,`lot_no_`),
    KEY `ix_corp_tb_date` (`corp_no_`,`tb_date_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Sales_commission_detail: 业务提成明细表
CREATE TABLE IF NOT EXISTS `sales_commission_detail` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `SalesCode_` varchar(10) NOT NULL DEFAULT '',
    `UserCode_` varchar(10) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `Desc_` varchar(100) NOT NULL DEFAULT '',
    `Spec_` varchar(250) NULL,
    `Unit_` varchar(4) NOT NULL DEFAULT '',
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OriUP_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Scale_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`UID_`),
    KEY `Index1_` (`CorpNo_`,`TBDate_`),
    KEY `Index2_` (`CorpNo_`,`TBNo_`),
    KEY `Index3_` (`CorpNo_`,`PartCode_`,`It_`),
    KEY `Index4_` (`CorpNo_`,`CusCode_`),
    KEY `Index5_` (`CorpNo_`,`SalesCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Sales_level_detail: 业务等级明细表
CREATE TABLE IF NOT EXISTS `sales_level_detail` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `YM_` int(11) NOT NULL DEFAULT '0',
    `SalesCode_` varchar(10) NOT NULL DEFAULT '',
    `Level_` int(11) NOT NULL DEFAULT '0',
    `ParentCode_` varchar(10) NULL,
    `Remark_` varchar(100) NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_Index1_` (`CorpNo_`,`YM_`),
    KEY `IX_Index2_` (`CorpNo_`,`SalesCode_`),
    KEY `IX_Index3_` (`CorpNo_`,`ParentCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Sales_level_total: 业务等级提成总表
CREATE TABLE IF NOT EXISTS `sales_level_total` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `YM_` int(11) NOT NULL DEFAULT '0',
    `SalesCode_` varchar(10) NOT NULL DEFAULT '',
    `Level_` int(11) NOT NULL DEFAULT '0',
    `ParentCode_` varchar(10) NOT NULL DEFAULT '',
    `Amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `Index1_` (`CorpNo_`,`YM_`),
    KEY `Index2_` (`CorpNo_`,`SalesCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Scanbcb: 出货条码扫描单身维护
CREATE TABLE IF NOT EXISTS `scanbcb` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `SBNo_` varchar(20) NOT NULL DEFAULT '',
    `BoxNo_` varchar(6) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `Brand_` varchar(10) NOT NULL DEFAULT '',
    `Desc_` varchar(100) NOT NULL DEFAULT '',
    `Spec_` varchar(250) NULL,
    `Unit_` varchar(4) NOT NULL DEFAULT '',
    `Num_` decimal(18,6) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Remark_` varchar(50) NULL,
    `UpdateKey_` varchar(38) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `CorpNo_` (`CorpNo_`,`SBNo_`,`BoxNo_`,`PartCode_`),
    KEY `IX_PartCode_` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Scanbch: 出货条码扫描单头维护
CREATE TABLE IF NOT EXISTS `scanbch` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `SBNo_` varchar(20) NOT NULL DEFAULT '',
    `BoxNo_` varchar(6) NOT NULL DEFAULT '',
    `ScanSite_` varchar(1) NOT NULL DEFAULT '',
    `ScanUser_` varchar(30) NOT NULL DEFAULT '',
    `ScanDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `TNum_` decimal(18,6) NOT NULL DEFAULT '0',
    `Wight_` decimal(18,6) NOT NULL DEFAULT '0',
    `WightUser_` varchar(10) NULL,
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `IsList_` tinyint(1) NOT NULL DEFAULT '0',
    `Remark_` varchar(50) NULL,
    `Remark1_` varchar(50) NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `UpdateKey_` varchar(38) NOT NULL DEFAULT '',
    `NetWeight_` decimal(18,6) NULL,
    `GrossWeight_` decimal(18,6) NULL,
    `Length_` decimal(18,6) NULL,
    `Width_` decimal(18,6) NULL,
    `Height_` decimal(18,6) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `CorpNo_` (`CorpNo_`,`SBNo_`,`BoxNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Shoppingcart: 购物车
CREATE TABLE IF NOT EXISTS `shoppingcart` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `UserCode_` varchar(10) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Desc_` varchar(100) NOT NULL DEFAULT '',
    `Spec_` varchar(250) NULL,
    `Unit_` varchar(4) NOT NULL DEFAULT '',
    `Num_` decimal(18,4) NOT NULL DEFAULT '0',
    `SpareNum_` decimal(18,4) NOT NULL DEFAULT '0',
    `GoodUP_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Discount_` decimal(18,6) NOT NULL DEFAULT '1.000000',
    `OriUP_` decimal(18,4) NOT NULL DEFAULT '0',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    `UPControl_` int(11) NOT NULL DEFAULT '0',
    `Remark_` varchar(100) NULL,
    `CWCode_` varchar(10) NULL,
    `CurStock_` decimal(18,4) NULL,
    `Unit1_` varchar(4) NULL,
    `Rate1_` decimal(18,6) NOT NULL DEFAULT '1.000000',
    `Num1_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `SPNo_` varchar(20) NULL,
    `BoxSales_` tinyint(1) NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `FK_shoppingcart_PartCode_` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- T_commission_sales_total: 业务奖金结算汇总表
CREATE TABLE IF NOT EXISTS `t_commission_sales_total` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Year_` int(11) NOT NULL DEFAULT '0',
    `SalesCode_` varchar(10) NOT NULL DEFAULT '',
    `SaleAmount_` decimal(18,4) NULL DEFAULT '0.0000',
    `Amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `DiffAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `TAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Remark_` varchar(100) NULL,
    `LastDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `Index_1` (`CorpNo_`,`Year_`,`SalesCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- T_coupon_b
CREATE TABLE IF NOT EXISTS `t_coupon_b` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `UseDate_` datetime NULL,
    `CusCode_` varchar(10) NULL,
    `VineCorp_` varchar(10) NULL,
    `Remark_` varchar(100) NULL,
    PRIMARY KEY (`UID_`),
    KEY `Index_1` (`CorpNo_`,`Code_`,`It_`),
    KEY `Index_2` (`CorpNo_`,`CusCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- T_coupon_h
CREATE TABLE IF NOT EXISTS `t_coupon_h` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(20) NOT NULL DEFAULT '',
    `Subject_` varchar(50) NOT NULL DEFAULT '',
    `BeginDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `EndDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Status_` int(11) NULL DEFAULT '0',
    `Remark_` varchar(200) NULL,
    `Num_` int(11) NOT NULL DEFAULT '0',
    `Class_` varchar(30) NOT NULL DEFAULT '',
    `Config_` text NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `SrcUID_` int(11) NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `Index1_` (`CorpNo_`,`Code_`),
    KEY `Index2_` (`CorpNo_`,`BeginDate_`),
    KEY `Index3_` (`CorpNo_`,`SrcUID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- T_oc_history_remark: 商家备注历史表
CREATE TABLE IF NOT EXISTS `t_oc_history_remark` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `Remark_` varchar(200) NULL,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_CorpNo_` (`CorpNo_`,`TBNo_`,`Remark_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- T_oc_notice_b
CREATE TABLE IF NOT EXISTS `t_oc_notice_b` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Desc_` varchar(100) NOT NULL DEFAULT '',
    `Spec_` varchar(250) NULL,
    `CWCode_` varchar(10) NOT NULL DEFAULT '',
    `Unit_` varchar(4) NOT NULL DEFAULT '',
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `SpareNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OriUP_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Final_` tinyint(1) NULL DEFAULT '0',
    `Remark_` varchar(100) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `Index1_` (`CorpNo_`,`TBNo_`,`It_`),
    KEY `Index2_` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- T_oc_notice_h
CREATE TABLE IF NOT EXISTS `t_oc_notice_h` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `OrderChannel_` varchar(30) NULL,
    `ShopCode_` varchar(30) NULL,
    `ShopName_` varchar(30) NULL,
    `ManageNo_` varchar(200) NULL,
    `CusCode_` varchar(10) NULL,
    `Remark_` varchar(200) NULL,
    `Area1_` varchar(100) NULL,
    `Area2_` varchar(100) NULL,
    `Area3_` varchar(100) NULL,
    `Area4_` varchar(100) NULL,
    `Area5_` varchar(100) NULL,
    `Address_` varchar(512) NULL,
    `Contact_` varchar(255) NULL,
    `Tel_` varchar(255) NULL,
    `PrintTimes_` int(11) NULL DEFAULT '0',
    `OwnerCode_` varchar(30) NULL,
    `QimenOaid_` varchar(128) NULL,
    `LogisticsCode_` varchar(10) NULL,
    `Logistics_` varchar(30) NULL,
    `FastMail_` varchar(100) NULL,
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `TOriAmount_` decimal(18,4) NULL DEFAULT '0.0000',
    `BuyerMessage_` varchar(200) NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `ErpPlatform_` varchar(10) NULL,
    `OrderType_` varchar(30) NULL,
    `BuyerNick_` varchar(30) NULL,
    PRIMARY KEY (`UID_`),
    KEY `Index1_` (`CorpNo_`,`TBDate_`),
    KEY `Index2_` (`CorpNo_`,`TBNo_`),
    KEY `Index3_` (`CorpNo_`,`ManageNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- T_order_history: 网单操作记录表
CREATE TABLE IF NOT EXISTS `t_order_history` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(30) NOT NULL DEFAULT '',
    `ManageNo_` varchar(300) NOT NULL DEFAULT '',
    `UserCode_` varchar(30) NOT NULL DEFAULT '',
    `Time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `Action_` varchar(100) NOT NULL DEFAULT '',
    `Content_` text NOT NULL,
    PRIMARY KEY (`UID_`),
    KEY `idx_corpNo_manageNo` (`CorpNo_`,`ManageNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- TmaterialsEntity: 物料分析表
CREATE TABLE IF NOT EXISTS `t_materials` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `pur_status_` int(11) NOT NULL DEFAULT '0',
    `part_code_` varchar(18) NOT NULL DEFAULT '',
    `req_num_` decimal(18,4) NOT NULL DEFAULT '0',
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    `update_user_` varchar(10) NOT NULL DEFAULT '',
    `update_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `create_user_` varchar(10) NOT NULL DEFAULT '',
    `create_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `version_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `uk_corp_tbno_code` (`corp_no_`,`tb_no_`,`part_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Trademall: 网单代发记录表
CREATE TABLE IF NOT EXISTS `trademall` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `SupCorpNo_` varchar(10) NOT NULL DEFAULT '',
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `AreaLevel_` int(11) NOT NULL DEFAULT '5',
    `Margin_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `MarAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `Remark_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `SupCorpNo_CorpNo_TBNo_` (`SupCorpNo_`,`CorpNo_`,`TBNo_`),
    KEY `IX_TBNo_` (`SupCorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tradequeue: 网单队列表
CREATE TABLE IF NOT EXISTS `tradequeue` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `AreaLevel_` int(11) NOT NULL DEFAULT '0',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `ProxyType_` int(11) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    KEY `Index1_` (`Status_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- TranCXBEntity: 客户询价单-单身
CREATE TABLE IF NOT EXISTS `trancxb` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `it_` int(11) NOT NULL DEFAULT '0',
    `proc_code_` varchar(11) NOT NULL DEFAULT '',
    `type_` int(11) NOT NULL DEFAULT '0',
    `desc_` varchar(100) NOT NULL DEFAULT '',
    `spec_` varchar(250) NULL,
    `unit_` varchar(4) NOT NULL DEFAULT '',
    `ass_num_` decimal(18,4) NOT NULL DEFAULT '0',
    `currency_` varchar(4) NOT NULL DEFAULT '',
    `ori_up_` decimal(18,4) NOT NULL DEFAULT '0',
    `tax_rate_` decimal(18,4) NOT NULL DEFAULT '0',
    `ex_rate_` decimal(18,4) NOT NULL DEFAULT '0',
    `amount_` decimal(18,4) NOT NULL DEFAULT '0',
    `remark_` varchar(100) NULL,
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `uk_corp_tbno_it` (`corp_no_`,`tb_no_`,`it_`),
    KEY `ix_corp_proc` (`corp_no_`,`proc_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- TranCXHEntity: 客户询价单-单头
CREATE TABLE IF NOT EXISTS `trancxh` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_` varchar(4) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `tb_date_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `cus_code_` varchar(10) NOT NULL DEFAULT '',
    `status_` int(11) NOT NULL DEFAULT '0',
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    `remark_` varchar(100) NULL,
    `material_cost_` decimal(18,4) NOT NULL DEFAULT '0',
    `other_cost_` decimal(18,4) NOT NULL DEFAULT '0',
    `labor_cost_` decimal(18,4) NOT NULL DEFAULT '0',
    `lose_rate_` decimal(18,4) NOT NULL DEFAULT '0',
    `loss_` decimal(18,4) NOT NULL DEFAULT '0',
    `manage_cost_` decimal(18,4) NOT NULL DEFAULT '0',
    `out_cost_` decimal(18,4) NOT NULL DEFAULT '0',
    `total_cost_` decimal(18,4) NOT NULL DEFAULT '0',
    `sale_ori_up_` decimal(18,4) NOT NULL DEFAULT '0',
    `sale_ex_rate_` decimal(18,4) NOT NULL DEFAULT '0',
    `sale_amount_` decimal(18,4) NOT NULL DEFAULT '0',
    `profit_` decimal(18,4) NOT NULL DEFAULT '0',
    `profit_rate_` decimal(18,4) NOT NULL DEFAULT '0',
    `model_code_` varchar(20) NULL,
    `quote_version_` varchar(10) NULL,
    `year_ord_num_` decimal(18,4) NOT NULL DEFAULT '0',
    `material_rate_` decimal(18,4) NOT NULL DEFAULT '0',
    `material_loss_cost_` decimal(18,4) NOT NULL DEFAULT '0',
    `material_loss_rate_` decimal(18,4) NOT NULL DEFAULT '0',
    `labor_rate_` decimal(18,4) NOT NULL DEFAULT '0',
    `manage_rate_` decimal(18,4) NOT NULL DEFAULT '0',
    `out_rate_` decimal(18,4) NOT NULL DEFAULT '0',
    `update_user_` varchar(10) NOT NULL DEFAULT '',
    `update_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `create_user_` varchar(10) NOT NULL DEFAULT '',
    `create_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `version_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `uk_corp_tbno` (`corp_no_`,`tb_no_`),
    KEY `ix_corp_date` (`corp_no_`,`tb_date_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- TranFOBEntity: 预测订单-单身
CREATE TABLE IF NOT EXISTS `tranfob` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `it_` int(11) NOT NULL DEFAULT '0',
    `part_code_` varchar(18) NOT NULL DEFAULT '',
    `desc_` varchar(100) NOT NULL DEFAULT '',
    `spec_` varchar(250) NOT NULL DEFAULT '',
    `unit_` varchar(4) NOT NULL DEFAULT '',
    `cw_code_` varchar(10) NOT NULL DEFAULT '',
    `num_` decimal(18,4) NOT NULL DEFAULT '0',
    `next_num_` decimal(18,4) NOT NULL DEFAULT '0',
    `nnext_num_` decimal(18,4) NOT NULL DEFAULT '0',
    `cur_stock_` decimal(18,4) NOT NULL DEFAULT '0',
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    `remark_` varchar(100) NOT NULL DEFAULT '',
    `version_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `corp_tbno_it` (`corp_no_`,`tb_no_`,`it_`),
    KEY `corp_tbno_part` (`corp_no_`,`tb_no_`,`part_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- TranFOHEntity: 预测订单-单头
CREATE TABLE IF NOT EXISTS `tranfoh` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `tb_date_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `manage_no_` varchar(30) NOT NULL DEFAULT '',
    `wh_code_` varchar(10) NOT NULL DEFAULT '',
    `status_` int(11) NOT NULL DEFAULT '0',
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    `sum_num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `to_da_` int(11) NOT NULL DEFAULT '0',
    `remark_` varchar(100) NOT NULL DEFAULT '',
    `update_user_` varchar(10) NOT NULL DEFAULT '',
    `update_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `create_user_` varchar(10) NOT NULL DEFAULT '',
    `create_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `version_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `uk_corp_tbno` (`corp_no_`,`tb_no_`),
    KEY `ix_corp_date` (`corp_no_`,`tb_date_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tranb1ChangeBEntity: 销售单变更单据-单身
CREATE TABLE IF NOT EXISTS `t_tranb1_change_b` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `it_` int(11) NOT NULL DEFAULT '0',
    `part_code_` varchar(18) NOT NULL DEFAULT '',
    `src_no_` varchar(20) NOT NULL DEFAULT '',
    `src_it_` int(11) NOT NULL DEFAULT '0',
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    `num_` decimal(18,4) NOT NULL DEFAULT '0',
    `price_` decimal(18,4) NOT NULL DEFAULT '0',
    `src_num_` decimal(18,4) NOT NULL DEFAULT '0',
    `src_price_` decimal(18,4) NOT NULL DEFAULT '0',
    `remark_` varchar(200) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `UK_tbNo_it` (`corp_no_`,`tb_no_`,`it_`),
    KEY `IX_partCode` (`corp_no_`,`part_code_`),
    KEY `IX_srcNo_srcIt` (`corp_no_`,`src_no_`,`src_it_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tranb1ChangeHEntity: 销售单变更单据-单头
CREATE TABLE IF NOT EXISTS `t_tranb1_change_h` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_` varchar(4) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `tb_date_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `cus_code_` varchar(10) NOT NULL DEFAULT '',
    `status_` int(11) NOT NULL DEFAULT '0',
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    `remark_` varchar(200) NULL,
    `update_user_` varchar(10) NOT NULL DEFAULT '',
    `update_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `create_user_` varchar(10) NOT NULL DEFAULT '',
    `create_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `version_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `UK_tbNo` (`corp_no_`,`tb_no_`),
    KEY `IX_tbDate_tb` (`corp_no_`,`tb_date_`,`tb_`),
    KEY `IX_cusCode_` (`corp_no_`,`cus_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tranbarcode: 报工扫描记录表
CREATE TABLE IF NOT EXISTS `tranbarcode` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `Barcode_` varchar(20) NOT NULL DEFAULT '',
    `ProcCode_` varchar(10) NULL,
    `OPNo_` varchar(20) NULL,
    `ABNo_` varchar(20) NULL,
    `BCNo_` varchar(20) NULL,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_Barcode_` (`CorpNo_`,`Barcode_`),
    KEY `IX_TBNo_` (`CorpNo_`,`TBNo_`),
    KEY `IX_OPNo_` (`CorpNo_`,`OPNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tranocb: 网单单身表
CREATE TABLE IF NOT EXISTS `tranocb` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Desc_` varchar(100) NOT NULL DEFAULT '',
    `Spec_` varchar(250) NULL,
    `Unit_` varchar(4) NOT NULL DEFAULT '',
    `Num_` decimal(18,4) NOT NULL DEFAULT '0',
    `IsFree_` tinyint(1) NOT NULL DEFAULT '0',
    `OriUP_` decimal(18,4) NOT NULL DEFAULT '0',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `GoodUP_` decimal(18,4) NULL DEFAULT '0.0000',
    `Margin_` decimal(18,4) NULL DEFAULT '0.0000',
    `MarginAmount_` decimal(18,4) NULL DEFAULT '0.0000',
    `Remark_` varchar(100) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_OrdB_1` (`CorpNo_`,`TBNo_`,`It_`),
    KEY `IX_OrdB_2` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tranoclogs: 网单操作日志表
CREATE TABLE IF NOT EXISTS `tranoclogs` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `CusCorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `Log_` varchar(255) NOT NULL DEFAULT '',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- TransabEntity: 销售单-单身
CREATE TABLE IF NOT EXISTS `transab` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Desc_` varchar(100) NOT NULL DEFAULT '',
    `Spec_` varchar(250) NOT NULL DEFAULT '',
    `Unit_` varchar(4) NOT NULL DEFAULT '',
    `GoodUP_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Discount_` decimal(18,2) NOT NULL DEFAULT '1.00',
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `SpareNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OriUP_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Remark_` varchar(200) NULL,
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `IsReturn_` tinyint(1) NOT NULL DEFAULT '0',
    `PurNo_` varchar(18) NOT NULL DEFAULT '',
    `PurIt_` int(11) NOT NULL DEFAULT '0',
    `Rate1_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Num1_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`UID_`),
    KEY `IX_CorpNo_` (`CorpNo_`,`TBNo_`,`It_`),
    KEY `IX_PartCode_` (`CorpNo_`,`PartCode_`),
    KEY `IX_PurNo_` (`CorpNo_`,`PurNo_`,`PurIt_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- TransahEntity: 销售单-单头
CREATE TABLE IF NOT EXISTS `transah` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `DeliveryDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `SupCorpNo_` varchar(10) NOT NULL DEFAULT '',
    `ManageNo_` varchar(50) NULL,
    `TOriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Remark_` varchar(100) NULL,
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `PrintTimes_` int(11) NULL DEFAULT '0',
    `QRCode_` varchar(30) NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_CorpNo_` (`CorpNo_`,`TBDate_`),
    KEY `IX_TBNo_` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Transerialnumber: 出货复检-条码记录表
CREATE TABLE IF NOT EXISTS `transerialnumber` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `SerialNumber_` varchar(20) NOT NULL DEFAULT '',
    `BoxNo_` varchar(6) NULL,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_CorpNo_` (`CorpNo_`,`SerialNumber_`),
    KEY `IX_AppDate_` (`CorpNo_`,`AppDate_`),
    KEY `IX_CorpNo_TBNo_` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tranxjb: 询价单-单身
CREATE TABLE IF NOT EXISTS `tranxjb` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Desc_` varchar(100) NOT NULL DEFAULT '',
    `Spec_` varchar(250) NOT NULL DEFAULT '',
    `Unit_` varchar(4) NOT NULL DEFAULT '',
    `Num_` decimal(18,4) NOT NULL DEFAULT '0',
    `MinUP_` decimal(18,4) NOT NULL DEFAULT '0',
    `MaxUP_` decimal(18,4) NOT NULL DEFAULT '0',
    `AvgUP_` decimal(18,4) NOT NULL DEFAULT '0',
    `Remark_` varchar(100) NULL,
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_CorpNo_` (`CorpNo_`,`TBNo_`,`It_`),
    KEY `IX_PartCode_` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tranxjh: 询价单-单头
CREATE TABLE IF NOT EXISTS `tranxjh` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `SupCode_` varchar(50) NOT NULL DEFAULT '',
    `ManageNo_` varchar(50) NULL,
    `Remark_` varchar(100) NULL,
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_CorpNo_` (`CorpNo_`,`TBDate_`),
    KEY `IX_TBNo_` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- YearReportEntity: 年统计表
CREATE TABLE IF NOT EXISTS `t_year_report` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `year_` int(11) NOT NULL DEFAULT '0',
    `tb_` varchar(4) NOT NULL DEFAULT '',
    `obj_code_` varchar(18) NOT NULL DEFAULT '',
    `num1_` decimal(18,4) NULL,
    `num2_` decimal(18,4) NULL,
    `num3_` decimal(18,4) NULL,
    `num4_` decimal(18,4) NULL,
    `num5_` decimal(18,4) NULL,
    `num6_` decimal(18,4) NULL,
    `num7_` decimal(18,4) NULL,
    `num8_` decimal(18,4) NULL,
    `num9_` decimal(18,4) NULL,
    `num10_` decimal(18,4) NULL,
    `num11_` decimal(18,4) NULL,
    `num12_` decimal(18,4) NULL,
    `total_num_` decimal(18,4) NULL,
    `update_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `update_user_` varchar(10) NOT NULL DEFAULT '',
    `create_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `create_user_` varchar(10) NOT NULL DEFAULT '',
    `version_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `Index1_` (`corp_no_`,`year_`,`tb_`,`obj_code_`),
    KEY `Index2_` (`corp_no_`,`tb_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Cashdutyh: 收银值班交接表
CREATE TABLE IF NOT EXISTS `cashdutyh` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `InitAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    `CashAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    `OtherAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    `FreeAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    `PreAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    `EndAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    `Remark_` varchar(50) NOT NULL DEFAULT '',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Lock_` tinyint(1) NOT NULL DEFAULT '0',
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `CorpNo__2` (`CorpNo_`,`TBNo_`),
    KEY `CorpNo_` (`CorpNo_`,`TBDate_`,`TB_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Handover: 收银员交接记录表
CREATE TABLE IF NOT EXISTS `handover` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `HandoverDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `Balance_` decimal(18,4) NOT NULL DEFAULT '0',
    `HandoverUser_` varchar(10) NOT NULL DEFAULT '',
    `HandoverRemark_` varchar(50) NULL,
    `AcceptDate_` datetime NULL,
    `AcceptRemark_` varchar(50) NULL,
    `AcceptUser_` varchar(10) NULL,
    `Lock_` tinyint(1) NOT NULL DEFAULT '0',
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `CorpNo_` (`CorpNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Scanbe_detail: 零售扫描单身
CREATE TABLE IF NOT EXISTS `scanbe_detail` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `PID_` int(11) NOT NULL DEFAULT '0',
    `Barcode_` varchar(18) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `OriUP_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`UID_`),
    KEY `IX_DataCollection_0` (`CorpNo_`,`PID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Scanbe_head: 零售扫描单头
CREATE TABLE IF NOT EXISTS `scanbe_head` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT '',
    `CusName_` varchar(30) NOT NULL DEFAULT '',
    `UpdateUser_` varchar(10) NULL,
    `UpdateDate_` datetime NULL,
    `AppUser_` varchar(10) NULL,
    `AppDate_` datetime NULL,
    `Type_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `CorpNo_` (`CorpNo_`,`TB_`,`CusName_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Scanbeserialnumber: 零售扫描（家具）扫描记录表（有成下游）
CREATE TABLE IF NOT EXISTS `scanbeserialnumber` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `SupCorpNo_` varchar(10) NOT NULL DEFAULT '',
    `BCNo_` varchar(20) NOT NULL DEFAULT '',
    `SupPart_` varchar(18) NOT NULL DEFAULT '',
    `SerialNumber_` varchar(20) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Desc_` varchar(100) NOT NULL DEFAULT '',
    `Spec_` varchar(250) NULL,
    `Unit_` varchar(4) NOT NULL DEFAULT '',
    `ABNo_` varchar(20) NOT NULL DEFAULT '',
    `BENo_` varchar(20) NULL,
    `AINo_` varchar(20) NULL,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_CorpNo_` (`CorpNo_`,`SerialNumber_`),
    KEY `IX_CorpNo_1` (`CorpNo_`,`SupCorpNo_`,`BCNo_`),
    KEY `IX_CorpNo_2` (`CorpNo_`,`BENo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Scanrecord: 标识码扫描记录表
CREATE TABLE IF NOT EXISTS `scanrecord` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NULL,
    `SerialNumber_` varchar(18) NOT NULL DEFAULT '',
    `Type_` int(11) NOT NULL DEFAULT '0',
    `AppUser_` varchar(10) NULL,
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Vipamount: 会员余额月结表
CREATE TABLE IF NOT EXISTS `vipamount` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `CusCode_` varchar(10) NULL,
    `CardNo_` varchar(10) NOT NULL DEFAULT '',
    `YM_` int(11) NOT NULL DEFAULT '0',
    `InitAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `AddAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `BackAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `ActualAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `AdjAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `EndAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Remark_` varchar(100) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `CorpNo_YM_CardNo` (`CorpNo_`,`YM_`,`CardNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Vipcardno: 会员卡号码登记
CREATE TABLE IF NOT EXISTS `vipcardno` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `BrandCorpNo_` varchar(10) NOT NULL DEFAULT '',
    `CardNo_` varchar(20) NOT NULL DEFAULT '',
    `CorpNo_` varchar(10) NULL,
    `VipName_` varchar(30) NULL,
    `VipPhone_` varchar(20) NULL,
    `VipAddress_` varchar(100) NULL,
    `VipMail_` varchar(100) NULL,
    `CusCode_` varchar(10) NULL,
    `SendDate_` datetime NULL,
    `SendUser_` varchar(10) NULL,
    `BrandValues_` int(11) NOT NULL DEFAULT '0',
    `Values_` int(11) NOT NULL DEFAULT '0',
    `UseBrandValues_` int(11) NOT NULL DEFAULT '0',
    `EnableDate_` datetime NULL,
    `Status_` int(11) NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `UpdateKey_` varchar(38) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `BrandCorpNo_` (`BrandCorpNo_`,`CardNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Vippaytb: 会员藤币消费明细表
CREATE TABLE IF NOT EXISTS `vippaytb` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NULL,
    `TB_` varchar(4) NULL,
    `Date_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `Amount_` decimal(18,4) NOT NULL DEFAULT '0',
    `Type_` int(11) NOT NULL DEFAULT '0',
    `Remark_` varchar(50) NULL,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `UpdateKey_` varchar(38) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    KEY `IX_VipPayTB_0` (`CorpNo_`,`Date_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------------
-- Tables read and written through SQL only
-- ---------------------------------------------------------------------------------------------------

-- Online order (网单) head; its lines are tranocb (TranOCB)
CREATE TABLE IF NOT EXISTS `TranOCH` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT 'OC',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NOT NULL DEFAULT (CURRENT_DATE),
    `ManageNo_` varchar(50) NOT NULL DEFAULT '',
    `OutOrderCode_` varchar(50) NULL,
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `ProxyCusCode_` varchar(10) NULL,
    `ProxySupCode_` varchar(10) NULL,
    `ProxyCorpNo_` varchar(10) NULL,
    `VineCorp_` varchar(10) NULL,
    `SalesCode_` varchar(10) NULL,
    `CardNo_` varchar(30) NULL,
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Locked_` tinyint(1) NOT NULL DEFAULT '0',
    `ToNotice_` tinyint(1) NOT NULL DEFAULT '0',
    `IsBE_` tinyint(1) NOT NULL DEFAULT '0',
    `IsPay_` tinyint(1) NOT NULL DEFAULT '0',
    `IsInvoice_` tinyint(1) NOT NULL DEFAULT '0',
    `IsElectronic_` tinyint(1) NOT NULL DEFAULT '0',
    `IsVerify_` tinyint(1) NOT NULL DEFAULT '0',
    `TossAcc_` tinyint(1) NOT NULL DEFAULT '0',
    `TossPur_` tinyint(1) NOT NULL DEFAULT '0',
    `TossSal_` tinyint(1) NOT NULL DEFAULT '0',
    `Receiving_` int(11) NOT NULL DEFAULT '0',
    `DeliverType_` int(11) NOT NULL DEFAULT '0',
    `PayType_` int(11) NOT NULL DEFAULT '0',
    `PrintTimes_` int(11) NOT NULL DEFAULT '0',
    `ImageNum_` int(11) NOT NULL DEFAULT '0',
    `ImageUrl_` text NULL,
    `Integral_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `TOriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `DeadLine_` datetime NULL,
    `Logistics_` varchar(50) NULL,
    `LogisticsCode_` varchar(30) NULL,
    `FastMail_` varchar(50) NULL,
    `Template_` varchar(50) NULL,
    `Contact_` varchar(50) NULL,
    `Mobile_` varchar(50) NULL,
    `Tel_` varchar(50) NULL,
    `Area1_` varchar(30) NULL,
    `Area2_` varchar(30) NULL,
    `Area3_` varchar(30) NULL,
    `Area4_` varchar(30) NULL,
    `Area5_` varchar(100) NULL,
    `Address_` varchar(255) NULL,
    `OrderChannel_` varchar(30) NULL,
    `OrderType_` varchar(30) NULL,
    `ErpPlatform_` varchar(30) NULL,
    `ShopCode_` varchar(30) NULL,
    `ShopName_` varchar(100) NULL,
    `OwnerCode_` varchar(50) NULL,
    `QimenOaid_` varchar(100) NULL,
    `BuyerNick_` varchar(100) NULL,
    `BuyerMessage_` varchar(255) NULL,
    `Reason_` varchar(255) NULL,
    `Remark_` varchar(255) NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_OrdH_1` (`CorpNo_`,`TBNo_`),
    KEY `IX_OrdH_2` (`CorpNo_`,`ManageNo_`),
    KEY `IX_OrdH_3` (`CorpNo_`,`TBDate_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Extra columns of the order lines read through SQL (the entity Tranocb does not map them)
ALTER TABLE `tranocb` ADD COLUMN IF NOT EXISTS `CWCode_` varchar(10) NULL;

-- Part (商品) master
CREATE TABLE IF NOT EXISTS `PartInfo` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(18) NOT NULL DEFAULT '',
    `OldCode_` varchar(18) NULL,
    `Desc_` varchar(100) NOT NULL DEFAULT '',
    `Spec_` varchar(250) NULL,
    `EnDesc_` varchar(100) NULL,
    `EnSpec_` varchar(250) NULL,
    `PYCode_` varchar(50) NULL,
    `Unit_` varchar(4) NOT NULL DEFAULT '',
    `Unit1_` varchar(4) NULL,
    `Rate1_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `BoxUnit_` varchar(4) NULL,
    `BoxNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Barcode_` varchar(30) NULL,
    `OldBarcode_` varchar(30) NULL,
    `IDCode_` varchar(30) NULL,
    `Brand_` varchar(30) NULL,
    `Class1_` varchar(30) NULL,
    `Class2_` varchar(30) NULL,
    `Class3_` varchar(30) NULL,
    `Classify_` int(11) NOT NULL DEFAULT '0',
    `PartType_` varchar(10) NULL,
    `Marque_` varchar(50) NULL,
    `ModelCode_` varchar(30) NULL,
    `CWCode_` varchar(10) NULL,
    `DefaultCW_` varchar(10) NULL,
    `InUP_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OutUP_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OutUP2_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `ListUP_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `VipUP_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `CostUP_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `UPControl_` int(11) NOT NULL DEFAULT '0',
    `SalesStatus_` int(11) NOT NULL DEFAULT '0',
    `Used_` int(11) NOT NULL DEFAULT '0',
    `ReadmeUrl_` varchar(255) NULL,
    `Remark_` varchar(255) NULL,
    `UpdateKey_` varchar(38) NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_PartInfo_1` (`CorpNo_`,`Code_`),
    KEY `IX_PartInfo_2` (`CorpNo_`,`Barcode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Sales order head (TB_ OD)
CREATE TABLE IF NOT EXISTS `OrdH` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NOT NULL DEFAULT (CURRENT_DATE),
    `ManageNo_` varchar(50) NULL,
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `DeptCode_` varchar(10) NULL,
    `SalesCode_` varchar(10) NULL,
    `WHCode_` varchar(10) NULL,
    `Currency_` varchar(10) NOT NULL DEFAULT 'CNY',
    `ExRate_` decimal(18,6) NOT NULL DEFAULT '1.000000',
    `TOriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_OrdH_1` (`CorpNo_`,`TBNo_`),
    KEY `IX_OrdH_2` (`CorpNo_`,`TB_`,`TBDate_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Sales (wholesale) document head (TB_ BC)
CREATE TABLE IF NOT EXISTS `TranB1H` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NOT NULL DEFAULT (CURRENT_DATE),
    `ManageNo_` varchar(50) NULL,
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `DeptCode_` varchar(10) NULL,
    `SalesCode_` varchar(10) NULL,
    `WHCode_` varchar(10) NULL,
    `Currency_` varchar(10) NOT NULL DEFAULT 'CNY',
    `ExRate_` decimal(18,6) NOT NULL DEFAULT '1.000000',
    `TOriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_TranB1H_1` (`CorpNo_`,`TBNo_`),
    KEY `IX_TranB1H_2` (`CorpNo_`,`TB_`,`TBDate_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Retail / sales return document head (TB_ AG, BG)
CREATE TABLE IF NOT EXISTS `TranB2H` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NOT NULL DEFAULT (CURRENT_DATE),
    `ManageNo_` varchar(50) NULL,
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `DeptCode_` varchar(10) NULL,
    `SalesCode_` varchar(10) NULL,
    `WHCode_` varchar(10) NULL,
    `Currency_` varchar(10) NOT NULL DEFAULT 'CNY',
    `ExRate_` decimal(18,6) NOT NULL DEFAULT '1.000000',
    `TOriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_TranB2H_1` (`CorpNo_`,`TBNo_`),
    KEY `IX_TranB2H_2` (`CorpNo_`,`TB_`,`TBDate_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Purchase order head (TB_ DA)
CREATE TABLE IF NOT EXISTS `PurH` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NOT NULL DEFAULT (CURRENT_DATE),
    `ManageNo_` varchar(50) NULL,
    `SupCode_` varchar(10) NOT NULL DEFAULT '',
    `DeptCode_` varchar(10) NULL,
    `SalesCode_` varchar(10) NULL,
    `WHCode_` varchar(10) NULL,
    `Currency_` varchar(10) NOT NULL DEFAULT 'CNY',
    `ExRate_` decimal(18,6) NOT NULL DEFAULT '1.000000',
    `TOriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_PurH_1` (`CorpNo_`,`TBNo_`),
    KEY `IX_PurH_2` (`CorpNo_`,`TB_`,`TBDate_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Purchase receipt head (TB_ AB)
CREATE TABLE IF NOT EXISTS `TranA2H` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NOT NULL DEFAULT (CURRENT_DATE),
    `ManageNo_` varchar(50) NULL,
    `SupCode_` varchar(10) NOT NULL DEFAULT '',
    `DeptCode_` varchar(10) NULL,
    `SalesCode_` varchar(10) NULL,
    `WHCode_` varchar(10) NULL,
    `Currency_` varchar(10) NOT NULL DEFAULT 'CNY',
    `ExRate_` decimal(18,6) NOT NULL DEFAULT '1.000000',
    `TOriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_TranA2H_1` (`CorpNo_`,`TBNo_`),
    KEY `IX_TranA2H_2` (`CorpNo_`,`TB_`,`TBDate_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Settings of a corp and of a user (site.diteng.common.admin.services.options), by option class name
CREATE TABLE IF NOT EXISTS `corp_option` (
    `CorpNo_` varchar(10) NOT NULL,
    `Code_` varchar(60) NOT NULL,
    `Value_` varchar(255) NOT NULL DEFAULT '',
    PRIMARY KEY (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_option` (
    `CorpNo_` varchar(10) NOT NULL,
    `UserCode_` varchar(10) NOT NULL,
    `Code_` varchar(60) NOT NULL,
    `Value_` varchar(255) NOT NULL DEFAULT '',
    PRIMARY KEY (`CorpNo_`,`UserCode_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Uploaded files (links listed by MyOss)
CREATE TABLE IF NOT EXISTS `oss_file` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `key0_` varchar(60) NULL,
    `key1_` varchar(60) NULL,
    `key2_` varchar(60) NULL,
    `name_` varchar(200) NOT NULL DEFAULT '',
    `size_` bigint(20) NOT NULL DEFAULT '0',
    `url_` varchar(500) NOT NULL DEFAULT '',
    `create_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_corp_keys` (`corp_no_`,`key0_`,`key1_`,`key2_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Documents of the stand-in for the document store (MongoQuery): one JSON document per row,
-- grouped by collection name
CREATE TABLE IF NOT EXISTS `mongo_doc` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `coll_` varchar(100) NOT NULL,
    `doc_` longtext NOT NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_coll_` (`coll_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------------
-- Sign-in: corps, users and what each user is granted
-- ---------------------------------------------------------------------------------------------------

-- Corp (帐套)
CREATE TABLE IF NOT EXISTS `OurInfo` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL,
    `ShortName_` varchar(50) NOT NULL DEFAULT '',
    `Name_` varchar(100) NOT NULL DEFAULT '',
    `Industry_` varchar(30) NOT NULL DEFAULT '',
    `Currency_` varchar(10) NOT NULL DEFAULT 'CNY',
    `Contact_` varchar(50) NULL,
    `Tel_` varchar(50) NULL,
    `ManagerPhone_` varchar(50) NULL,
    `Address_` varchar(255) NULL,
    `Original_` int(11) NOT NULL DEFAULT '0',
    `Status_` int(11) NOT NULL DEFAULT '1',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_CorpNo_` (`CorpNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- User of a corp
CREATE TABLE IF NOT EXISTS `userinfo` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL,
    `Code_` varchar(10) NOT NULL,
    `Name_` varchar(50) NOT NULL DEFAULT '',
    `Enabled_` tinyint(1) NOT NULL DEFAULT '1',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_Code_` (`Code_`),
    KEY `IX_CorpNo_` (`CorpNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Permission codes (the values of @Permission) granted to a user
CREATE TABLE IF NOT EXISTS `userpermission` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL,
    `UserCode_` varchar(10) NOT NULL,
    `Permission_` varchar(100) NOT NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_User_Permission` (`CorpNo_`,`UserCode_`,`Permission_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------------
-- Minimum rows: one corp and one user to sign in with (corp 100001, user 10000101)
-- ---------------------------------------------------------------------------------------------------

INSERT IGNORE INTO `OurInfo` (`CorpNo_`, `ShortName_`, `Name_`) VALUES ('100001', '示范公司', '示范贸易有限公司');

INSERT IGNORE INTO `userinfo` (`CorpNo_`, `Code_`, `Name_`) VALUES ('100001', '10000101', '管理员');

INSERT IGNORE INTO `userpermission` (`CorpNo_`, `UserCode_`, `Permission_`) VALUES
    ('100001', '10000101', 'acc.ar.manage'),
    ('100001', '10000101', 'acc.data.report'),
    ('100001', '10000101', 'acc.data.report2'),
    ('100001', '10000101', 'base.product.manage'),
    ('100001', '10000101', 'conn.base.manage'),
    ('100001', '10000101', 'conn.cus.report'),
    ('100001', '10000101', 'depot.stork.in'),
    ('100001', '10000101', 'depot.stork.out'),
    ('100001', '10000101', 'guest'),
    ('100001', '10000101', 'make.base.data'),
    ('100001', '10000101', 'make.purchase.manage'),
    ('100001', '10000101', 'make.stdcost.material'),
    ('100001', '10000101', 'purchase.base.manage'),
    ('100001', '10000101', 'purchase.order'),
    ('100001', '10000101', 'purchase.report.process'),
    ('100001', '10000101', 'purchase.report.total'),
    ('100001', '10000101', 'purchase.stock.in'),
    ('100001', '10000101', 'purchase.stock.return'),
    ('100001', '10000101', 'purchase.tran.fa'),
    ('100001', '10000101', 'sell.base.manage'),
    ('100001', '10000101', 'sell.order.wholesale'),
    ('100001', '10000101', 'sell.report.process'),
    ('100001', '10000101', 'sell.report.total'),
    ('100001', '10000101', 'sell.stock.out.retail'),
    ('100001', '10000101', 'sell.stock.out.wholesale'),
    ('100001', '10000101', 'sell.stock.return'),
    ('100001', '10000101', 'stock.report.inout'),
    ('100001', '10000101', 'stock.report.total'),
    ('100001', '10000101', 'stock.tran.ad'),
    ('100001', '10000101', 'users');

-- Queues (background work): messages of the in-program queues (cn.cerc.db.queue, cn.cerc.mis.queue).
-- status_: 0 waiting, 1 working, 2 done, 3 failed (remark_ holds the error); step_ orders the
-- messages of one group (group_code_).
CREATE TABLE IF NOT EXISTS `sqlmq_message` (
    `id_` bigint(20) NOT NULL AUTO_INCREMENT,
    `queue_` varchar(100) NOT NULL DEFAULT '',
    `group_code_` varchar(40) NOT NULL DEFAULT '',
    `group_name_` varchar(200) NOT NULL DEFAULT '',
    `order_` varchar(30) NOT NULL DEFAULT '',
    `step_` int(11) NOT NULL DEFAULT '0',
    `message_` mediumtext NULL,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `user_code_` varchar(30) NOT NULL DEFAULT '',
    `status_` int(11) NOT NULL DEFAULT '0',
    `consume_times_` int(11) NOT NULL DEFAULT '0',
    `remark_` varchar(1000) NULL,
    `create_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `update_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id_`),
    KEY `IX_status_` (`status_`),
    KEY `IX_group_` (`group_code_`,`step_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Messages to users (site.diteng.common.my.queue.data.MessageQueue): the user's inbox; Status_ 0 unread.
CREATE TABLE IF NOT EXISTS `t_user_message` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `UserCode_` varchar(30) NOT NULL DEFAULT '',
    `Subject_` varchar(200) NOT NULL DEFAULT '',
    `Content_` text NULL,
    `Sound_` varchar(50) NOT NULL DEFAULT '',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `AppUser_` varchar(30) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_User_` (`CorpNo_`,`UserCode_`,`Status_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- CusInfoEntity: 客户资料 (read by the web-order task AutoCheckTradeMall, the order tools and queues)
CREATE TABLE IF NOT EXISTS `cusinfo` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(10) NOT NULL DEFAULT '',
    `ShortName_` varchar(50) NOT NULL DEFAULT '',
    `Name_` varchar(100) NOT NULL DEFAULT '',
    `VineCorp_` varchar(10) NULL,
    `Disable_` tinyint(1) NOT NULL DEFAULT '0',
    `AreaLevel_` int(11) NOT NULL DEFAULT '0',
    `Area1_` varchar(30) NULL,
    `Area2_` varchar(30) NULL,
    `Area3_` varchar(30) NULL,
    `Area4_` varchar(30) NULL,
    `Area5_` varchar(100) NULL,
    `SalesMode_` int(11) NOT NULL DEFAULT '0',
    `Discount_` decimal(18,4) NOT NULL DEFAULT '1.0000',
    `OutUPLevel_` int(11) NOT NULL DEFAULT '0',
    `Currency_` varchar(4) NOT NULL DEFAULT '',
    `SalesCode_` varchar(10) NULL,
    `SalesArea_` varchar(30) NULL,
    `CusAreaControl_` int(11) NOT NULL DEFAULT '0',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_Code_` (`CorpNo_`,`Code_`),
    KEY `IX_VineCorp_` (`CorpNo_`,`VineCorp_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ===== Document services (TAppTranOD / TAppTranBC ...): sales order lines, more head columns, stock totals, numbering
ALTER TABLE `OrdH`
    ADD COLUMN IF NOT EXISTS `ERPID_` varchar(38) NULL,
    ADD COLUMN IF NOT EXISTS `ID_` varchar(38) NULL,
    ADD COLUMN IF NOT EXISTS `CusOrdNo_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `RecCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `SPCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `BankName_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `FastCorpNo_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `FreightWay_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Logistics_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `FastMail_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `PayType_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `BoxAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `CashAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `HistAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `BankAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `FastAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `Amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `Tax_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `SalesScale_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `ERPControl_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Process_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Profit_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `Integral_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `InVine_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `ToMK_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `ToDA_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `OutDate_` date NULL,
    ADD COLUMN IF NOT EXISTS `MakeDate_` date NULL,
    ADD COLUMN IF NOT EXISTS `PurDate_` date NULL,
    ADD COLUMN IF NOT EXISTS `ReceiveDate_` date NULL,
    ADD COLUMN IF NOT EXISTS `UpdateKey_` varchar(38) NULL,
    ADD COLUMN IF NOT EXISTS `MakeToMK_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `MakeNo_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `MakeTB_` varchar(4) NULL,
    ADD COLUMN IF NOT EXISTS `AutoMRP_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `AddressCode_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `OrderNo_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `TemplateNo_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `QRCode_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `SyncStatus_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `PrintUser_` varchar(10) NULL;

CREATE TABLE IF NOT EXISTS `OrdB` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Desc_` varchar(100) NULL,
    `Spec_` varchar(250) NULL,
    `Unit_` varchar(4) NULL,
    `Unit1_` varchar(4) NULL,
    `Rate1_` decimal(18,4) NOT NULL DEFAULT '1.0000',
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Num1_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `SpareNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `MakeNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `InNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OutNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `SpareOut_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `RetNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `PlanNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `ODToMKNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `AGNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `CurStock_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `UPControl_` int(11) NOT NULL DEFAULT '0',
    `GoodUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `Discount_` decimal(18,4) NOT NULL DEFAULT '1.0000',
    `OriUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `BoxOriUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `BoxOriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `CostUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `CusPurNo_` varchar(30) NULL,
    `CusPurIt_` int(11) NOT NULL DEFAULT '0',
    `CCNo_` varchar(20) NULL,
    `CCIt_` int(11) NOT NULL DEFAULT '0',
    `SPNo_` varchar(30) NULL,
    `CouponCode_` varchar(30) NULL,
    `WHCode_` varchar(10) NULL,
    `CWCode_` varchar(10) NULL,
    `OutDate_` date NULL,
    `Finish_` int(11) NOT NULL DEFAULT '0',
    `MKFinish_` int(11) NOT NULL DEFAULT '0',
    `ToMK_` int(11) NOT NULL DEFAULT '0',
    `MRPDisable_` tinyint(1) NOT NULL DEFAULT '0',
    `MKNos_` varchar(255) NULL,
    `Audit_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    `UpdateKey_` varchar(38) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_OrdB_1` (`CorpNo_`,`TBNo_`,`It_`),
    KEY `IX_OrdB_2` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

ALTER TABLE `PartInfo`
    ADD COLUMN IF NOT EXISTS `PartSource_` int(11) NOT NULL DEFAULT '0';

-- stock totals of each product (StockTotalBook)
CREATE TABLE IF NOT EXISTS `PartStock` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(18) NOT NULL DEFAULT '',
    `Stock_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OrdNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `PurNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `MakeNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `PlanNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `SurNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `AvaiStock_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `WarnNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_PartStock_1` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- document number counters (BuildTBNo): one row per corp, type and day
CREATE TABLE IF NOT EXISTS `tbno_counter` (
    `CorpNo_` varchar(10) NOT NULL,
    `TB_` varchar(6) NOT NULL,
    `Date_` varchar(8) NOT NULL,
    `No_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`CorpNo_`,`TB_`,`Date_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- menus (optional modules) each corp has ordered (CusMenus.isOrderMenu)
CREATE TABLE IF NOT EXISTS `cus_menus` (
    `CorpNo_` varchar(10) NOT NULL,
    `Code_` varchar(50) NOT NULL,
    PRIMARY KEY (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- operation log lines (HistoryLevel.append)
CREATE TABLE IF NOT EXISTS `history_log` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `UserCode_` varchar(10) NOT NULL DEFAULT '',
    `Level_` int(11) NOT NULL DEFAULT '0',
    `Content_` varchar(1000) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_history_log_1` (`CorpNo_`,`AppDate_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- online orders (OE): head and lines (TranOEStore, TAppTranOE)
CREATE TABLE IF NOT EXISTS `TranDEH` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NULL,
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `CusCorpNo_` varchar(10) NULL,
    `CusType_` int(11) NOT NULL DEFAULT '0',
    `CardNo_` varchar(30) NULL,
    `ManageNo_` varchar(50) NULL,
    `ReceiveDate_` date NULL,
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_TranDEH_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `TranDEB` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `SpareNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `GoodUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `Discount_` decimal(18,4) NOT NULL DEFAULT '1.0000',
    `OriUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `BoxSales_` tinyint(1) NOT NULL DEFAULT '0',
    `EntrustCode_` varchar(30) NULL,
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_TranDEB_1` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- StockCWListEntity: 仓别 (warehouses; read by the sync queues and the sales/purchase services)
CREATE TABLE IF NOT EXISTS `stockcwlist` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `CWCode_` varchar(20) NOT NULL DEFAULT '',
    `Disable_` tinyint(1) NOT NULL DEFAULT '0',
    `NotScan_` tinyint(1) NOT NULL DEFAULT '0',
    `DefaultCW_` tinyint(1) NOT NULL DEFAULT '0',
    `CWAccount_` varchar(30) NULL,
    `PrintCWAccount_` tinyint(1) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_CWCode_` (`CorpNo_`,`CWCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SupInfoEntity: 厂商资料 (suppliers; VineCorp_ = the linked corp of a supplier)
CREATE TABLE IF NOT EXISTS `supinfo` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(10) NOT NULL DEFAULT '',
    `ShortName_` varchar(50) NOT NULL DEFAULT '',
    `Name_` varchar(100) NOT NULL DEFAULT '',
    `VineCorp_` varchar(10) NULL,
    `Currency_` varchar(4) NOT NULL DEFAULT '',
    `TaxRate_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Disable_` tinyint(1) NOT NULL DEFAULT '0',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_Code_` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- reports (print layouts, analysis snapshots)
CREATE TABLE IF NOT EXISTS `ReportMsg` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Class_` varchar(50) NOT NULL DEFAULT '',
    `Data_` longtext,
    `ReportType_` int(11) NOT NULL DEFAULT 0,
    `Sort_` int(11) NOT NULL DEFAULT 0,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime DEFAULT NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `CorpNo_` (`CorpNo_`,`Class_`)
);

-- steps of shop (Qimen) orders (QimenOrderAction.appendHistory)
CREATE TABLE IF NOT EXISTS `qimen_order_history` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `OrderNo_` varchar(50) NOT NULL DEFAULT '',
    `Action_` varchar(20) NOT NULL DEFAULT '',
    `Content_` varchar(500) NOT NULL DEFAULT '',
    `UserCode_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_qimen_order_history_1` (`CorpNo_`,`OrderNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Document sync settings of the platform (site.diteng.csp.services.SvrMenuSyncSet): corp_no_ publishes the
-- documents of menu_code_ (e.g. TFrmTranOD, TFrmCusInfo) to sub_corp_no_, received there by sync_user_.
CREATE TABLE IF NOT EXISTS `csp_menu_sync` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `menu_code_` varchar(50) NOT NULL DEFAULT '',
    `sync_code_` varchar(30) NOT NULL DEFAULT '',
    `sub_corp_no_` varchar(10) NOT NULL DEFAULT '',
    `sync_user_` varchar(30) NOT NULL DEFAULT '',
    `sync_token_` varchar(100) NOT NULL DEFAULT '',
    `enabled_` tinyint(1) NOT NULL DEFAULT '1',
    PRIMARY KEY (`UID_`),
    KEY `IX_corp_menu_` (`corp_no_`,`menu_code_`),
    KEY `IX_sub_` (`sub_corp_no_`,`menu_code_`,`sync_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sys_menu_sample` (
    `code_` varchar(50) NOT NULL,
    `data_` longtext,
    PRIMARY KEY (`code_`)
);
CREATE TABLE IF NOT EXISTS `ARCashH` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date DEFAULT NULL,
    `ObjCode_` varchar(30) NOT NULL DEFAULT '',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
    `Subject_` varchar(100) NOT NULL DEFAULT '',
    `Status_` int(11) NOT NULL DEFAULT 0,
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime DEFAULT NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime DEFAULT NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `CorpNo_` (`CorpNo_`,`TBNo_`)
);

-- ---------------------------------------------------------------------------------------------------
-- Other services (ord/services, retail/services): coupons, rebates, commissions
-- ---------------------------------------------------------------------------------------------------

ALTER TABLE `cusinfo` ADD COLUMN IF NOT EXISTS `CusType_` varchar(30) NULL;

-- Lines of the sales (BC) and return (AG, BG) documents: created with their keys here; each area adds the
-- columns it reads with ADD COLUMN IF NOT EXISTS, so any order of the blocks gives all columns.
CREATE TABLE IF NOT EXISTS `TranB1B` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_TranB1B_1` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `TranB2B` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_TranB2B_1` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `TranB1B`
    ADD COLUMN IF NOT EXISTS `PartCode_` varchar(18) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `Final_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Desc_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Spec_` varchar(250) NULL,
    ADD COLUMN IF NOT EXISTS `Unit_` varchar(4) NULL,
    ADD COLUMN IF NOT EXISTS `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `SpareNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `OriUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    ADD COLUMN IF NOT EXISTS `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000';
ALTER TABLE `TranB2B`
    ADD COLUMN IF NOT EXISTS `PartCode_` varchar(18) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `Final_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Desc_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Spec_` varchar(250) NULL,
    ADD COLUMN IF NOT EXISTS `Unit_` varchar(4) NULL,
    ADD COLUMN IF NOT EXISTS `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `SpareNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `OriUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    ADD COLUMN IF NOT EXISTS `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000';

-- Customer rebate (扣点) per sales/return document of a month, and its lines (SvrTaskCusRebate, SvrCusRebate)
CREATE TABLE IF NOT EXISTS `cus_rebate_total` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NOT NULL,
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `SalesCode_` varchar(10) NULL,
    `TOriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `RebateAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Remark_` varchar(200) NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_cus_rebate_total_1` (`CorpNo_`,`TBNo_`),
    KEY `IX_cus_rebate_total_2` (`CorpNo_`,`TBDate_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `cus_rebate_detail` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `TBDate_` date NOT NULL,
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Desc_` varchar(100) NULL,
    `Spec_` varchar(250) NULL,
    `Unit_` varchar(4) NULL,
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OriUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `RebateAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`UID_`),
    KEY `IX_cus_rebate_detail_1` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Parts left out of rebates between two dates (SvrPartRebate)
CREATE TABLE IF NOT EXISTS `part_rebate` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `EffectDate_` date NULL,
    `EndDate_` date NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_part_rebate_1` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Sales commission: the customers and rates per salesman, excluded lines, and what SvrTaskSalesCommission
-- computes per salesman (t_commission_sales_total), customer and document line
CREATE TABLE IF NOT EXISTS `t_commission_cus_set` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Year_` int(11) NOT NULL DEFAULT '0',
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `SalesCode_` varchar(10) NOT NULL DEFAULT '',
    `BeginDate_` date NULL,
    `EndDate_` date NULL,
    `CusScale_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `CusAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `SalesScale_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Remark_` varchar(100) NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_t_commission_cus_set_1` (`CorpNo_`,`Year_`,`CusCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_commission_part` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `Exclude_` tinyint(1) NOT NULL DEFAULT '0',
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_t_commission_part_1` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_commission_sales_cus_detail` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Year_` int(11) NOT NULL DEFAULT '0',
    `SalesUID_` bigint(20) NOT NULL DEFAULT '0',
    `SalesCode_` varchar(10) NOT NULL DEFAULT '',
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `TAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `SalesScale_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`UID_`),
    KEY `IX_t_commission_sales_cus_detail_1` (`CorpNo_`,`SalesUID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_commission_sales_part_detail` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Year_` int(11) NOT NULL DEFAULT '0',
    `SalesUID_` bigint(20) NOT NULL DEFAULT '0',
    `SalesCode_` varchar(10) NOT NULL DEFAULT '',
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `TBDate_` date NULL,
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Desc_` varchar(100) NULL,
    `Spec_` varchar(250) NULL,
    `Unit_` varchar(4) NULL,
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `SpareNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OriUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `SalesScale_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`UID_`),
    KEY `IX_t_commission_sales_part_detail_1` (`CorpNo_`,`TBNo_`,`It_`),
    KEY `IX_t_commission_sales_part_detail_2` (`CorpNo_`,`SalesUID_`,`CusCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- running totals kept by the books of UpdateManager (one row per key)
CREATE TABLE IF NOT EXISTS `as_amount` (
    `CorpNo_` varchar(10) NOT NULL,
    `YM_` varchar(6) NOT NULL DEFAULT '',
    `ObjType_` varchar(30) NOT NULL DEFAULT '',
    `Currency_` varchar(10) NOT NULL DEFAULT '',
    `AddAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `TaxAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`CorpNo_`,`YM_`,`ObjType_`,`Currency_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `objtype_amount` (
    `CorpNo_` varchar(10) NOT NULL,
    `YM_` varchar(6) NOT NULL DEFAULT '',
    `ObjType_` varchar(30) NOT NULL DEFAULT '',
    `Currency_` varchar(10) NOT NULL DEFAULT '',
    `AddAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `TaxAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`CorpNo_`,`YM_`,`ObjType_`,`Currency_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `objtype_amount`
    ADD COLUMN IF NOT EXISTS `BackAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000';

CREATE TABLE IF NOT EXISTS `bank_amount` (
    `CorpNo_` varchar(10) NOT NULL,
    `YM_` varchar(6) NOT NULL DEFAULT '',
    `BankCode_` varchar(30) NOT NULL DEFAULT '',
    `InAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OutAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`CorpNo_`,`YM_`,`BankCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `cus_credit_line` (
    `CorpNo_` varchar(10) NOT NULL,
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `Amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`CorpNo_`,`CusCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- month-end stock of each product in each warehouse (StockDetailBook; read with YM_ = this month)
CREATE TABLE IF NOT EXISTS `StockNum` (
    `CorpNo_` varchar(10) NOT NULL,
    `YM_` varchar(6) NOT NULL,
    `CWCode_` varchar(10) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Stock_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`CorpNo_`,`YM_`,`CWCode_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- field changes of documents (TBChangeLog)
CREATE TABLE IF NOT EXISTS `tbchangelog` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(6) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `Log_` varchar(255) NULL,
    `Field_` varchar(30) NULL,
    `FieldName_` varchar(50) NULL,
    `OldValue_` varchar(255) NULL,
    `NewValue_` varchar(255) NULL,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_tbchangelog_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- approval flow records of documents (WorkflowConfig)
CREATE TABLE IF NOT EXISTS `workflow_record` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_workflow_record_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- receivable / payable bills raised from documents by the AR/CR/AP/CP queues (AbstractBillQueue)
CREATE TABLE IF NOT EXISTS `t_arap_bill` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Kind_` varchar(2) NOT NULL DEFAULT '',
    `SrcNo_` varchar(20) NOT NULL DEFAULT '',
    `ObjCode_` varchar(10) NOT NULL DEFAULT '',
    `Currency_` varchar(10) NULL,
    `Amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_t_arap_bill_1` (`CorpNo_`,`Kind_`,`SrcNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `print_job` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `RptClass_` varchar(50) NOT NULL DEFAULT '',
    `RptName_` varchar(50) NOT NULL DEFAULT '',
    `TBNo_` varchar(30) NOT NULL DEFAULT '',
    `Data_` longtext,
    `Status_` int(11) NOT NULL DEFAULT 0,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime DEFAULT NULL,
    PRIMARY KEY (`UID_`),
    KEY `CorpNo_` (`CorpNo_`,`Status_`)
);

-- Columns the order tools and queues of issue 3 read (OrdH_updatePlanNum, QueueFaToMk1).
ALTER TABLE `OrdB` ADD COLUMN IF NOT EXISTS `PlanStatus_` int(11) NOT NULL DEFAULT '0';
ALTER TABLE `PartInfo` ADD COLUMN IF NOT EXISTS `PurFrontDay_` int(11) NOT NULL DEFAULT '0';

-- production plans of confirmed production orders (CallCreateMakePlan)
CREATE TABLE IF NOT EXISTS `t_make_plan` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `OrdNo_` varchar(20) NOT NULL DEFAULT '',
    `OrdIt_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_t_make_plan_1` (`CorpNo_`,`OrdNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Dashboard figures kept per corp and code (KanbanCacheEntity; QueueChangeOrd moves Num_)
CREATE TABLE IF NOT EXISTS `kanbancache` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(50) NOT NULL DEFAULT '',
    `Name_` varchar(50) NULL,
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_kanbancache_1` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- documents handed to an outside ERP (SyncERP, when the corp syncs)
CREATE TABLE IF NOT EXISTS `erp_sync_queue` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Type_` varchar(30) NOT NULL DEFAULT '',
    `Data_` mediumtext NULL,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- stock movements log (StockNumLogAppend)
CREATE TABLE IF NOT EXISTS `stock_num_log` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NULL,
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `CWCode_` varchar(10) NULL,
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Type_` int(11) NOT NULL DEFAULT '0',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_stock_num_log_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- closed accounting months (TAppACLockedSet)
CREATE TABLE IF NOT EXISTS `ac_locked_month` (
    `CorpNo_` varchar(10) NOT NULL,
    `YM_` varchar(6) NOT NULL,
    PRIMARY KEY (`CorpNo_`,`YM_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- purchase change log (PurLog)
CREATE TABLE IF NOT EXISTS `pur_log` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Type_` varchar(20) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NULL,
    `OldNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `NewNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Remark_` varchar(255) NULL,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_pur_log_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- messages to users (MessageRecord)
CREATE TABLE IF NOT EXISTS `user_message` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `UserCode_` varchar(10) NOT NULL DEFAULT '',
    `Level_` int(11) NOT NULL DEFAULT '0',
    `Subject_` varchar(255) NULL,
    `Content_` text NULL,
    `UIClass_` varchar(100) NULL,
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_user_message_1` (`CorpNo_`,`UserCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- remarks of approvers who rejected a document (DitengCommon.getRejectCheckRemark)
CREATE TABLE IF NOT EXISTS `workflow_reject` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `Remark_` varchar(255) NULL,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_workflow_reject_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- text messages waiting to be sent (NotifyTranBC)
CREATE TABLE IF NOT EXISTS `sms_outbox` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Mobile_` varchar(20) NOT NULL DEFAULT '',
    `Text_` varchar(500) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- carriers a corp works with (SvrCorpLoginsics)
CREATE TABLE IF NOT EXISTS `corp_logistics` (
    `CorpNo_` varchar(10) NOT NULL,
    `Code_` varchar(30) NOT NULL,
    `Name_` varchar(100) NULL,
    PRIMARY KEY (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- months whose books changed after documents moved (TAppACLockedSet.UpdateLockStatus)
CREATE TABLE IF NOT EXISTS `ac_month_changed` (
    `CorpNo_` varchar(10) NOT NULL,
    `YM_` varchar(6) NOT NULL,
    `Changed_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`CorpNo_`,`YM_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- settings of each document type of a corp (TAppTBOptions)
CREATE TABLE IF NOT EXISTS `tb_options` (
    `CorpNo_` varchar(10) NOT NULL,
    `TB_` varchar(6) NOT NULL,
    `WorkFlowEnabled_` tinyint(1) NOT NULL DEFAULT '0',
    `DeptCode_` varchar(10) NULL,
    `LotNoSource_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`CorpNo_`,`TB_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- more product columns the document services read
ALTER TABLE `PartInfo`
    ADD COLUMN IF NOT EXISTS `AllowDiscount_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Audit_` int(11) NOT NULL DEFAULT '1',
    ADD COLUMN IF NOT EXISTS `BomLevel_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `BoxCode_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `BoxPurchase_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `DeptCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `FileNum_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `LastSupCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `ObjType_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Option_` text NULL,
    ADD COLUMN IF NOT EXISTS `Status_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `SupCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `UseLotNumber_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `UseLotNo_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Volume_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    ADD COLUMN IF NOT EXISTS `Weight_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    ADD COLUMN IF NOT EXISTS `OverScale_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `ModelCode_` varchar(30) NULL;

-- ===== Document pages (TFrmTran*: OD, BC, AB ...) and the common page helpers they use
ALTER TABLE `cusinfo`
    ADD COLUMN IF NOT EXISTS `EnableQuoteControl_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `CommonCusCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `FreightWay_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `TaxRate_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `PayType_` int(11) NOT NULL DEFAULT '0';

CREATE TABLE IF NOT EXISTS `currencyhead` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(10) NOT NULL DEFAULT '',
    `Name_` varchar(30) NOT NULL DEFAULT '',
    `Point_` int(11) NOT NULL DEFAULT '2',
    `NewRate_` decimal(18,6) NOT NULL DEFAULT '1.000000',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_Code_` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `csm_access` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `wh_code_` varchar(20) NOT NULL DEFAULT '',
    `csm_corp_no_` varchar(10) NOT NULL DEFAULT '',
    `status_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_wh_code_` (`corp_no_`,`wh_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `Logistics` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(20) NOT NULL DEFAULT '',
    `Name_` varchar(50) NOT NULL DEFAULT '',
    `FastCode_` varchar(20) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    KEY `IX_Name_` (`CorpNo_`,`Name_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `base_area` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `parent_` varchar(100) NOT NULL DEFAULT '',
    `name_` varchar(50) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    KEY `IX_parent_` (`parent_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ScanBarcodeLog` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `SrcNo_` varchar(20) NULL,
    `SrcIt_` varchar(10) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_TBNo_` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `QCStandard` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `PartCode_` varchar(30) NOT NULL DEFAULT '',
    `QCType_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_PartCode_` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `link_shop_info` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `shop_code_` varchar(30) NOT NULL DEFAULT '',
    `shop_name_` varchar(50) NOT NULL DEFAULT '',
    `owner_id_` varchar(50) NULL,
    `status_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_shop_code_` (`corp_no_`,`shop_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- departments (DeptEntity)
CREATE TABLE IF NOT EXISTS `dept` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(10) NOT NULL DEFAULT '',
    `Name_` varchar(50) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_dept_1` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Bills of materials (BOMB: the product a BOM is for; BOML1: its materials, AssNum_ per product) and the
-- material lists of production orders (MakeListB, written by SvrMakeListBatchAppend; OrdNo_ = the MK order).
CREATE TABLE IF NOT EXISTS `BOMB` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_PartCode_` (`CorpNo_`,`PartCode_`),
    KEY `IX_TBNo_` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `BOML1` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `AssNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `BomType_` varchar(10) NOT NULL DEFAULT '',
    `MainMaterial_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_TBNo_` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `MakeListB` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `OrdNo_` varchar(20) NOT NULL DEFAULT '',
    `OrdIt_` int(11) NOT NULL DEFAULT '0',
    `OrdNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `NeedNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `ReqNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `TakeNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `CurStock_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `DullAdd_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `DullDel_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Finish_` int(11) NOT NULL DEFAULT '0',
    `PurStatus_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `TBDate_` date NULL,
    `Remark_` varchar(255) NULL,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_It_` (`CorpNo_`,`TBNo_`,`It_`),
    KEY `IX_OrdNo_` (`CorpNo_`,`OrdNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- More tables of the other services (ord/services)
ALTER TABLE `cusinfo` ADD COLUMN IF NOT EXISTS `JoinDate_` datetime NULL;

-- Sales (OutNum) and returns (BackNum) per year and month of a part or customer (SvrTaskYearSale)
CREATE TABLE IF NOT EXISTS `t_year_sale` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Year_` int(11) NOT NULL DEFAULT '0',
    `ObjType_` int(11) NOT NULL DEFAULT '0',
    `ObjCode_` varchar(20) NOT NULL DEFAULT '',
    `OutNum1_` decimal(18,4) NOT NULL DEFAULT '0.0000', `BackNum1_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OutNum2_` decimal(18,4) NOT NULL DEFAULT '0.0000', `BackNum2_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OutNum3_` decimal(18,4) NOT NULL DEFAULT '0.0000', `BackNum3_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OutNum4_` decimal(18,4) NOT NULL DEFAULT '0.0000', `BackNum4_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OutNum5_` decimal(18,4) NOT NULL DEFAULT '0.0000', `BackNum5_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OutNum6_` decimal(18,4) NOT NULL DEFAULT '0.0000', `BackNum6_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OutNum7_` decimal(18,4) NOT NULL DEFAULT '0.0000', `BackNum7_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OutNum8_` decimal(18,4) NOT NULL DEFAULT '0.0000', `BackNum8_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OutNum9_` decimal(18,4) NOT NULL DEFAULT '0.0000', `BackNum9_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OutNum10_` decimal(18,4) NOT NULL DEFAULT '0.0000', `BackNum10_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OutNum11_` decimal(18,4) NOT NULL DEFAULT '0.0000', `BackNum11_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OutNum12_` decimal(18,4) NOT NULL DEFAULT '0.0000', `BackNum12_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `TotalOutNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `TotalBackNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`UID_`),
    KEY `IX_t_year_sale_1` (`CorpNo_`,`Year_`,`ObjCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Yearly rebate of the rebate customers over a year-month range, and its lines (SvrTaskYearRebate)
CREATE TABLE IF NOT EXISTS `cus_year_rebate_total` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `YMFrom_` int(11) NOT NULL DEFAULT '0',
    `YMTo_` int(11) NOT NULL DEFAULT '0',
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `CusType_` varchar(30) NULL,
    `LastYearAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `RebateAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `AmountTarget_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OverAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Remark_` varchar(200) NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_cus_year_rebate_total_1` (`CorpNo_`,`YMFrom_`,`YMTo_`,`CusCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `cus_year_rebate_detail` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBDate_` date NOT NULL,
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `SalesCode_` varchar(10) NULL,
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Desc_` varchar(100) NULL,
    `Spec_` varchar(250) NULL,
    `Unit_` varchar(4) NULL,
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OriUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `RebateAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`UID_`),
    KEY `IX_cus_year_rebate_detail_1` (`CorpNo_`,`TBDate_`,`CusCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Customer commission per year and its document lines (SvrCusCommission)
CREATE TABLE IF NOT EXISTS `t_commission_cus_total` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Year_` int(11) NOT NULL DEFAULT '0',
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `SaleAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `DiffAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `TAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Remark_` varchar(100) NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_t_commission_cus_total_1` (`CorpNo_`,`Year_`,`CusCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_commission_cus_detail` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `CusUID_` bigint(20) NOT NULL DEFAULT '0',
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `TBDate_` date NULL,
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Desc_` varchar(100) NULL,
    `Spec_` varchar(250) NULL,
    `Unit_` varchar(4) NULL,
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OriUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`UID_`),
    KEY `IX_t_commission_cus_detail_1` (`CorpNo_`,`CusUID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Running totals of payments per shop (ShopBalanceTool)
CREATE TABLE IF NOT EXISTS `s_link_shop_balance` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `shop_code_` varchar(30) NOT NULL DEFAULT '',
    `total_amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `offline_amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `online_amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `balance_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `withdrawal_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `app_user_` varchar(10) NOT NULL DEFAULT '',
    `app_date_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `update_user_` varchar(10) NOT NULL DEFAULT '',
    `update_date_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_s_link_shop_balance_1` (`corp_no_`,`shop_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Quotations of the suppliers asked in an inquiry (XJ), per line (SvrTranXJ)
CREATE TABLE IF NOT EXISTS `supxjinfo` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `SupCode_` varchar(10) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NULL,
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OriUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `SupFinal_` tinyint(1) NOT NULL DEFAULT '0',
    `Remark_` varchar(200) NULL,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_supxjinfo_1` (`CorpNo_`,`TBNo_`,`SupCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `supinfo` ADD COLUMN IF NOT EXISTS `TaxType_` int(11) NOT NULL DEFAULT '0';

-- BusinessOrderRecordEntity: 业务单据记录 (the steps of a business order; the transfer queues
-- QueueCreateODToDA... write their result into remark_)
CREATE TABLE IF NOT EXISTS `p_business_order_record` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `order_no_` varchar(30) NOT NULL DEFAULT '',
    `parent_order_no_` varchar(30) NULL,
    `business_code_` varchar(30) NULL,
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    `tb_no_` varchar(20) NULL,
    `cus_code_` varchar(10) NULL,
    `sup_code_` varchar(10) NULL,
    `it_` int(11) NOT NULL DEFAULT '0',
    `tb_` varchar(4) NOT NULL DEFAULT '',
    `target_corp_no_` varchar(10) NOT NULL DEFAULT '',
    `remark_` varchar(255) NULL,
    `auto_confirm_` tinyint(1) NOT NULL DEFAULT '0',
    `ratio_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `sup_name_` varchar(50) NULL,
    `cus_name_` varchar(50) NULL,
    `target_corp_name_` varchar(50) NULL,
    `dept_code_` varchar(10) NULL,
    `dept_name_` varchar(50) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_order_it_` (`order_no_`,`it_`),
    KEY `IX_target_` (`order_no_`,`target_corp_no_`,`tb_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- [issue 8b: TSchPurPlan, TSchOrdPlan, TFrmApprovalDA] purchase order lines (PurBodyEntity and the SQL of
-- TAppTranDA), the product remark of PartStock and the finish remark of sales order lines
CREATE TABLE IF NOT EXISTS `PurB` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Desc_` varchar(100) NOT NULL DEFAULT '',
    `Spec_` varchar(100) NOT NULL DEFAULT '',
    `Unit_` varchar(10) NOT NULL DEFAULT '',
    `Unit1_` varchar(10) NOT NULL DEFAULT '',
    `Rate1_` decimal(18,4) NOT NULL DEFAULT '1.0000',
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Num1_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `SpareNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `InNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `SpareIn_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `RetNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `ReqNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `MakeNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OutNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `SpareOut_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `GoodUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `Discount_` decimal(18,4) NOT NULL DEFAULT '1.0000',
    `OriUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `BoxOriUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `BoxOriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `LastUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `UPControl_` int(11) NOT NULL DEFAULT '0',
    `CWCode_` varchar(10) NULL,
    `ReceiveDate_` datetime NULL,
    `LastInDate_` datetime NULL,
    `OutDate_` datetime NULL,
    `Approval_` tinyint(1) NOT NULL DEFAULT '0',
    `ApprovalUser_` varchar(10) NULL,
    `ApprovalTime_` datetime NULL,
    `FlowUser_` varchar(10) NULL,
    `ODNo_` varchar(20) NULL,
    `ODIt_` varchar(10) NULL,
    `ODManageNo_` varchar(50) NULL,
    `OrdNo_` varchar(20) NULL,
    `OrdIt_` int(11) NULL,
    `PurNo_` varchar(20) NULL,
    `PurIt_` int(11) NULL,
    `CusPurNo_` varchar(50) NULL,
    `CusPurIt_` int(11) NULL,
    `HUID_` bigint(20) NULL,
    `SupPart_` varchar(50) NULL,
    `SupAccept_` int(11) NOT NULL DEFAULT '0',
    `Finish_` int(11) NOT NULL DEFAULT '0',
    `MKFinish_` int(11) NOT NULL DEFAULT '0',
    `FinishRemark_` varchar(255) NULL,
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `IsReturn_` tinyint(1) NOT NULL DEFAULT '0',
    `Process_` int(11) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    `UpdateKey_` varchar(38) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_PurB_1` (`CorpNo_`,`TBNo_`,`It_`),
    KEY `IX_PurB_2` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `PartStock` ADD COLUMN IF NOT EXISTS `Remark_` varchar(255) NULL;
ALTER TABLE `OrdB` ADD COLUMN IF NOT EXISTS `FinishRemark_` varchar(255) NULL;

-- sales document (BC) columns the sales services write and read
ALTER TABLE `TranB1H`
    ADD COLUMN IF NOT EXISTS `Address_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `Area1_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Area2_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Area3_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Area4_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Area5_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `BankAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `BankName_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `BehalfIdentity_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `BehalfReason_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `BehalfShop_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `BillNo_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `BoxAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `BrandRemark_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `BuildText_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `CashAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `Contact_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `CouponAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `CusCorpNo_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `ERPControl_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `ERPID_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `FastAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `FastCorpNo_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `FastMail_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `FreightWay_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `HistAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `ID_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Integral_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `InvoiceNo_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `IsReturn_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Logistics_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `OrderNo_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `OutBoxCode_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `PayForFast_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `PayRemark_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `PayType_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `PickingNo_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `PrintTimes_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Profit_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `QRCode_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `RDCode_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `RecCode_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `ScanStatus_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `SendMsgOnce_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `SumNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `SupCode_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `SyncStatus_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `TaxRate_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `Tax_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `Tel1_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `TelMobi_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Tel_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Template_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `ToBill_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `UpdateKey_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `lock_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `PayRemarkIsBack_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `FareReason_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `FareSettle_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `CWSortingCount_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `PrintUser_` varchar(100) NULL;
ALTER TABLE `TranB1B`
    ADD COLUMN IF NOT EXISTS `ARNo_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `AddressCode_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `AdjustNo_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `AGNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `BCNo_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Barcode_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `BoxOriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `BoxOriUP_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `BoxUnit_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `CWAccount_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `CWCode_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `CostUP_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `CurStock_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `CusBDIt_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `CusBDNo_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `CusPart_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `CusPartCode_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `CusPurIt_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `CusPurNo_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Discount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `GoodAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `GoodUP_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `Integral_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `ManageNo_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Num1_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `OldPartCode_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `OrdIt_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `OrdNo_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `OutDate_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `PackageNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `Profit_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `PurNo_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `RDCode_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Rate1_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `Remark_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `SPNo_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `SalesScale_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `UPControl_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Unit1_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateKey_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Weight_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `Volume_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `CouponCode_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `LotNo_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `AppUser_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `AppDate_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `UpdateUser_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateDate_` datetime NULL;

-- incoming inspections of document lines (Inspection)
CREATE TABLE IF NOT EXISTS `inspection` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `CheckNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`UID_`),
    KEY `IX_inspection_1` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `PurH`
    ADD COLUMN IF NOT EXISTS `OrderNo_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `BoxAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `ReceiveDate_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `DBType_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `TemplateNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `SumNum_` decimal(18,4) NOT NULL DEFAULT '0.0000';

-- the last price of each product for each customer (PartCusNewUPEntity)
CREATE TABLE IF NOT EXISTS `t_part_cus_new_up` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `OriUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `BCNo_` varchar(20) NULL,
    `TBDate_` datetime NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_t_part_cus_new_up_1` (`CorpNo_`,`CusCode_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `PurH` ADD COLUMN IF NOT EXISTS `MakeNo_` varchar(20) NULL;

-- more customer columns the document services read
ALTER TABLE `cusinfo`
    ADD COLUMN IF NOT EXISTS `GetLastUP_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `StockEntrustCorpNo_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `ObjType_` varchar(30) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `Mobile_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Tel1_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Address_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `Contact_` varchar(50) NULL;
ALTER TABLE `PurH` ADD COLUMN IF NOT EXISTS `ID_` varchar(38) NULL;
ALTER TABLE `userinfo`
    ADD COLUMN IF NOT EXISTS `Mobile_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `RoleCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `DeptCode_` varchar(10) NULL;

-- Roles (posts) users hold (RolesList)
CREATE TABLE IF NOT EXISTS `roles` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(10) NOT NULL DEFAULT '',
    `Name_` varchar(50) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_roles_1` (`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- receivables (TB_ AR) and payables (TB_ AP) of each customer / supplier by month (ARAmountBook, APAmountBook)
CREATE TABLE IF NOT EXISTS `ARAPamount` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(2) NOT NULL DEFAULT '',
    `YM_` int(11) NOT NULL DEFAULT '0',
    `ObjCode_` varchar(10) NOT NULL DEFAULT '',
    `Currency_` varchar(10) NULL,
    `InitAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `AddAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `TaxAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `CutAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `EndAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_ARAPamount_1` (`CorpNo_`,`TB_`,`ObjCode_`,`YM_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Transfer templates (转单模版): head and the steps (SvrBusinessTemplate, SvrBusinessOrder)
CREATE TABLE IF NOT EXISTS `p_business_template_h` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `code_` varchar(20) NOT NULL DEFAULT '',
    `name_` varchar(50) NULL,
    `bus_type_` int(11) NOT NULL DEFAULT '0',
    `sup_code_` varchar(10) NULL,
    `disable_` tinyint(1) NOT NULL DEFAULT '0',
    `remark_` varchar(200) NULL,
    `template_description_` varchar(500) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_p_business_template_h_1` (`corp_no_`,`code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `p_business_template_b` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `code_` varchar(20) NOT NULL DEFAULT '',
    `it_` int(11) NOT NULL DEFAULT '0',
    `target_corp_no_` varchar(10) NULL,
    `target_corp_name_` varchar(50) NULL,
    `tb_` varchar(4) NULL,
    `cus_code_` varchar(10) NULL,
    `cus_name_` varchar(50) NULL,
    `sup_code_` varchar(10) NULL,
    `sup_name_` varchar(50) NULL,
    `dept_code_` varchar(10) NULL,
    `dept_name_` varchar(50) NULL,
    `ratio_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `auto_confirm_` tinyint(1) NOT NULL DEFAULT '0',
    `remark_` varchar(200) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_p_business_template_b_1` (`corp_no_`,`code_`,`it_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `p_business_template_h`
    ADD COLUMN IF NOT EXISTS `create_user_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `create_time_` datetime NULL;

-- Bank accounts of a corp (BankInfoEntity)
CREATE TABLE IF NOT EXISTS `bankinfo` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(10) NOT NULL DEFAULT '',
    `Name_` varchar(50) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_bankinfo_1` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- logistics options of a document, one row per option code (LogisticsOptionsEntity, QueueUpdateLogisticsInfo)
CREATE TABLE IF NOT EXISTS `logisticsoptions` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_` varchar(4) NULL,
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `code_` varchar(50) NOT NULL DEFAULT '',
    `name_` varchar(50) NULL,
    `value_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_logisticsoptions_1` (`corp_no_`,`tb_no_`,`code_`),
    KEY `IX_logisticsoptions_2` (`code_`,`value_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Issue 8 (ord/forms pages before FrmU): customers followed closely (SvrSpecialCus, FrmSpecialCus)
CREATE TABLE IF NOT EXISTS `special_cus` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `Level_` int(11) NOT NULL DEFAULT '0',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_special_cus_1` (`CorpNo_`,`CusCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `PurH`
    ADD COLUMN IF NOT EXISTS `Tax_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `PrintTimes_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `RecCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `ERPControl_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `IsReturn_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `PayRemark_` varchar(255) NULL;

-- lots of products brought in (Type_ 0) or taken out (Type_ 1) by documents (LotNoDetailEntity, SvrLotNo)
CREATE TABLE IF NOT EXISTS `t_lotno_detail` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `LotNo_` varchar(50) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `SrcNo_` varchar(20) NULL,
    `TBDate_` date NULL,
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `CWCode_` varchar(10) NULL,
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `UsedNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Type_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_t_lotno_detail_1` (`CorpNo_`,`LotNo_`,`PartCode_`),
    KEY `IX_t_lotno_detail_2` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- lots chosen for the lines of sales (LotNo_BC)
CREATE TABLE IF NOT EXISTS `t_lotno_out` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `LotNo_` varchar(50) NOT NULL DEFAULT '',
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`UID_`),
    KEY `IX_t_lotno_out_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `ARAPamount`
    ADD COLUMN IF NOT EXISTS `BackAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `AdjAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `ActualAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000';

-- Engineering change orders of BOMs (ECNChangeHEntity)
CREATE TABLE IF NOT EXISTS `t_ecn_change_h` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `part_code_` varchar(18) NOT NULL DEFAULT '',
    `obj_code_` varchar(10) NULL,
    `status_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_t_ecn_change_h_1` (`corp_no_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- [issue 8b: TFrmDiscReason through TAppCoupon] reasons of the temporary discounts of a corp
CREATE TABLE IF NOT EXISTS `coupon_subject` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Subject_` varchar(100) NOT NULL DEFAULT '',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_coupon_subject_1` (`CorpNo_`,`Subject_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- A corp's parts as its customers' corps number them (TAppDistributor)
CREATE TABLE IF NOT EXISTS `part_cus` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `CusCorpNo_` varchar(10) NOT NULL DEFAULT '',
    `CusPart_` varchar(18) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    KEY `IX_part_cus_1` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The salesman in charge of each customer (TAppDistributor)
CREATE TABLE IF NOT EXISTS `CusSales` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `SalesCode_` varchar(10) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_CusSales_1` (`CorpNo_`,`CusCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Parts with their stock (TAppDistributor)
-- [issue 12] product columns read through the view below (TAppDistributor) and by TAppTranOD
ALTER TABLE `PartInfo`
    ADD COLUMN IF NOT EXISTS `PushMonth_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `LowerShelf_` tinyint(1) NOT NULL DEFAULT '0';
CREATE OR REPLACE VIEW `viwPartStock` AS
    SELECT p.*, ifnull(s.Stock_, 0) AS Stock_ FROM `PartInfo` p
    LEFT JOIN `PartStock` s ON s.CorpNo_ = p.CorpNo_ AND s.Code_ = p.Code_;

-- White list of drivers (type_ 0) and vehicles (type_ 1) of the platform (WhiteListEntity, SvrWhiteList)
CREATE TABLE IF NOT EXISTS `t_white_list` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `type_` int(11) NOT NULL DEFAULT '0',
    `value_` varchar(50) NOT NULL DEFAULT '',
    `status_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_t_white_list_1` (`type_`,`value_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- [issue 8b: TWebScanBarcode through PartStockSessionCache] the barcode of a product's box
ALTER TABLE `PartInfo` ADD COLUMN IF NOT EXISTS `BoxCode_` varchar(50) NULL;

-- spending and refunds recorded on member cards by documents (CrmTools)
CREATE TABLE IF NOT EXISTS `vip_card_record` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `CardNo_` varchar(20) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `CusCode_` varchar(10) NULL,
    `TB_` varchar(4) NULL,
    `Remark_` varchar(100) NULL,
    `Amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `WorthCash_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_vip_card_record_1` (`CorpNo_`,`CardNo_`),
    KEY `IX_vip_card_record_2` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

ALTER TABLE `OurInfo`
    ADD COLUMN IF NOT EXISTS `FastTel_` varchar(30) NULL;

-- retail and return documents: lock flag and bill number read by the return services
ALTER TABLE `TranB2H`
    ADD COLUMN IF NOT EXISTS `lock_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `BillNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `FlowUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `FlowList_` varchar(255) NULL;

-- purchase receipt (AB): head columns the receipt services and pages write and read, and its lines
ALTER TABLE `TranA2H`
    ADD COLUMN IF NOT EXISTS `ID_` varchar(38) NULL,
    ADD COLUMN IF NOT EXISTS `RecCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `RDCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `SupBCNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `OrderNo_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `BillNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `ToBill_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `SyncStatus_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `ERPControl_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `IsReturn_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `PayType_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `TaxRate_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `Tax_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `Amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `SumNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `BoxAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `CashAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `BankAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `PayAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `GiveAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `BankName_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `FastMail_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `Logistics_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `Contact_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `Tel_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Address_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `PrintTimes_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `PrintUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateKey_` varchar(38) NULL,
    ADD COLUMN IF NOT EXISTS `lock_` tinyint(1) NOT NULL DEFAULT '0';
CREATE TABLE IF NOT EXISTS `TranA2B` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `SupPart_` varchar(18) NULL,
    `Desc_` varchar(100) NULL,
    `Spec_` varchar(250) NULL,
    `Unit_` varchar(4) NULL,
    `Unit1_` varchar(4) NULL,
    `Rate1_` decimal(18,4) NOT NULL DEFAULT '1.0000',
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Num1_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `SpareNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `QCRetNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `GoodUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `Discount_` decimal(18,4) NOT NULL DEFAULT '1.0000',
    `OriUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `LastUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `BoxOriUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `BoxOriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `UPControl_` int(11) NOT NULL DEFAULT '0',
    `CWCode_` varchar(10) NULL,
    `DefaultCW_` varchar(10) NULL,
    `PurNo_` varchar(20) NULL,
    `PurIt_` int(11) NOT NULL DEFAULT '0',
    `SupBCNo_` varchar(20) NULL,
    `SupBCIt_` int(11) NOT NULL DEFAULT '0',
    `AdjustNo_` varchar(20) NULL,
    `QCType_` int(11) NOT NULL DEFAULT '0',
    `Quality_` varchar(50) NULL,
    `ProductionDate_` date NULL,
    `Barcode_` varchar(50) NULL,
    `LotNo_` varchar(50) NULL,
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    `UpdateKey_` varchar(38) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_TranA2B_1` (`CorpNo_`,`TBNo_`,`It_`),
    KEY `IX_TranA2B_2` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- print count of the printed document heads, and the member card of a retail sale
ALTER TABLE `OrdH` ADD COLUMN IF NOT EXISTS `PrintTimes_` int(11) NOT NULL DEFAULT '0';
ALTER TABLE `TranB2H`
    ADD COLUMN IF NOT EXISTS `PrintTimes_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `CardNo_` varchar(30) NOT NULL DEFAULT '';

-- the corp's bank accounts by name, printed on sales documents (TAppTranBC), and customer codes in the ERP
CREATE TABLE IF NOT EXISTS `scmbank` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Name_` varchar(50) NOT NULL DEFAULT '',
    `AccountBank_` varchar(100) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_scmbank_1` (`CorpNo_`,`Name_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `cusinfo`
    ADD COLUMN IF NOT EXISTS `Remark_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `ERPCode_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `ERPSalesCode_` varchar(10) NULL;
ALTER TABLE `supinfo`
    ADD COLUMN IF NOT EXISTS `Contact_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `Address_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `Tel1_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Mobile_` varchar(30) NULL;

-- QR codes that open a page of a corp (QRCodeEntity, the platform's QR code service QRCodeLocal)
CREATE TABLE IF NOT EXISTS `t_qrcode` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(40) NOT NULL DEFAULT '',
    `Data_` text NULL,
    `Name_` varchar(50) NULL,
    `ExpirationTime_` datetime NULL,
    `IsLong_` tinyint(1) NOT NULL DEFAULT '0',
    `Order_` varchar(30) NULL,
    `Class_` varchar(50) NULL,
    `ScanNum_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_t_qrcode_1` (`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- [svc2: SvrProductionWorkOrder] production work orders (生产评估单); the six requirement groups as JSON text
CREATE TABLE IF NOT EXISTS `t_production_work_order` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `status_` int(11) NOT NULL DEFAULT '0',
    `tb_date_` date NULL,
    `receive_date_` date NULL,
    `method_` varchar(50) NULL,
    `cus_code_` varchar(50) NULL,
    `size_` decimal(18,4) NULL,
    `cus_model_` varchar(50) NULL,
    `model_` varchar(50) NULL,
    `num_` decimal(18,4) NULL,
    `cus_brand_` varchar(50) NULL,
    `spec_` varchar(100) NULL,
    `country_` varchar(50) NULL,
    `remark_` varchar(255) NULL,
    `screen_` varchar(100) NULL,
    `spec_require_` text NULL,
    `function_interface_` text NULL,
    `smart_hardware_` text NULL,
    `exterior_` text NULL,
    `art_attach_` text NULL,
    `packaging_requirement_` text NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_t_production_work_order_1` (`corp_no_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- approval workflow (CustomWorkflow, SvrMyWorkFlow): workflow_record holds one row per approval step of a
-- document (Status_ 0 pending, 1 approved, 2 refused, -1 cancelled; WorkFlowType_ 0 approval, 1 copy);
-- workflow_scheme the steps set per document type (Scheme_/Rule_: class names, Condition_/Value_ their settings).
ALTER TABLE `workflow_record` ADD COLUMN IF NOT EXISTS `TB_` varchar(4) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `It_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `FlowUser_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `Subject_` varchar(2000) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `Remark_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `WorkFlowType_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `CheckUser_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `CheckRemark_` varchar(255) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `CheckTime_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `NotifyTime_` datetime NULL;

CREATE TABLE IF NOT EXISTS `workflow_scheme` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `Scheme_` varchar(50) NOT NULL DEFAULT '',
    `Condition_` varchar(50) NOT NULL DEFAULT '',
    `Rule_` varchar(50) NOT NULL DEFAULT '',
    `Value_` varchar(50) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    KEY `IX_workflow_scheme_1` (`CorpNo_`,`TB_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `workflow_dept_job` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `DeptCode_` varchar(10) NOT NULL DEFAULT '',
    `Job_` varchar(20) NOT NULL DEFAULT '',
    `UserCode_` varchar(10) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    KEY `IX_workflow_dept_job_1` (`CorpNo_`,`DeptCode_`,`Job_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `workflow_parent_user` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `UserCode_` varchar(10) NOT NULL DEFAULT '',
    `ParentCode_` varchar(10) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_workflow_parent_user_1` (`CorpNo_`,`UserCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- FrmPhoneVerification: the check code a supplier gives the customer to open its purchase details
ALTER TABLE `supinfo` ADD COLUMN IF NOT EXISTS `PurCheckCode_` varchar(30) NULL;
-- [svc2: SvrTranRN] purchase receipts (采购暂收单) head and lines
CREATE TABLE IF NOT EXISTS `t_pur_receipth` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `tb_date_` date NULL,
    `sup_code_` varchar(10) NOT NULL DEFAULT '',
    `status_` int(11) NOT NULL DEFAULT '0',
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    `manage_no_` varchar(30) NULL,
    `remark_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_t_pur_receipth_1` (`corp_no_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_pur_receiptb` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `it_` int(11) NOT NULL DEFAULT '0',
    `part_code_` varchar(18) NOT NULL DEFAULT '',
    `desc_` varchar(100) NULL,
    `spec_` varchar(100) NULL,
    `num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `spare_num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `src_no_` varchar(20) NULL,
    `src_it_` int(11) NULL,
    `pass_num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `fail_num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `reason_` varchar(255) NULL,
    `remark_` varchar(255) NULL,
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    `do_no_` varchar(20) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_t_pur_receiptb_1` (`corp_no_`,`tb_no_`,`it_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- quality check categories and check registrations (of receipt lines: src_no_/src_it_)
CREATE TABLE IF NOT EXISTS `qc_category_code` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `code_` varchar(20) NOT NULL DEFAULT '',
    `name_` varchar(50) NULL,
    `standard_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_qc_category_code_1` (`corp_no_`,`code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `qc_check_registerh` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `status_` int(11) NOT NULL DEFAULT '0',
    `category_code_` varchar(20) NULL,
    `pass_num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `fail_num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `src_no_` varchar(20) NULL,
    `src_it_` varchar(10) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_qc_check_registerh_1` (`corp_no_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- boxes (分箱明细) of receipts and purchase documents, AppDate_ the day the box number was given
CREATE TABLE IF NOT EXISTS `t_proday_detail` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `OrdNo_` varchar(20) NULL,
    `OrdIt_` int(11) NULL,
    `BoxNo_` varchar(10) NULL,
    `LotNo_` varchar(40) NULL,
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `RC_` varchar(50) NULL,
    `FK_` varchar(50) NULL,
    `FAW_` varchar(50) NULL,
    `JTS_` varchar(50) NULL,
    `GrossWeight_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `NetWeight_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Remark_` varchar(255) NULL,
    `EnDesc_` varchar(255) NULL,
    `CompensateNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Cause_` varchar(255) NULL,
    `QCNo_` varchar(20) NULL,
    `Balance_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Reject_` int(11) NOT NULL DEFAULT '0',
    `RealityPartCode_` varchar(18) NULL,
    `Worker_` varchar(30) NULL,
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_t_proday_detail_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- document types whose drafts may be printed (TAppTBOptions.GetAllowDraftPrint)
ALTER TABLE `tb_options` ADD COLUMN IF NOT EXISTS `AllowDraftPrint_` tinyint(1) NOT NULL DEFAULT '1';
-- [svc2: SvrCsmAccess] cloud warehouse access applications and their status changes
ALTER TABLE `csm_access`
    ADD COLUMN IF NOT EXISTS `sales_code_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `dept_code_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `group_code_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `remark_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `create_user_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `create_date_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `create_time_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `update_user_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `update_date_` datetime NULL;
CREATE TABLE IF NOT EXISTS `s_csm_access_record` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `access_uid_` bigint(20) NOT NULL DEFAULT '0',
    `status_` int(11) NOT NULL DEFAULT '0',
    `subject_` varchar(255) NULL,
    `create_user_` varchar(10) NULL,
    `create_date_` datetime NULL,
    `create_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_s_csm_access_record_1` (`corp_no_`,`access_uid_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `userinfo` ADD COLUMN IF NOT EXISTS `EmailAccount_` varchar(50) NULL;

-- retail sales (TAppTranBE): the QR code printed on the document
ALTER TABLE `TranB2H` ADD COLUMN IF NOT EXISTS `QRCode_` varchar(255) NULL;
-- [svc2: SvrStudentProgram] student files sent with retail orders to the upstream corp
CREATE TABLE IF NOT EXISTS `studentfile` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `CusCode_` varchar(10) NULL,
    `BENo_` varchar(20) NOT NULL DEFAULT '',
    `CusCorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `StudentName_` varchar(30) NULL,
    `Sex_` int(11) NOT NULL DEFAULT '0',
    `BirthDay_` date NULL,
    `School_` varchar(100) NULL,
    `Grade_` int(11) NOT NULL DEFAULT '0',
    `GradeDiff_` int(11) NOT NULL DEFAULT '0',
    `IDNumber_` varchar(30) NULL,
    `ParentName_` varchar(30) NULL,
    `Mobile_` varchar(30) NULL,
    `Area1_` varchar(30) NULL,
    `Area2_` varchar(30) NULL,
    `Area3_` varchar(30) NULL,
    `Area4_` varchar(30) NULL,
    `Area5_` varchar(255) NULL,
    `Address_` varchar(400) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_studentfile_1` (`CusCorpNo_`,`BENo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- interconnect cards between a supplier corp (SupCode_) and a customer corp (CusCode_): Type_ 2 = red
-- card, DownCusCode_ = the customer corp as the supplier's customer, Final_ = in force
CREATE TABLE IF NOT EXISTS `SCMNetAccredit` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `SupCode_` varchar(10) NOT NULL DEFAULT '',
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `Type_` int(11) NOT NULL DEFAULT '0',
    `DownCusCode_` varchar(10) NULL,
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_SCMNetAccredit_1` (`SupCode_`,`CusCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- purchase change documents UD (PurChangeHEntity / PurChangeBEntity; FrmTranUD, SvrTranUD)
CREATE TABLE IF NOT EXISTS `t_pur_change_h` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_` varchar(4) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `tb_date_` date NOT NULL,
    `sup_code_` varchar(10) NOT NULL DEFAULT '',
    `order_no_` varchar(20) NULL,
    `status_` int(11) NOT NULL DEFAULT '0',
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    `remark_` varchar(200) NULL,
    `create_user_` varchar(10) NOT NULL DEFAULT '',
    `update_user_` varchar(10) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `UK_t_pur_change_h` (`corp_no_`,`tb_no_`),
    KEY `IX_t_pur_change_h_1` (`corp_no_`,`tb_date_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_pur_change_b` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `it_` int(11) NOT NULL DEFAULT '0',
    `pur_no_` varchar(20) NOT NULL DEFAULT '',
    `pur_it_` int(11) NOT NULL DEFAULT '0',
    `part_code_` varchar(18) NOT NULL DEFAULT '',
    `new_part_code_` varchar(18) NULL,
    `desc_` varchar(100) NULL,
    `spec_` varchar(255) NULL,
    `change_type_` int(11) NOT NULL DEFAULT '1',
    `num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `ori_up_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `pur_num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `pur_ori_up_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    `remark_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_t_pur_change_b_1` (`corp_no_`,`tb_no_`,`it_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- a line taken from a purchase order is a change (PurChangeType.修改 = 1)
ALTER TABLE `t_pur_change_b` MODIFY `change_type_` int(11) NOT NULL DEFAULT '1';

-- changes of outsourcing orders, read by TAppTranDA.search_PurLog (FrmTranDB.purLog); Type_ = PurLogType number
CREATE TABLE IF NOT EXISTS `PurLog` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `Type_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `OldNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `NewNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Log_` varchar(255) NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_PurLog_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- department notices IF (SvrDeptNoticeIF.createIF, from FrmTranUO)
CREATE TABLE IF NOT EXISTS `t_dept_notice_h` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `tb_date_` date NOT NULL,
    `src_tb_` varchar(4) NOT NULL DEFAULT '',
    `src_no_` varchar(20) NOT NULL DEFAULT '',
    `status_` int(11) NOT NULL DEFAULT '0',
    `create_user_` varchar(10) NOT NULL DEFAULT '',
    `create_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `UK_t_dept_notice_h` (`corp_no_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- order change documents UO (OrderChangeH / OrderChangeB; FrmTranUO, SvrTranUO)
CREATE TABLE IF NOT EXISTS `t_ord_change_h` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_` varchar(4) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `tb_date_` date NOT NULL,
    `cus_code_` varchar(10) NOT NULL DEFAULT '',
    `order_no_` varchar(20) NULL,
    `status_` int(11) NOT NULL DEFAULT '0',
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    `remark_` varchar(200) NULL,
    `app_user_` varchar(10) NOT NULL DEFAULT '',
    `update_user_` varchar(10) NOT NULL DEFAULT '',
    `update_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `version_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `UK_t_ord_change_h` (`corp_no_`,`tb_no_`),
    KEY `IX_t_ord_change_h_1` (`corp_no_`,`tb_date_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_ord_change_b` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `it_` int(11) NOT NULL DEFAULT '0',
    `order_no_` varchar(20) NOT NULL DEFAULT '',
    `order_it_` int(11) NOT NULL DEFAULT '0',
    `part_code_` varchar(18) NOT NULL DEFAULT '',
    `new_part_code_` varchar(18) NULL,
    `change_type_` int(11) NOT NULL DEFAULT '0',
    `num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `price_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `ori_num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `ori_price_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    `remark_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_t_ord_change_b_1` (`corp_no_`,`tb_no_`,`it_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- [logistics quote] LogisticsQuoteHEntity / LogisticsQuoteBEntity (SvrLogisticsQuote, FrmLogisticsQuote)
CREATE TABLE IF NOT EXISTS `t_logistics_quote_h` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date DEFAULT NULL,
    `Logistics_` varchar(50) NOT NULL DEFAULT '',
    `ManageNo_` varchar(30) NOT NULL DEFAULT '',
    `Remark_` varchar(255) NOT NULL DEFAULT '',
    `Status_` int(11) NOT NULL DEFAULT 0,
    `Final_` tinyint(1) NOT NULL DEFAULT 0,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime DEFAULT NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime DEFAULT NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `uk_corp_tb` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_logistics_quote_b` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT 0,
    `Area1_` varchar(30) NOT NULL DEFAULT '',
    `Area2_` varchar(30) NOT NULL DEFAULT '',
    `Area3_` varchar(30) DEFAULT '',
    `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
    `Remark_` varchar(255) NOT NULL DEFAULT '',
    `Final_` tinyint(1) NOT NULL DEFAULT 0,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime DEFAULT NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime DEFAULT NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `uk_corp_tb_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- [excel import] ImportFileEntity: one row per imported Excel file (ImportExcelPage)
CREATE TABLE IF NOT EXISTS `t_import_file` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `file_id_` varchar(40) NOT NULL DEFAULT '',
    `file_name_` varchar(255) NOT NULL DEFAULT '',
    `menu_code_` varchar(50) NOT NULL DEFAULT '',
    `func_code_` varchar(50) NOT NULL DEFAULT '',
    `total_` int(11) NOT NULL DEFAULT 0,
    `success_` int(11) NOT NULL DEFAULT 0,
    `fail_` int(11) NOT NULL DEFAULT 0,
    `create_user_` varchar(10) NOT NULL DEFAULT '',
    `create_time_` datetime DEFAULT NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `uk_corp_file` (`corp_no_`,`file_id_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Purchase requisitions (TranFA: head and lines; FrmTranFA, SvrTranFA)
CREATE TABLE IF NOT EXISTS `TranFAH` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NULL,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `tb_` varchar(4) NOT NULL DEFAULT 'FA',
    `tb_date_` date DEFAULT NULL,
    `dept_code_` varchar(10) NULL,
    `sales_code_` varchar(10) NULL,
    `status_` int(11) NOT NULL DEFAULT '0',
    `wh_code_` varchar(20) NULL,
    `currency_` varchar(10) NULL,
    `exrate_` decimal(18,4) NOT NULL DEFAULT '1.0000',
    `receive_date_` datetime DEFAULT NULL,
    `sum_num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `tori_amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `sup_code_` varchar(10) NULL,
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    `print_times_` int(11) NOT NULL DEFAULT '0',
    `manage_no_` varchar(30) NULL,
    `remark_` varchar(255) NULL,
    `create_user_` varchar(10) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_TranFAH_1` (`corp_no_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `TranFAB` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NULL,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `it_` int(11) NOT NULL DEFAULT '0',
    `part_code_` varchar(30) NOT NULL DEFAULT '',
    `desc_` varchar(100) NULL,
    `spec_` varchar(100) NULL,
    `unit_` varchar(10) NULL,
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    `obj_type_` int(11) NOT NULL DEFAULT '0',
    `obj_no_` varchar(20) NULL,
    `obj_it_` int(11) NULL,
    `finish_` int(11) NOT NULL DEFAULT '0',
    `finish_remark_` varchar(255) NULL,
    `num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `receive_num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `cw_code_` varchar(20) NULL,
    `ori_up_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `ori_amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `remark_` varchar(255) NULL,
    `receive_date_` datetime DEFAULT NULL,
    `Unit1_` varchar(10) NULL,
    `Rate1_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Num1_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_TranFAB_1` (`corp_no_`,`tb_no_`,`it_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- retail checkout (FrmTranCheckoutBE.accounts through TranBESave): what the till collected on a retail sale
ALTER TABLE `TranB2H`
    ADD COLUMN IF NOT EXISTS `PayAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `GiveAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `CashAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `HistAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `BankAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `FastAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `WorthCash_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `BankName_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `CashType_` int(11) NOT NULL DEFAULT '0';

-- receipts (ARCashH/ARCashB, TAppTranAR.save) and fee/rebate documents (APDeptH/APDeptB, TAppTranFY); online purchase orders (TranDEH/TranDEB, TAppTranDE)
ALTER TABLE `ARCashH`
    ADD COLUMN IF NOT EXISTS `DueDate_` date NULL,
    ADD COLUMN IF NOT EXISTS `ObjName_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `BankName_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `Amount_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `SalesCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `IsBE_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Offset_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `OffsetStatus_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `ODNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `Currency_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `ExRate_` decimal(18,6) NOT NULL DEFAULT '1',
    ADD COLUMN IF NOT EXISTS `Remark_` varchar(255) NULL;
CREATE TABLE IF NOT EXISTS `ARCashB` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `Amount_` decimal(18,4) NOT NULL DEFAULT '0',
    `Subject_` varchar(100) NULL,
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_ARCashB_1` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `APDeptH` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NULL,
    `DueDate_` date NULL,
    `DeptCode_` varchar(30) NOT NULL DEFAULT '',
    `SalesCode_` varchar(10) NULL,
    `AccCode_` varchar(30) NULL,
    `AccName_` varchar(50) NULL,
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    `Currency_` varchar(10) NULL,
    `ExRate_` decimal(18,6) NOT NULL DEFAULT '1',
    `IsBE_` tinyint(1) NOT NULL DEFAULT '0',
    `ODNo_` varchar(20) NULL,
    `ManageNo_` varchar(50) NULL,
    `Remark_` varchar(255) NULL,
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_APDeptH_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `APDeptB` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    `Subject_` varchar(100) NULL,
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_APDeptB_1` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `TranDEH`
    ADD COLUMN IF NOT EXISTS `TOriAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Process_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `PrintTimes_` int(11) NOT NULL DEFAULT '0';
ALTER TABLE `TranDEB`
    ADD COLUMN IF NOT EXISTS `SPNo_` varchar(20) NULL;

-- scanned codes of document lines and customer lookups (SvrPartSecurity, SvrPartBarcode, TApp171005Barcode, SvrBatchNumber, SvrGoodsBind, TApp164003CusPart): partsecurity, transecurity, partbarcode, partserialnumber, s_link_goods_bind_head/body, t_164003_cus_part; tb_options.AutoPrint_; cusinfo.AllowAmount_, ARAmount_
CREATE TABLE IF NOT EXISTS `partsecurity` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `SecurityCode_` varchar(30) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `OutBoxCode_` varchar(30) NULL,
    `LotNo_` varchar(50) NULL,
    `CWCode_` varchar(10) NULL,
    `ABNo_` varchar(20) NULL,
    `ABIt_` int(11) NOT NULL DEFAULT '0',
    `BCNo_` varchar(20) NULL,
    `BCIt_` int(11) NOT NULL DEFAULT '0',
    `AGNo_` varchar(20) NULL,
    `AGIt_` int(11) NOT NULL DEFAULT '0',
    `BGNo_` varchar(20) NULL,
    `BGIt_` int(11) NOT NULL DEFAULT '0',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_partsecurity_1` (`CorpNo_`,`SecurityCode_`),
    KEY `IX_partsecurity_2` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `transecurity` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NULL,
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `TBDate_` date NULL,
    `ObjCode_` varchar(10) NULL,
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `SecurityCode_` varchar(30) NOT NULL DEFAULT '',
    `CWCode_` varchar(10) NULL,
    `Remark_` varchar(255) NULL,
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_transecurity_1` (`CorpNo_`,`TBNo_`,`It_`),
    KEY `IX_transecurity_2` (`CorpNo_`,`SecurityCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `partbarcode` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Barcode_` varchar(30) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NULL,
    `It_` int(11) NOT NULL DEFAULT '0',
    `Desc_` varchar(100) NULL,
    `Spec_` varchar(250) NULL,
    `Unit_` varchar(4) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_partbarcode_1` (`CorpNo_`,`Barcode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `partserialnumber` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `SerialNumber_` varchar(30) NOT NULL DEFAULT '',
    `InsertDate_` date NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_partserialnumber_1` (`CorpNo_`,`SerialNumber_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `partserialnumber`
    ADD COLUMN IF NOT EXISTS `Status_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `TBNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `OutObject_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateDate_` datetime NULL;
CREATE TABLE IF NOT EXISTS `s_link_goods_bind_head` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `bind_sn_` varchar(30) NOT NULL DEFAULT '',
    `bind_name_` varchar(100) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_s_link_goods_bind_head_1` (`corp_no_`,`bind_sn_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `s_link_goods_bind_body` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `bind_sn_` varchar(30) NOT NULL DEFAULT '',
    `item_code_` varchar(18) NOT NULL DEFAULT '',
    `item_quantity_` decimal(18,4) NOT NULL DEFAULT '1.0000',
    `is_gift_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_s_link_goods_bind_body_1` (`corp_no_`,`bind_sn_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_164003_cus_part` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    KEY `IX_t_164003_cus_part_1` (`CorpNo_`,`CusCode_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `tb_options` ADD COLUMN IF NOT EXISTS `AutoPrint_` tinyint(1) NOT NULL DEFAULT '0';
ALTER TABLE `cusinfo`
    ADD COLUMN IF NOT EXISTS `AllowAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `ARAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000';

-- APCashH, APCashB (payments to suppliers, TB_ AP; lines name the paid document SrcNo_),
-- t_logistics_fee (freight of each sales document, SvrLogisticsFeeDetail), more TranB2B line columns
CREATE TABLE IF NOT EXISTS `APCashH` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date DEFAULT NULL,
    `ObjCode_` varchar(30) NOT NULL DEFAULT '',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
    `Currency_` varchar(10) NOT NULL DEFAULT 'CNY',
    `BankName_` varchar(50) NULL,
    `Subject_` varchar(100) NOT NULL DEFAULT '',
    `Remark_` varchar(255) NULL,
    `Status_` int(11) NOT NULL DEFAULT 0,
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime DEFAULT NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime DEFAULT NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_APCashH_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `APCashB` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT 0,
    `SrcNo_` varchar(20) NOT NULL DEFAULT '',
    `BillAmount_` decimal(18,4) NOT NULL DEFAULT 0,
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_APCashB_1` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_logistics_fee` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date DEFAULT NULL,
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `Logistics_` varchar(50) NOT NULL DEFAULT '',
    `Area1_` varchar(30) NULL,
    `Area2_` varchar(30) NULL,
    `Area3_` varchar(30) NULL,
    `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
    `Volume_` decimal(18,4) NOT NULL DEFAULT 0,
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
    `Type_` int(11) NOT NULL DEFAULT 0,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime DEFAULT NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_t_logistics_fee_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `TranB2B`
    ADD COLUMN IF NOT EXISTS `GoodUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    ADD COLUMN IF NOT EXISTS `Discount_` decimal(18,4) NOT NULL DEFAULT '1.0000',
    ADD COLUMN IF NOT EXISTS `CostUP_` decimal(18,6) NOT NULL DEFAULT '0.000000';

-- Platform apis served in this program (issue 13): csp_link_card, report_last_print, report_fast_print,
-- part_sup, p_business_order_no; the columns userinfo, OurInfo and part_cus lack for them; a second corp
-- 100002 (user 10000201) linked as a customer of corp 100001
CREATE TABLE IF NOT EXISTS `csp_link_card` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CardNo_` varchar(20) NULL,
    `SupCode_` varchar(10) NOT NULL DEFAULT '',
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `CardType_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `AccEndDate_` datetime NULL,
    `CusUPLevel_` int(11) NOT NULL DEFAULT '0',
    `DownCusCode_` varchar(10) NULL,
    `UpSupCode_` varchar(10) NULL,
    `PartUpload_` tinyint(1) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_CardNo_` (`CardNo_`),
    KEY `IX_Sup_Cus_` (`SupCode_`,`CusCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `report_last_print` (
    `CorpNo_` varchar(10) NOT NULL,
    `UserCode_` varchar(10) NOT NULL,
    `Data_Table_` varchar(50) NOT NULL,
    `Data_TBNo_` varchar(30) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`CorpNo_`,`UserCode_`,`Data_Table_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `report_fast_print` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `ReportClass_` varchar(50) NOT NULL DEFAULT '',
    `DeviceName_` varchar(100) NOT NULL DEFAULT '',
    `RptHead_` varchar(100) NOT NULL DEFAULT '',
    `Parems_` text NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_ReportClass_` (`CorpNo_`,`ReportClass_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `part_sup` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `SupCode_` varchar(10) NOT NULL DEFAULT '',
    `SupCorpNo_` varchar(10) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `SupPart_` varchar(18) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    KEY `IX_part_sup_1` (`CorpNo_`,`SupCode_`,`SupPart_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `p_business_order_no` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `order_no_` varchar(30) NOT NULL DEFAULT '',
    `bus_type_` int(11) NULL,
    `type_` int(11) NULL,
    `create_corp_no_` varchar(10) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_order_no_` (`order_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `userinfo`
    ADD COLUMN IF NOT EXISTS `AccountType_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Salesman_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `QQ_` varchar(20) NULL;
ALTER TABLE `OurInfo`
    ADD COLUMN IF NOT EXISTS `CorpMailbox_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `Area1_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Area2_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Area3_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Area4_` varchar(30) NULL;
ALTER TABLE `part_cus`
    ADD COLUMN IF NOT EXISTS `CusCode_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `UpdateDate_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `AppUser_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `AppDate_` datetime NULL;
INSERT IGNORE INTO `OurInfo` (`CorpNo_`, `ShortName_`, `Name_`) VALUES ('100002', '示范客户', '示范客户贸易有限公司');
INSERT IGNORE INTO `userinfo` (`CorpNo_`, `Code_`, `Name_`) VALUES ('100002', '10000201', '客户管理员');
INSERT IGNORE INTO `userpermission` (`CorpNo_`, `UserCode_`, `Permission_`)
    SELECT '100002', '10000201', `Permission_` FROM `userpermission` WHERE `CorpNo_`='100001' AND `UserCode_`='10000101';
-- the customer's user makes the sales orders of the purchase orders it sends in corp 100001's books
INSERT IGNORE INTO `userpermission` (`CorpNo_`, `UserCode_`, `Permission_`) VALUES ('100001', '10000201', 'sell.order.wholesale');
-- corp 100001's user, reading the customer's books (FrmSearchCusDA, FrmTranSA), sees the orders of all its users
INSERT IGNORE INTO `user_option` (`CorpNo_`, `UserCode_`, `Code_`, `Value_`) VALUES ('100002', '10000101', 'ShowAllCus', 'on');
INSERT IGNORE INTO `cusinfo` (`CorpNo_`, `Code_`, `ShortName_`, `Name_`, `VineCorp_`)
    VALUES ('100001', 'C100002', '示范客户', '示范客户贸易有限公司', '100002');
INSERT IGNORE INTO `supinfo` (`CorpNo_`, `Code_`, `ShortName_`, `Name_`, `VineCorp_`)
    VALUES ('100002', 'S100001', '示范公司', '示范贸易有限公司', '100001');
INSERT IGNORE INTO `csp_link_card` (`CardNo_`, `SupCode_`, `CusCode_`, `CardType_`, `Final_`, `AccEndDate_`,
    `CusUPLevel_`, `DownCusCode_`, `UpSupCode_`, `Remark_`)
    VALUES ('LC00000001', '100001', '100002', 0, 1, '2099-12-31', 2, 'C100002', 'S100001', '示范客户与示范公司互联');
-- the same link as a red card in force in SCMNetAccredit (SvrStudentProgram.getCusCode), and corp 100002's warehouse (TAppTranAB)
INSERT IGNORE INTO `SCMNetAccredit` (`SupCode_`, `CusCode_`, `Type_`, `DownCusCode_`, `Final_`)
    SELECT '100001', '100002', 2, 'C100002', 1 FROM DUAL
    WHERE NOT EXISTS (SELECT 1 FROM `SCMNetAccredit` WHERE `SupCode_`='100001' AND `CusCode_`='100002');
INSERT IGNORE INTO `stockcwlist` (`CorpNo_`, `CWCode_`) VALUES ('100002', '仓库');

-- CusShareBrand (brands a corp opens to the customers of its link cards, TAppCusShareBrand), more TranB2B line columns
CREATE TABLE IF NOT EXISTS `CusShareBrand` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `LinkCard_` varchar(30) NOT NULL DEFAULT '',
    `Brand_` varchar(30) NOT NULL DEFAULT '',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_CusShareBrand_1` (`CorpNo_`,`LinkCard_`,`Brand_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- the demo link card LC00000001 (corp 100001 to its customer 100002) opens one brand, which TSchCusStock.detail lists
INSERT IGNORE INTO `CusShareBrand` (`CorpNo_`, `LinkCard_`, `Brand_`) VALUES ('100001', 'LC00000001', '示范品牌');
ALTER TABLE `TranB2B`
    ADD COLUMN IF NOT EXISTS `Remark_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `CWCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `SalesScale_` decimal(18,4) NOT NULL DEFAULT '0.0000';

-- stock documents (TranC2H/TranC2B: BR 报损 from TAppTranBR, and BA/AD/AE read by the reports)
CREATE TABLE IF NOT EXISTS `TranC2H` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NULL,
    `ID_` varchar(40) NULL,
    `DeptCode_` varchar(30) NULL,
    `WHCode_` varchar(30) NULL,
    `ManageNo_` varchar(50) NULL,
    `RDCode_` varchar(30) NULL,
    `Currency_` varchar(10) NULL,
    `ExRate_` decimal(18,6) NOT NULL DEFAULT '1',
    `TOriAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    `Tax_` decimal(18,4) NOT NULL DEFAULT '0',
    `PayType_` int(11) NOT NULL DEFAULT '0',
    `CashAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `CorpNo_` (`CorpNo_`,`TBNo_`),
    KEY `CorpNo__2` (`CorpNo_`,`TBDate_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `TranC2B` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Desc_` varchar(100) NULL,
    `Spec_` varchar(100) NULL,
    `Unit_` varchar(10) NULL,
    `Rate1_` decimal(18,4) NOT NULL DEFAULT '1',
    `Num1_` decimal(18,4) NOT NULL DEFAULT '0',
    `Num_` decimal(18,4) NOT NULL DEFAULT '0',
    `SpareNum_` decimal(18,4) NOT NULL DEFAULT '0',
    `CostUP_` decimal(18,6) NOT NULL DEFAULT '0',
    `OriUP_` decimal(18,6) NOT NULL DEFAULT '0',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    `CurStock_` decimal(18,4) NOT NULL DEFAULT '0',
    `CWCode_` varchar(30) NULL,
    `OrdNo_` varchar(20) NULL,
    `OrdIt_` int(11) NULL,
    `WKNo_` varchar(20) NULL,
    `ProcCode_` varchar(30) NULL,
    `AxleNum_` decimal(18,4) NOT NULL DEFAULT '0',
    `SingleWeight_` decimal(18,4) NOT NULL DEFAULT '0',
    `SingleLength_` decimal(18,4) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_TranC2B_1` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- [issue 12] tables the jobs read and write that were still missing (from ../shared/missing-tables.md):
-- payables, BOMs, receivable bills, logistics, security codes, production days, stock requisitions (BA),
-- member cards, workflows, work plans and the rest, with the columns their SQL and entities name
ALTER TABLE `APCashH`
    ADD COLUMN IF NOT EXISTS `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `TB_` varchar(4) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `TBNo_` varchar(20) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `TBDate_` date NULL,
    ADD COLUMN IF NOT EXISTS `ObjCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Final_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Status_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Remark_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateDate_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `AppUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `AppDate_` datetime NULL;
ALTER TABLE `APCashB`
    ADD COLUMN IF NOT EXISTS `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `TBNo_` varchar(20) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `It_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `SrcNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `BillAmount_` decimal(18,4) NOT NULL DEFAULT '0';
ALTER TABLE `APDepth`
    ADD COLUMN IF NOT EXISTS `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `TBNo_` varchar(20) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `ManageNo_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `Status_` int(11) NOT NULL DEFAULT '0';
CREATE TABLE IF NOT EXISTS `BOMH` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `CusCode_` varchar(10) NULL,
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_BOMH_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `BOML2` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `ProcCode_` varchar(10) NULL,
    `BomType_` int(11) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_BOML2_1` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `BOMProcess` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(10) NOT NULL DEFAULT '',
    `Name_` varchar(50) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_BOMProcess_1` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `CRBillH` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NULL,
    `CreateType_` int(11) NOT NULL DEFAULT '0',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_CRBillH_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `CRBillB` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `SrcTB_` varchar(4) NULL,
    `SrcNo_` varchar(20) NULL,
    `ARNo_` varchar(20) NULL,
    `ARStatus_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_CRBillB_1` (`CorpNo_`,`TBNo_`,`It_`),
    KEY `IX_CRBillB_2` (`CorpNo_`,`SrcNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `CusShareBrand`
    ADD COLUMN IF NOT EXISTS `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `LinkCard_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `Brand_` varchar(50) NULL;
CREATE TABLE IF NOT EXISTS `LogisticsUsed` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `FastCode_` varchar(20) NOT NULL DEFAULT '',
    `Name_` varchar(50) NULL,
    `Level_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_LogisticsUsed_1` (`CorpNo_`,`FastCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `outbound_apply_h` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `origin_no_` varchar(30) NULL,
    `status_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_outbound_apply_h_1` (`corp_no_`,`origin_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `outbound_h` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `origin_no_` varchar(30) NULL,
    `status_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_outbound_h_1` (`corp_no_`,`origin_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `outbound_b` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `it_` int(11) NOT NULL DEFAULT '0',
    `ow_no_` varchar(20) NULL,
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_outbound_b_1` (`corp_no_`,`tb_no_`,`it_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- BusinessOrderNoEntity: 业务单号 (head of a business order; bus_type_ and type_ stored as ordinals)
ALTER TABLE `p_business_order_no`
    ADD COLUMN IF NOT EXISTS `bus_type_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `type_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `order_no_` varchar(30) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `create_corp_no_` varchar(10) NULL;
-- level scales of parts by effective date, and the scales in force (SvrSetPartScale, SvrPartRebate)
CREATE TABLE IF NOT EXISTS `part_level_scale_detail` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `EffectDate_` date NOT NULL,
    `LevelScale1_` decimal(18,4) NOT NULL DEFAULT '0',
    `LevelScale2_` decimal(18,4) NOT NULL DEFAULT '0',
    `LevelScale3_` decimal(18,4) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `UpdateUser_` varchar(10) NULL,
    `UpdateDate_` datetime NULL,
    `AppUser_` varchar(10) NULL,
    `AppDate_` datetime NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_part_level_scale_detail_1` (`CorpNo_`,`PartCode_`,`EffectDate_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `part_level_scale_total` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `NewDate_` date NULL,
    `LevelScale1_` decimal(18,4) NOT NULL DEFAULT '0',
    `LevelScale2_` decimal(18,4) NOT NULL DEFAULT '0',
    `LevelScale3_` decimal(18,4) NOT NULL DEFAULT '0',
    `UpdateUser_` varchar(10) NULL,
    `UpdateDate_` datetime NULL,
    `AppUser_` varchar(10) NULL,
    `AppDate_` datetime NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_part_level_scale_total_1` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `part_sup`
    ADD COLUMN IF NOT EXISTS `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `PartCode_` varchar(18) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `SupCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `SupCorpNo_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `SupPart_` varchar(18) NULL;
CREATE TABLE IF NOT EXISTS `PartARead` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `CusCode_` varchar(10) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_PartARead_1` (`CorpNo_`,`CusCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Partbarcode: 商品条码 (security codes given to received lines)
ALTER TABLE `partbarcode`
    ADD COLUMN IF NOT EXISTS `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `Barcode_` varchar(100) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `PartCode_` varchar(18) NULL,
    ADD COLUMN IF NOT EXISTS `TBNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `It_` int(11) NULL,
    ADD COLUMN IF NOT EXISTS `Desc_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Spec_` varchar(250) NULL,
    ADD COLUMN IF NOT EXISTS `Unit_` varchar(4) NULL;
CREATE TABLE IF NOT EXISTS `PartClass` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Industry_` varchar(30) NULL,
    `Code_` varchar(30) NOT NULL DEFAULT '',
    `Name_` varchar(50) NULL,
    `It_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_PartClass_1` (`Industry_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- PartreplaceEntity: 替代料
CREATE TABLE IF NOT EXISTS `PartReplace` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(18) NULL,
    `PartCode_` varchar(18) NULL,
    `RePartCode_` varchar(18) NULL,
    `Disable_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_PartReplace_1` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- security (anti-counterfeit) codes of parts and the documents that moved them
ALTER TABLE `PartSecurity`
    ADD COLUMN IF NOT EXISTS `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `SecurityCode_` varchar(100) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `OutBoxCode_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `PartCode_` varchar(18) NULL,
    ADD COLUMN IF NOT EXISTS `LotNo_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `CWCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `ABNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `ABIt_` int(11) NULL,
    ADD COLUMN IF NOT EXISTS `BCNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `BCIt_` int(11) NULL,
    ADD COLUMN IF NOT EXISTS `AGNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `AGIt_` int(11) NULL,
    ADD COLUMN IF NOT EXISTS `BGNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `BGIt_` int(11) NULL,
    ADD COLUMN IF NOT EXISTS `Status_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `UpdateUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateDate_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `AppUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `AppDate_` datetime NULL;
ALTER TABLE `TranSecurity`
    ADD COLUMN IF NOT EXISTS `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `TB_` varchar(4) NULL,
    ADD COLUMN IF NOT EXISTS `TBNo_` varchar(20) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `It_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `TBDate_` date NULL,
    ADD COLUMN IF NOT EXISTS `SecurityCode_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `PartCode_` varchar(18) NULL,
    ADD COLUMN IF NOT EXISTS `LotNo_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `ObjCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `CWCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `Num_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Final_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Remark_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateDate_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `AppUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `AppDate_` datetime NULL;
ALTER TABLE `PartSerialNumber`
    ADD COLUMN IF NOT EXISTS `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `PartCode_` varchar(18) NULL,
    ADD COLUMN IF NOT EXISTS `SerialNumber_` varchar(100) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `InsertDate_` datetime NULL;
CREATE TABLE IF NOT EXISTS `PartSupplyH` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NULL,
    `SupCode_` varchar(10) NULL,
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_PartSupplyH_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `PartSupplyB` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NULL,
    `OriUP_` decimal(18,6) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_PartSupplyB_1` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `ProDayH` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NULL,
    `WorkType_` int(11) NOT NULL DEFAULT '0',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_ProDayH_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `ProDayB` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `OrdNo_` varchar(20) NULL,
    `OrdIt_` int(11) NULL,
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_ProDayB_1` (`CorpNo_`,`TBNo_`,`It_`),
    KEY `IX_ProDayB_2` (`CorpNo_`,`OrdNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `ProjectAttn` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Project_` varchar(50) NOT NULL DEFAULT '',
    `MailUser_` varchar(100) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_ProjectAttn_1` (`CorpNo_`,`Project_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `SenderMail` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `Project_` varchar(50) NOT NULL DEFAULT '',
    `Subject_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_SenderMail_1` (`Project_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `qc_check_standard` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_` varchar(4) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    KEY `IX_qc_check_standard_1` (`tb_`,`corp_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `s_link_goods_bind_head`
    ADD COLUMN IF NOT EXISTS `corp_no_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `bind_sn_` varchar(50) NOT NULL DEFAULT '';
ALTER TABLE `s_link_goods_bind_body`
    ADD COLUMN IF NOT EXISTS `corp_no_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `bind_sn_` varchar(50) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `item_code_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `item_quantity_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `is_gift_` tinyint(1) NOT NULL DEFAULT '0';
CREATE TABLE IF NOT EXISTS `ScanBCT` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_ScanBCT_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `SendMsg` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBDate_` datetime NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_SendMsg_1` (`CorpNo_`,`TBDate_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `SendMsg` DROP COLUMN IF EXISTS `key_`;
CREATE TABLE IF NOT EXISTS `sup_bank_info` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `SupCode_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(20) NULL,
    `Name_` varchar(100) NULL,
    `AccountNo_` varchar(50) NULL,
    `Remark_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_sup_bank_info_1` (`CorpNo_`,`SupCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- ContrastStockcwEntity: the platform warehouse (cloud stock) a warehouse of the corp stands for
CREATE TABLE IF NOT EXISTS `t_contrast_stockcw` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(10) NOT NULL DEFAULT '',
    `net_corp_no_` varchar(10) NULL,
    `net_cw_code_` varchar(10) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_t_contrast_stockcw_1` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_makelistb_secondary` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    KEY `IX_t_makelistb_secondary_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_material_replace` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(20) NOT NULL DEFAULT '',
    `part_code_` varchar(18) NULL,
    `repart_code_` varchar(18) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_t_material_replace_1` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- electronic waybill templates of documents, and the carriers a corp prints waybills with
CREATE TABLE IF NOT EXISTS `t_o2o_electronictemplage` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `FastMail_` varchar(50) NULL,
    `Template_` text NULL,
    `BuildText_` text NULL,
    `OssUrl_` varchar(255) NULL,
    `IsElectronic_` int(11) NOT NULL DEFAULT '0',
    `IsInvoice_` int(11) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    `UpdateUser_` varchar(10) NULL,
    `UpdateDate_` datetime NULL,
    `AppUser_` varchar(10) NULL,
    `AppDate_` datetime NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_t_o2o_electronictemplage_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_o2o_logistics` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `FastCode_` varchar(20) NOT NULL DEFAULT '',
    `LogisticsCode_` varchar(30) NULL,
    `CustomerName_` varchar(50) NULL,
    `CustomerPwd_` varchar(50) NULL,
    `Default_` tinyint(1) NOT NULL DEFAULT '0',
    `Status_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_t_o2o_logistics_1` (`CorpNo_`,`FastCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_part_assembly_h` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(20) NOT NULL DEFAULT '',
    `Name_` varchar(50) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_t_part_assembly_h_1` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- stock of parts by storage region (st_code_) of a warehouse: per receipt line, and in total
CREATE TABLE IF NOT EXISTS `t_part_region_detail` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NULL,
    `part_code_` varchar(18) NULL,
    `cw_code_` varchar(10) NULL,
    `st_code_` varchar(20) NULL,
    `num_` decimal(18,4) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_t_part_region_detail_1` (`corp_no_`,`tb_no_`,`part_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_part_region_summary` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `part_code_` varchar(18) NULL,
    `cw_code_` varchar(10) NULL,
    `st_code_` varchar(20) NULL,
    `num_` decimal(18,4) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_t_part_region_summary_1` (`corp_no_`,`cw_code_`,`part_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_partreplace_log` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(20) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_t_partreplace_log_1` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_receive_dispatch` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(10) NOT NULL DEFAULT '',
    `Name_` varchar(50) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_t_receive_dispatch_1` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- review sheets of orders (评审单) by document
CREATE TABLE IF NOT EXISTS `t_reviewod` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NULL,
    `ManageNo_` varchar(50) NULL,
    `CusName_` varchar(100) NULL,
    `ModelCode_` varchar(50) NULL,
    `PartModel_` varchar(100) NULL,
    `Num_` decimal(18,4) NOT NULL DEFAULT '0',
    `OriUP_` decimal(18,6) NOT NULL DEFAULT '0',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    `OutDate_` date NULL,
    `Maitou_` varchar(255) NULL,
    `ConfigML_` varchar(255) NULL,
    `ConfigGG_` varchar(255) NULL,
    `ConfigKHXH_` varchar(255) NULL,
    `ConfigBZGY_` varchar(255) NULL,
    `ConfigTDYQ_` varchar(255) NULL,
    `ConfigPZYQ_` varchar(255) NULL,
    `ConfigSCYQ_` varchar(255) NULL,
    `Remark_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_t_reviewod_1` (`CorpNo_`,`TBNo_`),
    KEY `IX_t_reviewod_2` (`CorpNo_`,`ManageNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_total_security` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(100) NOT NULL DEFAULT '',
    `Num_` decimal(18,4) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_t_total_security_1` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- purchase requisition totals (NA): the head and which requisitions (fa_no_) it gathered, and its lines
CREATE TABLE IF NOT EXISTS `t_tranna_h` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `Finish_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_t_tranna_h_1` (`CorpNo_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_tranna_total` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `fa_no_` varchar(20) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_t_tranna_total_1` (`CorpNo_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `tran_na_b` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `it_` int(11) NOT NULL DEFAULT '0',
    `mk_no_` varchar(20) NULL,
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_tran_na_b_1` (`corp_no_`,`tb_no_`),
    KEY `IX_tran_na_b_2` (`corp_no_`,`mk_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- stock requisitions and other stock documents (BA ...): head and lines (Tranc2hEntity, Tranc2bEntity)
ALTER TABLE `TranC2H`
    ADD COLUMN IF NOT EXISTS `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `TB_` varchar(4) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `TBNo_` varchar(20) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `TBDate_` date NULL,
    ADD COLUMN IF NOT EXISTS `ID_` varchar(38) NULL,
    ADD COLUMN IF NOT EXISTS `DeptCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `WHCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `ManageNo_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `RDCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `Currency_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `ExRate_` decimal(18,6) NOT NULL DEFAULT '1',
    ADD COLUMN IF NOT EXISTS `TOriAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Tax_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `PayType_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Status_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Final_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Remark_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateDate_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `AppUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `AppDate_` datetime NULL;
ALTER TABLE `TranC2B`
    ADD COLUMN IF NOT EXISTS `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `TBNo_` varchar(20) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `It_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `PartCode_` varchar(18) NULL,
    ADD COLUMN IF NOT EXISTS `Desc_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Spec_` varchar(250) NULL,
    ADD COLUMN IF NOT EXISTS `Unit_` varchar(4) NULL,
    ADD COLUMN IF NOT EXISTS `CWCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `Num_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Rate1_` decimal(18,4) NOT NULL DEFAULT '1',
    ADD COLUMN IF NOT EXISTS `Num1_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `OriUP_` decimal(18,6) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `CostUP_` decimal(18,6) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `CurStock_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `AxleNum_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `SingleWeight_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `SingleLength_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `OrdNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `OrdIt_` int(11) NULL,
    ADD COLUMN IF NOT EXISTS `WKNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `ProcCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `Remark_` varchar(255) NULL;
-- users' rights to object types (ObjType_ prefixes) when the corp limits users (UserAccredit)
CREATE TABLE IF NOT EXISTS `UserAccredit` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `UserCode_` varchar(10) NOT NULL DEFAULT '',
    `ObjCode_` varchar(30) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    KEY `IX_UserAccredit_1` (`CorpNo_`,`UserCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- member cards (会员卡) of retail customers
CREATE TABLE IF NOT EXISTS `vipcard` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(30) NOT NULL DEFAULT '',
    `Name_` varchar(50) NULL,
    `Phone_` varchar(20) NULL,
    `Tel1_` varchar(30) NULL,
    `Address_` varchar(255) NULL,
    `BirthDay_` date NULL,
    `CusCode_` varchar(10) NULL,
    `VineCorp_` varchar(10) NULL,
    `Discount_` decimal(18,4) NOT NULL DEFAULT '1',
    `DisAcountType_` int(11) NOT NULL DEFAULT '0',
    `Values_` decimal(18,4) NOT NULL DEFAULT '0',
    `UseValues_` decimal(18,4) NOT NULL DEFAULT '0',
    `Status_` int(11) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_vipcard_1` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `vipcard`
    ADD COLUMN IF NOT EXISTS `PYCode_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `IntegralRate_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Exchange_` decimal(18,4) NOT NULL DEFAULT '0';
-- approval flows of documents (WF_FlowH) and their approvers (WF_FlowB)
CREATE TABLE IF NOT EXISTS `WF_FlowH` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Data_` text NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_WF_FlowH_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `WF_FlowB` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `HUID_` int(11) NOT NULL DEFAULT '0',
    `TBNo_` varchar(20) NULL,
    `FlowUser_` varchar(10) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_WF_FlowB_1` (`CorpNo_`,`HUID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- work plans (派工单) made from sales order lines (WorkplanEntity)
CREATE TABLE IF NOT EXISTS `WorkPlan` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NULL,
    `OrdNo_` varchar(20) NULL,
    `OrdIt_` int(11) NULL,
    `DeptCode_` varchar(10) NULL,
    `ProcCode_` varchar(10) NULL,
    `Num_` decimal(18,4) NOT NULL DEFAULT '0',
    `BackNum_` decimal(18,4) NOT NULL DEFAULT '0',
    `OriUP_` decimal(18,6) NOT NULL DEFAULT '0',
    `PlanCar_` varchar(50) NULL,
    `PlanWorker_` varchar(50) NULL,
    `Carpenter_` varchar(50) NULL,
    `Tailor_` varchar(50) NULL,
    `ToBA_` tinyint(1) NOT NULL DEFAULT '0',
    `PrintTimes_` int(11) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    `AppUser_` varchar(10) NULL,
    `AppDate_` datetime NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_WorkPlan_1` (`CorpNo_`,`TBNo_`),
    KEY `IX_WorkPlan_2` (`CorpNo_`,`OrdNo_`,`OrdIt_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- [issue 12] columns the jobs read and write that existing tables lacked
ALTER TABLE `TranB2H`
    ADD COLUMN IF NOT EXISTS `ID_` varchar(38) NULL,
    ADD COLUMN IF NOT EXISTS `PayType_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `RecCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `RDCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `FastMail_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `FastCorpNo_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `Logistics_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `Tel_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Contact_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `Address_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `Area1_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Area2_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Area3_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Area4_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Area5_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `OrdType_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `OrderChannel_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Wight_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Tax_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `TaxRate_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Amount_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Profit_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `PostFee_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `CusBGNo_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `ShopCode_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `OwnerCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `OutOrderCode_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `QimenOaid_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `ERPControl_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `ToBill_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `SyncStatus_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `UpdateKey_` varchar(38) NULL;
ALTER TABLE `TranB2B`
    ADD COLUMN IF NOT EXISTS `BCNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `BCIt_` int(11) NULL,
    ADD COLUMN IF NOT EXISTS `GoodUP_` decimal(18,6) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Discount_` decimal(18,4) NOT NULL DEFAULT '1',
    ADD COLUMN IF NOT EXISTS `CWCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `IsFree_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Remark_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `Unit1_` varchar(4) NULL,
    ADD COLUMN IF NOT EXISTS `Rate1_` decimal(18,4) NOT NULL DEFAULT '1',
    ADD COLUMN IF NOT EXISTS `Num1_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `BoxOriUP_` decimal(18,6) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `BoxOriAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `AllowDiscount_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `UPControl_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `CusPart_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `CostUP_` decimal(18,6) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `CurStock_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `SPNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateKey_` varchar(38) NULL;
ALTER TABLE `TranB1H`
    ADD COLUMN IF NOT EXISTS `PayType_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `OtherDiscount_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `SBNo_` varchar(20) NULL;
ALTER TABLE `OrdH`
    ADD COLUMN IF NOT EXISTS `RDCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `SumNum_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `LastOutDate_` date NULL,
    ADD COLUMN IF NOT EXISTS `PrepareStatus_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `CCNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `DBType_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `ToAB_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `LineCode_` varchar(20) NULL;
ALTER TABLE `OrdB`
    ADD COLUMN IF NOT EXISTS `PrepareNum_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `CusPart_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Detail_` text NULL,
    ADD COLUMN IF NOT EXISTS `FinishDate_` date NULL;
ALTER TABLE `PurH`
    ADD COLUMN IF NOT EXISTS `CostCorpNo_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `PayType_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Achieve_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `CDNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `MakeToDA_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `UpdateKey_` varchar(38) NULL;
ALTER TABLE `PurB`
    ADD COLUMN IF NOT EXISTS `CDNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `CDIt_` int(11) NULL;
ALTER TABLE `TranA2B`
    ADD COLUMN IF NOT EXISTS `ABNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `ABIt_` int(11) NULL;
ALTER TABLE `cusinfo`
    ADD COLUMN IF NOT EXISTS `Email_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Fax_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `LastBCDate_` date NULL;
ALTER TABLE `supinfo`
    ADD COLUMN IF NOT EXISTS `PYCode_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `ObjType_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `SupType_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `SalesCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `CWCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `PayType_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `PayDays_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Discount_` decimal(18,4) NOT NULL DEFAULT '1',
    ADD COLUMN IF NOT EXISTS `InitAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `SupAccountNo_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `Fax_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `ERPCode_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `ReportRemark_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `Remark_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `Depute_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `InVine_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `AllowCreatePart_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `GetLastUP_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Final_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Accredit_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Area1_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Area2_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Area3_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Area4_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Area5_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Longitude_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Latitude_` varchar(30) NULL;
ALTER TABLE `OurInfo`
    ADD COLUMN IF NOT EXISTS `Authentication_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Area1_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Area2_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Area3_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Area4_` varchar(30) NULL;
ALTER TABLE `PartStock`
    ADD COLUMN IF NOT EXISTS `MaxStock_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `DullStock_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `LastUpdate_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `AppDate_` datetime NULL;
ALTER TABLE `TranDEH`
    ADD COLUMN IF NOT EXISTS `TOriAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `Process_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `ShopCode_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Logistics_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `FastMail_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `LogisticsNotice_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `ERPControl_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `ToBill_` int(11) NOT NULL DEFAULT '0';
ALTER TABLE `ARCashH`
    ADD COLUMN IF NOT EXISTS `BillNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `Offset_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `OffsetStatus_` int(11) NOT NULL DEFAULT '0';
ALTER TABLE `BOMB`
    ADD COLUMN IF NOT EXISTS `Code_` varchar(18) NULL,
    ADD COLUMN IF NOT EXISTS `MatCode_` varchar(18) NULL,
    ADD COLUMN IF NOT EXISTS `AssNum_` decimal(18,6) NOT NULL DEFAULT '1',
    ADD COLUMN IF NOT EXISTS `BaseNum_` decimal(18,6) NOT NULL DEFAULT '1',
    ADD COLUMN IF NOT EXISTS `LoseRate_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `FixedLoss_` decimal(18,4) NOT NULL DEFAULT '0';
ALTER TABLE `BOML1`
    ADD COLUMN IF NOT EXISTS `Code_` varchar(18) NULL,
    ADD COLUMN IF NOT EXISTS `Unit_` varchar(4) NULL,
    ADD COLUMN IF NOT EXISTS `BaseNum_` decimal(18,6) NOT NULL DEFAULT '1',
    ADD COLUMN IF NOT EXISTS `LoseRate_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `FixedLoss_` decimal(18,4) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `ProcCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `Final_` tinyint(1) NOT NULL DEFAULT '1',
    ADD COLUMN IF NOT EXISTS `Remark_` varchar(255) NULL;
ALTER TABLE `inspection`
    ADD COLUMN IF NOT EXISTS `OrdNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `OrdIt_` int(11) NULL;
ALTER TABLE `part_cus`
    ADD COLUMN IF NOT EXISTS `CusCode_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateDate_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `AppUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `AppDate_` datetime NULL;
ALTER TABLE `t_commission_part`
    ADD COLUMN IF NOT EXISTS `PartCode_` varchar(18) NULL,
    ADD COLUMN IF NOT EXISTS `AppUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `AppDate_` datetime NULL;
ALTER TABLE `t_coupon_b`
    ADD COLUMN IF NOT EXISTS `UpdateUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateDate_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `AppUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `AppDate_` datetime NULL;
ALTER TABLE `t_proday_detail`
    ADD COLUMN IF NOT EXISTS `UpdateUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateDate_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `AppUser_` varchar(10) NULL;
ALTER TABLE `t_make_plan`
    ADD COLUMN IF NOT EXISTS `corp_no_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `make_no_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `make_it_` int(11) NULL,
    ADD COLUMN IF NOT EXISTS `desc_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `model_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `unit_` varchar(4) NULL,
    ADD COLUMN IF NOT EXISTS `version_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `update_user_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `update_time_` datetime NULL;
ALTER TABLE `TranOCH` ADD COLUMN IF NOT EXISTS `PayTime_` datetime NULL;
ALTER TABLE `p_business_order_record` ADD COLUMN IF NOT EXISTS `create_time_` datetime NULL DEFAULT CURRENT_TIMESTAMP;

-- customer complaints (t_customer_complaint_h, SvrTranKS): plan_ 0 退料 1 补货, handle_status_ 0 未处理 1 已处理
CREATE TABLE IF NOT EXISTS `t_customer_complaint_h` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `tb_date_` date NULL,
    `cus_code_` varchar(30) NOT NULL DEFAULT '',
    `src_no_` varchar(20) NULL,
    `part_code_` varchar(18) NULL,
    `plan_` int(11) NOT NULL DEFAULT '0',
    `handle_status_` int(11) NOT NULL DEFAULT '0',
    `do_no_` varchar(20) NULL,
    `remark_` varchar(255) NULL,
    `create_user_` varchar(10) NULL,
    `create_time_` datetime NULL,
    `update_user_` varchar(10) NULL,
    `update_time_` datetime NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_t_customer_complaint_h_1` (`corp_no_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- products followed closely (special_part, SvrSpecialPart / FrmSpecialPart)
CREATE TABLE IF NOT EXISTS `special_part` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Level_` int(11) NOT NULL DEFAULT '0',
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_special_part_1` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- [issue 12] month-end balance of each bank account (TAppHandover) and the corp's product brands (TAppSCMBrand)
CREATE TABLE IF NOT EXISTS `BankAmount` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `YM_` varchar(6) NOT NULL DEFAULT '',
    `BankCode_` varchar(30) NOT NULL DEFAULT '',
    `EndAmount_` decimal(18,4) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_BankAmount_1` (`CorpNo_`,`YM_`,`BankCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `scmbrand` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Brand_` varchar(50) NOT NULL DEFAULT '',
    `AppUser_` varchar(10) NULL,
    `AppDate_` datetime NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_scmbrand_1` (`CorpNo_`,`Brand_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- sales promotions (TranSPH/TranSPB, TAppTranSP) and the counted stock of a stock count line (TranC2B, TAppTranAE)
CREATE TABLE IF NOT EXISTS `TranSPH` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TB_` varchar(4) NOT NULL DEFAULT 'SP',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NULL,
    `SPType_` int(11) NOT NULL DEFAULT '0',
    `Subject_` varchar(100) NULL,
    `CusCode_` varchar(10) NULL,
    `BeginDate_` date NULL,
    `EndDate_` date NULL,
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    `AppUser_` varchar(10) NOT NULL DEFAULT '',
    `AppDate_` datetime NULL,
    `UpdateUser_` varchar(10) NOT NULL DEFAULT '',
    `UpdateDate_` datetime NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_TranSPH_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `TranSPB` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NOT NULL DEFAULT '',
    `Desc_` varchar(100) NULL,
    `Spec_` varchar(250) NULL,
    `Unit_` varchar(4) NULL,
    `Num_` decimal(18,4) NOT NULL DEFAULT '0',
    `GoodUP_` decimal(18,6) NOT NULL DEFAULT '0',
    `Discount_` decimal(18,4) NOT NULL DEFAULT '1',
    `OriUP_` decimal(18,6) NOT NULL DEFAULT '0',
    `IsSpare_` tinyint(1) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_TranSPB_1` (`CorpNo_`,`TBNo_`,`It_`),
    KEY `IX_TranSPB_2` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `TranC2B` ADD COLUMN IF NOT EXISTS `NewStock_` decimal(18,4) NOT NULL DEFAULT '0';
-- lot numbers of sales return lines (the lot pages of AG and AI read TranB2B.LotNo_)
ALTER TABLE `TranB2B` ADD COLUMN IF NOT EXISTS `LotNo_` varchar(100) NULL;

-- Platform apis served in this program (issue 13): csp_send_print, csp_current_user, csp_user_menu,
-- csp_user_query_word, fpl_cargo_order, dpl_enclosure, dpl_watermark_camera
CREATE TABLE IF NOT EXISTS `csp_send_print` (
    `UID_` int(11) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `UserCode_` varchar(10) NOT NULL DEFAULT '',
    `MachineCode_` varchar(50) NOT NULL DEFAULT '',
    `IsLastPrint_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_User_` (`CorpNo_`,`UserCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `csp_current_user` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Account_` varchar(10) NOT NULL DEFAULT '',
    `LoginTime_` datetime NULL,
    `LogoutTime_` datetime NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_Corp_Login_` (`CorpNo_`,`LoginTime_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `csp_user_menu` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `user_code_` varchar(10) NOT NULL DEFAULT '',
    `menu_code_` varchar(50) NOT NULL DEFAULT '',
    `menu_name_` varchar(50) NOT NULL DEFAULT '',
    `create_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_User_` (`corp_no_`,`user_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `csp_user_query_word` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `user_code_` varchar(10) NOT NULL DEFAULT '',
    `query_word_` varchar(50) NOT NULL DEFAULT '',
    `create_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_Corp_` (`corp_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `fpl_cargo_order` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `cargo_no_` varchar(20) NULL,
    `cus_code_` varchar(10) NOT NULL DEFAULT '',
    `cus_name_` varchar(50) NOT NULL DEFAULT '',
    `send_name_` varchar(50) NOT NULL DEFAULT '',
    `send_phone_` varchar(30) NOT NULL DEFAULT '',
    `receive_name_` varchar(50) NOT NULL DEFAULT '',
    `receive_phone_` varchar(30) NOT NULL DEFAULT '',
    `address_info_` varchar(1000) NOT NULL DEFAULT '',
    `line_name_` varchar(200) NOT NULL DEFAULT '',
    `type_goods_add_` varchar(30) NOT NULL DEFAULT '',
    `code_add_` varchar(30) NOT NULL DEFAULT '',
    `total_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `cargo_unit_price_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `arrange_unit_price_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `status_` int(11) NOT NULL DEFAULT '0',
    `invalid_message_` varchar(255) NULL,
    `create_user_` varchar(10) NOT NULL DEFAULT '',
    `create_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_cargo_no_` (`corp_no_`,`cargo_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `dpl_enclosure` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `obj_code_` varchar(30) NOT NULL DEFAULT '',
    `obj_type_` int(11) NOT NULL DEFAULT '0',
    `type_` int(11) NOT NULL DEFAULT '0',
    `path_` varchar(255) NOT NULL DEFAULT '',
    `name_` varchar(100) NOT NULL DEFAULT '',
    `suffix_` varchar(10) NOT NULL DEFAULT '',
    `site_` bigint(20) NOT NULL DEFAULT '0',
    `create_user_` varchar(10) NOT NULL DEFAULT '',
    `create_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_obj_code_` (`obj_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `dpl_watermark_camera` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `driver_user_code_` varchar(30) NOT NULL DEFAULT '',
    `src_` varchar(255) NOT NULL DEFAULT '',
    `create_time_` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`UID_`),
    KEY `IX_driver_` (`driver_user_code_`,`create_time_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- supxjinfo, PartSupplyH, PartSupplyB: inquiry lines given to each supplier, supplier price documents (CD)
ALTER TABLE `supxjinfo`
    ADD COLUMN IF NOT EXISTS `Desc_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Spec_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Unit_` varchar(4) NULL;
ALTER TABLE `PartSupplyH`
    ADD COLUMN IF NOT EXISTS `TB_` varchar(4) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `Status_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `TaxType_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `TaxRate_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `Remark_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `AppUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `AppDate_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `UpdateUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `UpdateDate_` datetime NULL;
ALTER TABLE `PartSupplyB`
    ADD COLUMN IF NOT EXISTS `Desc_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Spec_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `Unit_` varchar(4) NULL,
    ADD COLUMN IF NOT EXISTS `ExUP_` decimal(18,6) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `TaxUP_` decimal(18,6) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `MinNum_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `Final_` tinyint(1) NOT NULL DEFAULT '0';
-- [issue 12] more columns read and written: the customer's return a return line answers (TranAISave,
-- TAppTranAG.searchAGAndCR), the manage number of receipt and payment heads (TAppCusBook, TAppSupBook),
-- the short name of departments (SvrFinanceTotal)
ALTER TABLE `TranB2B`
    ADD COLUMN IF NOT EXISTS `CusBGNo_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `CusBGIt_` int(11) NULL;
ALTER TABLE `ARCashH` ADD COLUMN IF NOT EXISTS `ManageNo_` varchar(50) NULL;
ALTER TABLE `APCashH` ADD COLUMN IF NOT EXISTS `ManageNo_` varchar(50) NULL;
ALTER TABLE `dept` ADD COLUMN IF NOT EXISTS `ShortName_` varchar(50) NULL;
-- the cloud warehouse (csm) documents: t_entrust_cus (entrusting corps), outbound_apply_h/_b (OW), outbound_h/_b (OS), inbound_h/_b (IS), inbound_apply_h (IW), t_contrast_cus/_sup/_part (codes of the entrusting corps)
CREATE TABLE IF NOT EXISTS `t_entrust_cus` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `code_` varchar(10) NOT NULL DEFAULT '',
    `net_corp_no_` varchar(10) NOT NULL DEFAULT '',
    `name_` varchar(100) NULL,
    `short_name_` varchar(50) NULL,
    `group_code_` varchar(20) NOT NULL DEFAULT '',
    `sales_code_` varchar(10) NULL,
    `wh_code_` varchar(10) NULL,
    `contact_` varchar(50) NULL,
    `mobile_` varchar(30) NULL,
    `tel1_` varchar(30) NULL,
    `email_` varchar(50) NULL,
    `currency_` varchar(4) NULL,
    `Area1_` varchar(30) NULL,
    `Area2_` varchar(30) NULL,
    `Area3_` varchar(30) NULL,
    `Area4_` varchar(30) NULL,
    `Address_` varchar(255) NULL,
    `remark_` varchar(255) NULL,
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    `status_` int(11) NOT NULL DEFAULT '0',
    `create_user_` varchar(10) NULL,
    `create_time_` datetime NULL,
    `update_user_` varchar(10) NULL,
    `update_time_` datetime NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_t_entrust_cus_1` (`corp_no_`,`code_`),
    KEY `IX_t_entrust_cus_2` (`corp_no_`,`net_corp_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `outbound_apply_h`
    ADD COLUMN IF NOT EXISTS `tb_date_` date NULL,
    ADD COLUMN IF NOT EXISTS `net_corp_no_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `entrust_code_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `sales_code_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `cus_code_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `rec_code_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `wh_code_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `out_date_` date NULL,
    ADD COLUMN IF NOT EXISTS `manage_no_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `logistics_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `fast_mail_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `freight_way_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `currency_` varchar(4) NULL,
    ADD COLUMN IF NOT EXISTS `exrate_` decimal(18,4) NOT NULL DEFAULT '1.0000',
    ADD COLUMN IF NOT EXISTS `tax_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `remark_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `final_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `print_times_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `create_user_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `create_time_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `update_user_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `update_time_` datetime NULL;
CREATE TABLE IF NOT EXISTS `outbound_apply_b` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `it_` int(11) NOT NULL DEFAULT '0',
    `part_code_` varchar(18) NOT NULL DEFAULT '',
    `net_part_code_` varchar(18) NULL,
    `desc_` varchar(100) NULL,
    `spec_` varchar(100) NULL,
    `unit_` varchar(4) NULL,
    `num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `spare_num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `ori_up_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `ori_amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `os_no_` varchar(20) NULL,
    `remark_` varchar(255) NULL,
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (`UID_`),
    KEY `IX_outbound_apply_b_1` (`corp_no_`,`tb_no_`,`it_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE `outbound_h`
    ADD COLUMN IF NOT EXISTS `tb_date_` date NULL,
    ADD COLUMN IF NOT EXISTS `ow_no_` varchar(20) NULL,
    ADD COLUMN IF NOT EXISTS `net_corp_no_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `entrust_code_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `sales_code_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `cus_code_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `rec_code_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `wh_code_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `logistics_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `fast_mail_` varchar(50) NULL,
    ADD COLUMN IF NOT EXISTS `freight_way_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `remark_` varchar(255) NULL,
    ADD COLUMN IF NOT EXISTS `final_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `print_times_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `create_user_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `create_time_` datetime NULL;
ALTER TABLE `outbound_b`
    ADD COLUMN IF NOT EXISTS `ow_it_` int(11) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `part_code_` varchar(18) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS `desc_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `spec_` varchar(100) NULL,
    ADD COLUMN IF NOT EXISTS `unit_` varchar(4) NULL,
    ADD COLUMN IF NOT EXISTS `cw_code_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `spare_num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `ori_up_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    ADD COLUMN IF NOT EXISTS `ori_amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    ADD COLUMN IF NOT EXISTS `remark_` varchar(255) NULL;
CREATE TABLE IF NOT EXISTS `inbound_h` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `tb_date_` date NULL,
    `entrust_code_` varchar(10) NULL,
    `sup_code_` varchar(10) NULL,
    `wh_code_` varchar(10) NULL,
    `remark_` varchar(255) NULL,
    `status_` int(11) NOT NULL DEFAULT '0',
    `final_` tinyint(1) NOT NULL DEFAULT '0',
    `create_user_` varchar(10) NULL,
    `create_time_` datetime NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_inbound_h_1` (`corp_no_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `inbound_b` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `it_` int(11) NOT NULL DEFAULT '0',
    `iw_no_` varchar(20) NULL,
    `iw_it_` int(11) NOT NULL DEFAULT '0',
    `part_code_` varchar(18) NOT NULL DEFAULT '',
    `desc_` varchar(100) NULL,
    `spec_` varchar(100) NULL,
    `unit_` varchar(4) NULL,
    `cw_code_` varchar(10) NULL,
    `num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `remark_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_inbound_b_1` (`corp_no_`,`tb_no_`,`it_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `inbound_apply_h` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `tb_date_` date NULL,
    `net_corp_no_` varchar(10) NULL,
    `src_no_` varchar(20) NULL,
    `entrust_code_` varchar(10) NULL,
    `sup_code_` varchar(10) NULL,
    `num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `remark_` varchar(255) NULL,
    `status_` int(11) NOT NULL DEFAULT '0',
    `print_times_` int(11) NOT NULL DEFAULT '0',
    `create_user_` varchar(10) NULL,
    `create_time_` datetime NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_inbound_apply_h_1` (`corp_no_`,`tb_no_`),
    KEY `IX_inbound_apply_h_2` (`corp_no_`,`net_corp_no_`,`src_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `inbound_apply_b` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `corp_no_` varchar(10) NOT NULL DEFAULT '',
    `tb_no_` varchar(20) NOT NULL DEFAULT '',
    `it_` int(11) NOT NULL DEFAULT '0',
    `part_code_` varchar(18) NOT NULL DEFAULT '',
    `desc_` varchar(100) NULL,
    `spec_` varchar(100) NULL,
    `unit_` varchar(4) NULL,
    `num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `price_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `amount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `remark_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_inbound_apply_b_1` (`corp_no_`,`tb_no_`,`it_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_contrast_cus` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(10) NOT NULL DEFAULT '',
    `net_corp_no_` varchar(10) NOT NULL DEFAULT '',
    `net_cus_code_` varchar(10) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_t_contrast_cus_1` (`CorpNo_`,`net_corp_no_`,`net_cus_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_contrast_sup` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(10) NOT NULL DEFAULT '',
    `net_corp_no_` varchar(10) NOT NULL DEFAULT '',
    `net_sup_code_` varchar(10) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_t_contrast_sup_1` (`CorpNo_`,`Code_`,`net_corp_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_contrast_part` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `Code_` varchar(18) NOT NULL DEFAULT '',
    `net_corp_no_` varchar(10) NOT NULL DEFAULT '',
    `net_part_code_` varchar(18) NOT NULL DEFAULT '',
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_t_contrast_part_1` (`CorpNo_`,`Code_`,`net_corp_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- [issue 12] the default currency (SvrTranCX) and the text searched in production work orders (SvrProductionWorkOrder)
ALTER TABLE `currencyhead` ADD COLUMN IF NOT EXISTS `Default_` tinyint(1) NOT NULL DEFAULT '0';
ALTER TABLE `t_production_work_order` ADD COLUMN IF NOT EXISTS `master_` varchar(50) NULL;
-- t_ap_cash_apply_h, t_ap_cash_apply_b: payment applies (付款申请单 PF) made from purchase order lines
CREATE TABLE IF NOT EXISTS `t_ap_cash_apply_h` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `TBDate_` date NULL,
    `SupCode_` varchar(10) NOT NULL DEFAULT '',
    `Currency_` varchar(4) NULL,
    `TOriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Status_` int(11) NOT NULL DEFAULT '0',
    `Final_` tinyint(1) NOT NULL DEFAULT '0',
    `Remark_` varchar(255) NULL,
    `AppUser_` varchar(10) NULL,
    `AppDate_` datetime NULL,
    `UpdateUser_` varchar(10) NULL,
    `UpdateDate_` datetime NULL,
    PRIMARY KEY (`UID_`),
    UNIQUE KEY `IX_t_ap_cash_apply_h_1` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `t_ap_cash_apply_b` (
    `UID_` bigint(20) NOT NULL AUTO_INCREMENT,
    `CorpNo_` varchar(10) NOT NULL DEFAULT '',
    `TBNo_` varchar(20) NOT NULL DEFAULT '',
    `It_` int(11) NOT NULL DEFAULT '0',
    `SrcNo_` varchar(20) NOT NULL DEFAULT '',
    `SrcIt_` int(11) NOT NULL DEFAULT '0',
    `PartCode_` varchar(18) NULL,
    `Desc_` varchar(100) NULL,
    `Spec_` varchar(100) NULL,
    `Unit_` varchar(4) NULL,
    `Num_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `OriUP_` decimal(18,6) NOT NULL DEFAULT '0.000000',
    `OriAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000',
    `Remark_` varchar(255) NULL,
    PRIMARY KEY (`UID_`),
    KEY `IX_t_ap_cash_apply_b_1` (`CorpNo_`,`TBNo_`,`It_`),
    KEY `IX_t_ap_cash_apply_b_2` (`CorpNo_`,`SrcNo_`,`SrcIt_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- [issue 12] the lock flag of retail and return heads is lock_, as the document services read it
ALTER TABLE `TranB2H` CHANGE COLUMN IF EXISTS `Lock_` `lock_` tinyint(1) NOT NULL DEFAULT '0';
-- [issue 12] the order type grouped on by the sales statistics over sales and retail heads (TAppSalesStatistics)
ALTER TABLE `TranB1H` ADD COLUMN IF NOT EXISTS `OrdType_` int(11) NOT NULL DEFAULT '0';
-- [issue 12] columns the jobs write that were lost on save: PurH, OrdH, t_make_plan, PartAreaD, cusinfo
ALTER TABLE `PurH` ADD COLUMN IF NOT EXISTS `SyncStatus_` int(11) NOT NULL DEFAULT '0';
ALTER TABLE `OrdH` ADD COLUMN IF NOT EXISTS `FinishAmount_` decimal(18,4) NOT NULL DEFAULT '0.0000';
ALTER TABLE `t_make_plan` ADD COLUMN IF NOT EXISTS `part_code_` varchar(18) NULL;
ALTER TABLE `PartAreaD`
    ADD COLUMN IF NOT EXISTS `AreaCode_` varchar(30) NULL,
    ADD COLUMN IF NOT EXISTS `Control_` tinyint(1) NOT NULL DEFAULT '0',
    ADD COLUMN IF NOT EXISTS `AppUser_` varchar(10) NULL,
    ADD COLUMN IF NOT EXISTS `AppDate_` datetime NULL,
    ADD COLUMN IF NOT EXISTS `UpdateKey_` varchar(38) NULL;
ALTER TABLE `cusinfo` ADD COLUMN IF NOT EXISTS `Final_` tinyint(1) NOT NULL DEFAULT '0';
