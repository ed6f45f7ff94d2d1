package com.sytenix.stock.forms.lotNo;

public class LotNo_AG {
}
