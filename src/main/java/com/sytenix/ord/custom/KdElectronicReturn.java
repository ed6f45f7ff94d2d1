package com.sytenix.ord.custom;

public class KdElectronicReturn {
}
