package com.sytenix.ord.entity;

public class Inspection {
}
