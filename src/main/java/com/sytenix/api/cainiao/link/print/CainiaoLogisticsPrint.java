package com.sytenix.api.cainiao.link.print;

public class CainiaoLogisticsPrint {
}
