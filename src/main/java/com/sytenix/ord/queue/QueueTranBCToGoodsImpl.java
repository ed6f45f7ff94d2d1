/*
 * Contract for queuing a product-to-goods conversion from message data, which may fail with
 * WorkingException.
 */
package com.sytenix.ord.queue;

import cn.cerc.db.core.IHandle;

import site.diteng.common.admin.other.exception.WorkingException;

public interface QueueTranBCToGoodsImpl {

    /**
     * 新增产品转货品队列
     */
    void append(IHandle iHandle, String messageData) throws WorkingException;

}
