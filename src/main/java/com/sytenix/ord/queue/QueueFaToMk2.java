/*
 * Second step after QueueFaToMk1 for the same project: it reads the order number that step stored
 * in the shared buffer and sets that order's status to 1 through TAppTranOD_updateStatus1,
 * rethrowing any failure unchecked.
 */
package com.sytenix.ord.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.ord.queue.data.QueueFaToMk1Data;
import com.sytenix.ord.services.TAppTranOD_updateStatus1;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;

@Component
@Description("生效制令单")
public class QueueFaToMk2 extends AbstractObjectQueue<QueueFaToMk1Data> {

    @Override
    public Class<QueueFaToMk1Data> getClazz() {
        return QueueFaToMk1Data.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueFaToMk1Data entity, MessageProps props) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{QueueFaToMk1.class.getSimpleName(), entity.getProject()})) {
            // Depends on QueueFaToMk1 having run first for this project, since the order number
            // comes only from its buffer entry.
            String tbNo = buff.getString("tbNo");
            var svr = SpringBean.get(TAppTranOD_updateStatus1.class);
            svr.setSession(handle.getSession());
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataIn.head().setValue("Status_", 1);
            // The service receives a head-only dataset holding the order number and the target
            // status 1.
            svr.execute(handle, dataIn);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return true;
    }
}
