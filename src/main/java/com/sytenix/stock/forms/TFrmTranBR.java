package com.sytenix.stock.forms;

/**
 * The stock loss document page of the stock module (its pages are "TFrmTranBR.*"); the sales pages
 * only name it.
 */
public class TFrmTranBR {
}
