package site.diteng.common.ar.entity;

/** Reconciliation state of a receivable / payable bill line (stored as the ordinal in BillStatus_). */
public enum BillStatusEnum {
    /**
     * The ordinal is stored, so new states may only be added after the last one.
     */
    未对账,
    已对账;
}
