package com.sytenix.ord.utils;

/**
 * Order matters: TranOCLogTool stores the ordinal, so new constants belong at the end.
 */
public enum TranOCLevels {
    //上传订单，发货单
    sup_dispatch, //发货
    sup_retreat, //撤销
    cus_timeout, //过期
    cus_receive, //已收货
    cus_refuse, //拒绝
    cus_retreat, //退换
    cus_delivery, //签收
    sup_delivery, //已签收
    fac_delivery, //已配送
    all_receipt, //历史留档
    sup_returns, //退换货
    sup_repeal; //撤消退换
}
