package com.sytenix.api.cainiao.link.print.custom;

public class CloudPrintContent {
}
