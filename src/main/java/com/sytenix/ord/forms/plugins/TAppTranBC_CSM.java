/*
 * Links sales delivery documents stored in a cloud warehouse to the remote warehouse service, both
 * when a document is confirmed and when it is set back to status 0. Confirmation writes Status_ 3
 * and calls generateOW, which syncs the sales and receiving customers and the part lines, builds
 * an outbound header and freezes stock remotely. The result is queued as a Finish item. Setting
 * status 0 rejects documents that came from or are linked to OS documents and queues a Cancel
 * item. Both verify methods return false for non-cloud warehouses or when isOtherSrc is set,
 * leaving the document to the caller.
 */
package com.sytenix.ord.forms.plugins;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.ord.services.TAppTranBC;
import com.sytenix.ord.services.TranBCProcess;

import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.ord.queue.QueueAsyncTranOW;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.entity.ContrastStockcwEntity;
import site.diteng.common.stock.utils.CsmCommonTools;

/**
 * 业务：<br>
 * 通过该插件将发货单与云仓进行客户同步、商品同步、出库单同步等处理
 */
@Component
public class TAppTranBC_CSM implements TranBCProcess.Plugin_TranBCProcess_updateFinal,
        TranBCProcess.Plugin_TAppTranBC_checkWorkFlow, TAppTranBC.Plugin_TAppTranBC_updateStatus0 {

    /**
     * Returns false for any owner that is not an IHandle; otherwise the result comes entirely from
     * DitengCommon.checkCsmVerify.
     */
    public boolean setOwner(Object owner) {
        if (owner instanceof IHandle) {
            IHandle handle = (IHandle) owner;
            return DitengCommon.checkCsmVerify(handle);
        }
        return false;
    }

    /**
     * Returns null rather than a list of corp numbers.
     */
    public List<String> getSupportCorpList() {
        return null;
    }

    /**
     * Returns true once this plugin has taken the document over, with dataOut holding either an
     * error message or OK plus DotSendQueue. cdsTranH serves both as the IHandle and as the header
     * row.
     */
    @Override
    public boolean updateFinal_verify(MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataSet dataOut,
                                      DataSet dataIn) {
        // 是否云仓
        boolean isCsmWHCode = DitengCommon.checkCwCodeRepair(cdsTranH, cdsTranH.getString("WHCode_"));
        // Written before either early return, so dataIn's head carries the flag whether the
        // warehouse is a cloud warehouse or not.
        dataIn.head().setValue("isCsmWHCode", isCsmWHCode);
        if (!isCsmWHCode) {
            return false;
        }

        // 校验是否需要终止处理
        if (dataIn.head().getBoolean("isOtherSrc")) {
            return false;
        }

        // 修改单据状态
        cdsTranH.edit();
        // Posted before generateOW runs, so the header already holds status 3 when the sync below
        // starts, and the catch block leaves it as it is.
        cdsTranH.setValue("Status_", 3);
        cdsTranH.post();

        // 生成uploadData，并推送异步队列
        DataSet dataOW = new DataSet();
        try {
            // The same cdsTranH is passed as handle and header. dataOW must end up with the
            // corp_no_ head value that generateOW sets, because the queue push below reads it.
            dataOW.appendDataSet(generateOW(cdsTranH, cdsTranH, cdsTranB, cdsTranH.getString("WHCode_")), true);
        } catch (WorkingException | DataValidateException | ServiceExecuteException e) {
            // The three caught types are cast to DataException, so each must stay a subclass of
            // it. The message goes to dataOut, and true is returned with the document unconfirmed.
            dataOut.setMessage(((DataException) e).getMessage());
            return true;
        }

        QueueAsyncTranOW queueOW = Application.getBean(QueueAsyncTranOW.class);
        // Each queue item is tagged as a Finish consumer with source type BC and carries the full
        // outbound data set built above.
        queueOW.pushByCumsumer(cdsTranB, dataOW.head().getString("corp_no_"), (item) -> {
            item.setConsumerType(RemoteSyncQueueData.ConsumerType.Finish);
            item.setData(dataOW).setSrcTB(TBType.BC);
        });
        // DotSendQueue is set only on the success path; the catch branch returns before reaching
        // it.
        dataOut.head().setValue("DotSendQueue", true);
        dataOut.setOk();
        return true;
    }

    /**
     * Order matters: warehouse mapping and entrust lookup first, then customer sync, receiver
     * sync, per-line part download, part sync and finally the stock freeze. Any failure throws, so
     * a freeze failure happens after customers and parts have already been sent.
     */
    private DataSet generateOW(IHandle handle, MysqlQuery headIn, MysqlQuery bodyIn,
                               String cwCode)
            throws WorkingException, DataValidateException, ServiceExecuteException {
        String cusCode = headIn.getString("CusCode_");
        String recCode = headIn.getString("RecCode_");

        // 获取销售出库单对应信息与云仓信息
        DataSet dataCus = EntityOne.open(handle, CusInfoEntity.class, where -> {
            where.eq("Code_", cusCode);
            where.eq("Disable_", 0);
        }).isEmptyThrow(() -> new DataValidateException(Lang.as("\u6ca1\u6709\u627e\u5230\u5bf9\u5e94\u5ba2\u6237\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\uff01"))).dataSet();
        // Made writable because CorpNo_ is set on its head before it is sent to syncCustomer.
        dataCus.setReadonly(false);
        // The mapping record gives the remote corp number, used for every RemoteToken in this
        // method, and the remote warehouse code that becomes wh_code_.
        ContrastStockcwEntity contrast = CsmCommonTools.getContrastCW(handle, cwCode)
                .orElseThrow(() -> new DataValidateException(String.format(Lang.as("\u4ed3\u522b %s \u4e0d\u662f\u4e91\u4ed3"), cwCode)));
        String corpNo = contrast.getNet_corp_no_();
        // 注意查询时，账套必须是作为委派方才能查到
        ServiceSign svrEntrust = CsmServices.SvrEntrustCus.search.callRemote(new RemoteToken(handle, corpNo),
                DataRow.of("net_corp_no_", handle.getCorpNo(), "status_", "1")
        );
        DataSet dataEntrust = svrEntrust.dataOut();
        // A failed call and an empty result are both rejected. When several entrust rows come
        // back, only the current row's code_ and sales_code_ are used.
        if (svrEntrust.isFail() || dataEntrust.eof()) {
            throw new DataValidateException(Lang.as("\u4e91\u4ed3\u672a\u627e\u5230\u5bf9\u5e94\u6258\u7ba1\u4f01\u4e1a\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\uff01"));
        }

        // 委派编号、委派销售编号、WMS仓编号
        String entrustCode = dataEntrust.getString("code_");
        String salesCode = dataEntrust.getString("sales_code_");
        String whCode = contrast.getNet_cw_code_();

        // 生成销售客户并获得对应编号
        dataCus.head().setValue("CorpNo_", handle.getCorpNo());
        ServiceSign cusAppendSvr = CsmServices.SvrCsmCusInfo.syncCustomer.callRemote(new RemoteToken(handle, corpNo),
                dataCus);
        if (cusAppendSvr.isFail()) {
            throw new WorkingException(cusAppendSvr.message());
        }
        // A successful call is not enough. The reply must contain the row for this corp and this
        // ERP customer code, and locate also moves the cursor there so that cus_code_ is read from
        // that row.
        if (!cusAppendSvr.dataOut().locate("net_corp_no_;net_cus_code_",
                new Object[]{handle.getCorpNo(), dataCus.getString("Code_")})) {
            throw new DataValidateException(String.format(Lang.as("\u5ba2\u6237\u3010%s\u3011\u672a\u80fd\u540c\u6b65\u5230\u4e91\u4ed3"), dataCus.getString("ShortName_")));
        }
        String csmCusCode = cusAppendSvr.dataOut().getString("cus_code_");

        // 获取收货客户对应信息
        DataSet dataRec = EntityOne.open(handle, CusInfoEntity.class, where -> {
            where.eq("Code_", recCode);
            where.eq("Disable_", 0);
        }).isEmptyThrow(() -> new DataValidateException(Lang.as("\u6ca1\u6709\u627e\u5230\u5bf9\u5e94\u5ba2\u6237\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\uff01"))).dataSet();
        dataRec.setReadonly(false);

        // 生成收货客户并获得对应编号
        dataRec.head().setValue("CorpNo_", handle.getCorpNo());
        // The receiving customer goes through the same sync and locate check as the sales
        // customer, so it needs its own active CusInfo record.
        ServiceSign recAppendSvr = CsmServices.SvrCsmCusInfo.syncCustomer.callRemote(new RemoteToken(handle, corpNo),
                dataRec);
        if (recAppendSvr.isFail()) {
            throw new WorkingException(recAppendSvr.message());
        }
        if (!recAppendSvr.dataOut().locate("net_corp_no_;net_cus_code_",
                new Object[]{handle.getCorpNo(), dataRec.getString("Code_")})) {
            throw new DataValidateException(String.format(Lang.as("\u5ba2\u6237\u3010%s\u3011\u672a\u80fd\u540c\u6b65\u5230\u4e91\u4ed3"), dataRec.getString("ShortName_")));
        }
        String csmRecCode = recAppendSvr.dataOut().getString("cus_code_");

        // 同步商品物料
        DataSet dataPart = new DataSet();
        dataPart.head().setValue("entrust_code_", entrustCode);
        dataPart.head().setValue("sales_code_", salesCode);
        dataPart.head().setValue("wh_code_", whCode);
        dataPart.head().setValue("CorpNo_", handle.getCorpNo());

        // 组织单身明细，将ERP明细写入商品定义的同名字段同步
        for (bodyIn.first(); bodyIn.fetch(); ) {
            // 获取商品信息
            DataSet data = StockServices.TAppPartStock.download.callLocal(handle,
                    DataRow.of("Code_", bodyIn.getString("PartCode_"))).dataOut();
            // A single line whose part cannot be found aborts the whole build, so nothing from the
            // part sync or the freeze is sent.
            if (data.eof()) {
                throw new WorkingException(Lang.as("\u672a\u627e\u5230\u5bf9\u5e94\u7684\u5546\u54c1\u4fe1\u606f\uff0c\u8bf7\u68c0\u67e5\u6570\u636e"));
            }
            // ERP body fields are copied into snake_case fields on the part row. Quantity goes to
            // bc_num_, and unit, price and amount values keep their meaning under the new names.
            data.setValue("bc_num_", bodyIn.getDouble("Num_"));
            data.setValue("discount_", bodyIn.getDouble("Discount_"));
            data.setValue("ori_up_", bodyIn.getDouble("OriUP_"));
            data.setValue("ori_amount_", bodyIn.getDouble("OriAmount_"));
            data.setValue("num1_", bodyIn.getDouble("Num1_"));
            data.setValue("rate1_", bodyIn.getDouble("Rate1_"));
            data.setValue("unit1_", bodyIn.getString("Unit1_"));
            data.setValue("box_ori_up_", bodyIn.getDouble("BoxOriUP_"));
            data.setValue("box_ori_amount_", bodyIn.getDouble("BoxOriAmount_"));
            data.setValue("good_up_", bodyIn.getDouble("GoodUP_"));
            data.setValue("spare_num_", bodyIn.getDouble("SpareNum_"));
            // 数据拷贝
            dataPart.appendDataSet(data, true);
        }

        // 同步到云仓
        ServiceSign partAppendSvr = StockServices.TAppPartStock.syncPartAsBC
                .callRemote(new RemoteToken(handle, corpNo), dataPart);

        // 生成上传数据格式
        DataSet dataOW = partAppendSvr.elseThrow();
        // The head of the data set returned by syncPartAsBC is filled with the codes resolved
        // above plus transport, currency and origin fields from the ERP header.
        DataRow head = dataOW.head();
        head.setValue("corp_no_", corpNo);
        head.setValue("entrust_code_", entrustCode);// 委派编号
        head.setValue("sales_code_", salesCode);// 销售代码
        head.setValue("cus_code_", csmCusCode);// 客户代码
        head.setValue("wh_code_", whCode);// WMS仓编号
        // tb_date_ and out_date_ both take the current date, not a date from the ERP document.
        head.setValue("tb_date_", new FastDate());// 单据日期
        head.setValue("out_date_", new FastDate());// 出库日期
        head.setValue("final_", 0);// 锁单
        head.setValue("status_", 0);// 单据状态
        head.setValue("freight_way_", headIn.getString("FreightWay_"));// 运输方式
        head.setValue("fast_mail_", headIn.getString("FastMail_"));// 快递单号
        head.setValue("logistics_", headIn.getString("Logistics_"));// 物流公司
        head.setValue("origin_no_", headIn.getString("TBNo_"));// 原单号
        head.setValue("rec_code_", csmRecCode); // 收货方
        head.setValue("currency_", headIn.getString("Currency_"));// 币别
        // ExRate_ and Tax_ are read as strings and passed on in that form.
        head.setValue("exrate_", headIn.getString("ExRate_"));// 汇率
        head.setValue("tax_", headIn.getString("Tax_"));// 是否含税

        // 冻结库存
        ServiceSign freezeSvr = CsmServices.SvrTranOW.freezeStock.callRemote(new RemoteToken(handle, corpNo), dataOW);
        // The freeze is the last remote call; its failure message is passed on through a
        // WorkingException.
        if (freezeSvr.isFail()) {
            throw new WorkingException(freezeSvr.message());
        }
        return dataOW;
    }

    /**
     * Has an empty body, so no line-level check is made here.
     */
    @Override
    public void updateFinal_verifyBody(MysqlQuery cdsTranB, int it) throws DataValidateException {
    }

    @Override
    public boolean checkWorkFlow_skip(IHandle handle, MysqlQuery headIn, MysqlQuery bodyIn) {
        // Returns true exactly when the document's warehouse is a cloud warehouse.
        return DitengCommon.checkCwCodeRepair(handle, headIn.getString("WHCode_"));
    }

    /**
     * Uses the same early exits as updateFinal_verify. Status_ 0 is posted before the OS checks,
     * so a later rejection throws with the header already reset.
     */
    @Override
    public boolean updateStatus0_verify(IHandle handle, MysqlQuery headIn, MysqlQuery bodyIn,
                                        DataSet dataIn, DataSet dataOut) throws DataException {
        // 检查是否需要通过队列执行回写
        String tbNo = headIn.getString("TBNo_");
        String cwCode = headIn.getString("WHCode_");
        // 是否云仓
        boolean isCsmWHCode = DitengCommon.checkCwCodeRepair(handle, cwCode);
        dataIn.head().setValue("isCsmWHCode", isCsmWHCode);
        if (!isCsmWHCode) {
            return false;
        }

        // 校验是否需要终止处理
        if (dataIn.head().getBoolean("isOtherSrc")) {
            return false;
        }

        // 修改单据状态
        headIn.edit();
        headIn.setValue("Status_", 0);
        headIn.post();

        ContrastStockcwEntity contrast = CsmCommonTools.getContrastCW(handle, cwCode)
                .orElseThrow(() -> new DataValidateException(String.format(Lang.as("\u4ed3\u522b %s \u4e0d\u662f\u4e91\u4ed3"), cwCode)));
        // The remote corp number drives both the entrust lookup and the queue key below.
        String corpNo = contrast.getNet_corp_no_();
        // 注意查询时，账套必须是作为委派方才能查到
        ServiceSign svrEntrust = CsmServices.SvrEntrustCus.search.callRemote(new RemoteToken(handle, corpNo),
                DataRow.of("net_corp_no_", handle.getCorpNo(), "status_", "1")
        );
        DataSet dataEntrust = svrEntrust.dataOut();
        if (svrEntrust.isFail() || dataEntrust.eof()) {
            throw new DataValidateException(Lang.as("\u4e91\u4ed3\u672a\u627e\u5230\u5bf9\u5e94\u6258\u7ba1\u4f01\u4e1a\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\uff01"));
        }
        String salesCode = dataEntrust.getString("sales_code_");

        // This is a substring test. For example, a TBNo_ of "OS123" is rejected here before
        // anything is queued.
        if (tbNo.contains("OS")) {
            throw new DataValidateException(String.format(Lang.as("\u5355\u636e%s\u7531\u4e91\u4ed3\u540c\u6b65\u751f\u6210\uff0c\u4e0d\u5141\u8bb8\u624b\u52a8\u64a4\u9500\uff01"), tbNo));
        }

        // A ManageNo_ beginning with the OS type name marks a link to a cloud outbound document.
        // The message quotes both numbers.
        if (headIn.getString("ManageNo_").startsWith(TBType.OS.name())) {
            throw new DataValidateException(String.format(Lang.as("\u3010%s\u3011\u5df2\u548c\u4e91\u4ed3\u51fa\u5e93\u5355\u540c\u6b65\uff0c\u4e0d\u5141\u8bb8\u76f4\u63a5\u64a4\u9500\uff0c\u8bf7\u5148\u64a4\u9500\u4e91\u4ed3\u51fa\u5e93\u5355\u636e\u3010%s\u3011"), tbNo, headIn.getString("ManageNo_")));
        }
        // 构造发送数据
        DataSet dataOW = new DataSet();
        // origin_no_ carries the ERP document number so the Cancel consumer can match the remote
        // document.
        dataOW.head().setValue("origin_no_", headIn.getString("TBNo_"));
        dataOW.head().setValue("corp_no_", corpNo);
        dataOW.head().setValue("net_corp_no_", handle.getCorpNo());
        dataOW.head().setValue("sales_code_", salesCode);
        // 只有原始单号存在才执行撤销
        if (!Utils.isEmpty(dataOW.head().getString("origin_no_"))) {
            // 推送异步队列
            QueueAsyncTranOW queueOW = Application.getBean(QueueAsyncTranOW.class);
            // The item is queued under the remote corp number as a Cancel consumer with source
            // type BC.
            queueOW.pushByCumsumer(bodyIn, corpNo,
                    (item) -> {
                        item.setConsumerType(RemoteSyncQueueData.ConsumerType.Cancel);
                        item.setData(dataOW).setSrcTB(TBType.BC);
                    }
            );
        }
        // Set even when origin_no_ is empty and nothing was queued.
        dataOut.head().setValue("DotSendQueue", true);
        dataOut.setOk();
        return true;
    }

    /**
     * Has an empty body, so no cancellation work is done here.
     */
    @Override
    public void cancelBO(IHandle handle, String bcNo) throws DataException {
    }
}
