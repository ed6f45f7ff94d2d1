/*
 * For the order that QueueFaToMk1 created for the same project, runs SvrMakeListBatchAppend with
 * that order number read from the shared buffer; like the other steps it rethrows failures
 * unchecked and otherwise returns true.
 */
package com.sytenix.ord.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.ord.queue.data.QueueFaToMk1Data;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.make.service.SvrMakeListBatchAppend;

@Component
@Description("生成需求用料清单")
public class QueueFaToMk3 extends AbstractObjectQueue<QueueFaToMk1Data> {

    @Override
    public Class<QueueFaToMk1Data> getClazz() {
        return QueueFaToMk1Data.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueFaToMk1Data entity, MessageProps props) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
            new String[]{QueueFaToMk1.class.getSimpleName(), entity.getProject()})) {
            // Shares its buffer key, the class simple name plus the project, with QueueFaToMk1 and
            // QueueFaToMk2, so the three steps act on one order number.
            String tbNo = buff.getString("tbNo");
            SvrMakeListBatchAppend svr = SpringBean.get(SvrMakeListBatchAppend.class);
            svr.execute(handle, DataRow.of("TBNo_", tbNo));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return true;
    }

}
