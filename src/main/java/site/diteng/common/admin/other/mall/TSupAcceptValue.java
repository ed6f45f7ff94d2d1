package site.diteng.common.admin.other.mall;

/** Whether the supplier took an order line: not sent, sent (waiting), accepted; kept as the ordinal. */
public enum TSupAcceptValue {
    /**
     * Kept as the ordinal, so the order of these constants must not change; add new values at the
     * end.
     */
    savNode,
    savAppend,
    savAccept
}
