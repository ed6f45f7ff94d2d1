/*
 * Turns a batch of FA lines into one new MK order. It reads the department default for the MK bill
 * type and builds an order dataset from the items whose part codes exist. It creates the order
 * through MakeList_toDA, then marks each source FA line as pointing to it through SvrTranFA. The
 * new order number is saved in a buffer keyed by this class's simple name and the entity's
 * project, which QueueFaToMk2 and QueueFaToMk3 read back, so this step must run first for a
 * project. A second buffer, keyed by the user code, receives a message linking to the new order.
 */
package com.sytenix.ord.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.ord.queue.data.QueueFaToMk1Data;
import com.sytenix.ord.services.MakeList_toDA;
import com.sytenix.ord.services.SvrTranFA;

import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.ord.entity.TranFABEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.AdminServices;

@Component
@Description("FA单转制令单")
public class QueueFaToMk1 extends AbstractObjectQueue<QueueFaToMk1Data> {

    @Override
    public Class<QueueFaToMk1Data> getClazz() {
        return QueueFaToMk1Data.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueFaToMk1Data entity, MessageProps props) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{QueueFaToMk1.class.getSimpleName(), entity.getProject()});
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{handle.getUserCode(), "FrmTranFA.selectFAtoOrder"}))
        {
            var tableBase = AdminServices.TAppTBOptions.DeptDefault.callLocal(handle,
                    DataRow.of("TB_", TBType.MK.name(),"TBName_","生产订单")).getHeadOutElseThrow();
            BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
            DataSet ds = new DataSet();
            var deptCode = tableBase.getString("DeptCode_");
            ds.head().setValue("DeptCode_", deptCode);
            // Items whose part code is not in the part cache are skipped, so they add no order row
            // and do not affect PurFrontDay_.
            entity.getDataIn().forEach(item -> {
                //更新前置提至MK
                Optional<PartinfoEntity> partInfo = partBatch.get(item.getPartCode());
                partInfo.ifPresent(p -> {
                    // Keeps the largest PurFrontDay_ among the found parts in the head; parts with
                    // 3, 7 and 5 days leave 7.
                    if(p.getPurFrontDay_() > ds.head().getInt("PurFrontDay_"))
                        ds.head().setValue("PurFrontDay_", p.getPurFrontDay_());
                    ds.append().setValue("PartCode_", item.getPartCode())
                            .setValue("ReqNum_", item.getReqNum());
                });
            });
            String tbNo = new MakeList_toDA(handle).createMK(ds, "", deptCode, "", "");
            // QueueFaToMk2 and QueueFaToMk3 read this key from a buffer opened with the same name
            // and project.
            buff.setValue("tbNo", tbNo);
            //更新来源单别
            DataSet dataOut = new DataSet();
            entity.getFaDate().forEach(item -> {
                dataOut.append();
                dataOut.setValue("tb_no_", item.getFaNo());
                dataOut.setValue("it_", item.getFaIt());
                dataOut.setValue("obj_type_", TranFABEntity.FABObjTypeEnum.生产);
                dataOut.setValue("obj_it_", item.getObjIt());
            });

            SvrTranFA svrTranFA = SpringBean.get(SvrTranFA.class);
            svrTranFA.batchUpdateObj(handle, dataOut);
            buff2.setValue("msg", String.format("%s<a href='TFrmTranMK.modify?tbNo=%s'>%s</a>",
                    Lang.as("已生成生产订单"), tbNo, tbNo));
        } catch (Exception e) {
            // Any failure, including a missing department default, is rethrown unchecked with its
            // message and cause kept.
            throw new RuntimeException(e.getMessage(), e);
        }
        return true;
    }
}
