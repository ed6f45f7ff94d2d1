package com.sytenix.ord.entity;

/**
 * Logistics fee of a document (付费类型 Type_ 0, 1, 2).
 */
public class LogisticsFeeEntity {

    /** Who pays the freight: the ordinal is the stored Type_. */
    public enum TypeEnum {
        /**
         * The stored Type_ is the ordinal, so inserting or reordering constants shifts the meaning
         * of saved rows.
         */
        客付,
        自付,
        其他
    }
}
