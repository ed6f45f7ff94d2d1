package com.sytenix.admin;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

/**
 * A request for a waybill number to a carrier's system.
 */
public interface ILogisticsRequest {

    /** Sends the document (head + lines); false with getMessage() when it fails. */
    boolean send(DataSet dataIn);

    /**
     * The reason of the last failed send.
     */
    String getMessage();

    String getFastMail();

    String getTemplate();

    String getBuildText();

    /** Cancels the waybill of the document; carriers that keep waybills override it. */
    default boolean cancel(DataRow record) {
        // By default there is nothing to cancel, so it reports success.
        return true;
    }
}
