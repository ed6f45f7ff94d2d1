package com.sytenix.stock.forms;

public class TFrmTranBR {
}
