package com.sytenix.api.shunfeng.print;

public class SFLaaSLogisticsPrint {
}
