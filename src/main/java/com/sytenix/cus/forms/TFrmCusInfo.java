package com.sytenix.cus.forms;

public class TFrmCusInfo {
}
