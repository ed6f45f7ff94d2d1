package com.sytenix.ord.entity;

/**
 * 关注商品 (商品关注等级 Level_ 0, 1, 2).
 */
public class SpecialPartEntity {

    /** 商品关注等级: the ordinal is the stored Level_. */
    public enum SpecialLevelEnum {
        普通,
        重要,
        极重要
    }
}
