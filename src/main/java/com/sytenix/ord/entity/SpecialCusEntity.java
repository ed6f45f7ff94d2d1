package com.sytenix.ord.entity;

/**
 * 关注客户 (客户关注等级 Level_ 0, 1, 2).
 */
public class SpecialCusEntity {

    /** 客户关注等级: the ordinal is the stored Level_. */
    public enum CusLevelEnum {
        普通,
        重要,
        极重要
    }
}
