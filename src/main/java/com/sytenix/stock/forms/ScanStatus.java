package com.sytenix.stock.forms;

/** Picking (stock-up) state of a sales document, kept as the ordinal in TranB1H.ScanStatus_. */
public enum ScanStatus {
    /**
     * The ordinal (0, 1, 2) is what gets stored, so reordering these changes the meaning of saved
     * rows. New states go at the end.
     */
    未备货,
    备货中,
    备货结案
}
