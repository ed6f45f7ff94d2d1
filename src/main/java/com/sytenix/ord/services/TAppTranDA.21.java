package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;

import com.sytenix.ord.entity.PurBatchBEntity;
import com.sytenix.ord.entity.PurBatchHEntity;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.csp.api.ApiOurInfo;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiTranDA;

@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {

    /**
     * description：获取采购批次的单头与明细，并附加二维码、供应商与料品资料
     *
     * @param handle IHandle
     * @param headIn DataRow
     * tb_no_ String
     * lot_no_ String
     * @return 批次单头与本批次明细
     */
    @Override
    public DataSet searchBatchDetail(IHandle handle, DataRow headIn) {
        // Both keys are required, and an empty value returns a failure message rather than an
        // empty result.
        String tbNo = headIn.getString("tb_no_");
        String lotNo = headIn.getString("lot_no_");
        if (Utils.isEmpty(tbNo)) {
            return new DataSet().setMessage(Lang.as("采购单号为空！"));
        }
        if (Utils.isEmpty(lotNo)) {
            return new DataSet().setMessage(Lang.as("批次为空！"));
        }
        DataSet data = new DataSet();

        EntityOne<PurBatchHEntity> entityH = EntityOne.open(handle, PurBatchHEntity.class, new String[] {tbNo, lotNo});
        if (entityH.isEmpty()) {
            return new DataSet()
                    .setMessage(String.format(Lang.as("采购订单 %s 批次 %s 不存在！"), tbNo, lotNo));
        }

        // The batch header fields go in first; the keys set below overwrite any columns with the
        // same name.
        data.head().copyValues(entityH.current());

        EntityMany<PurBatchBEntity> entityB = EntityMany.open(handle, PurBatchBEntity.class, new String[] {tbNo});
        DataSet dataB = entityB.dataSet();
        // The body is loaded for the whole order and filtered by lot in memory, so entityB keeps
        // all lots for the per-item total computed further down.
        while (dataB.fetch()) {
            if (lotNo.equals(dataB.getString("lot_no_"))) {
                data.append();
                data.copyRecord(dataB.current());
            }
        }
        // After the appends the cursor sits on the last added record, so eof() is true only when
        // no line matched the lot.
        if (data.eof()) {
            return new DataSet()
                    .setMessage(String.format(Lang.as("采购订单 %s 批次 %s 明细不存在！"), tbNo, lotNo));
        }

        EntityOne<PurHeadEntity> entityPurH = EntityOne.open(handle, PurHeadEntity.class, new String[] {tbNo});
        if (entityPurH.isEmpty()) {
            return new DataSet()
                    .setMessage(String.format(Lang.as("采购订单 %s 不存在！"), tbNo));
        }
        PurHeadEntity purItem = entityPurH.get();

        // get() on the lookup result assumes the supplier exists; the code has no branch for a
        // missing supplier code.
        SupInfoEntity supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, purItem.getSupCode_()).get();

        //采购单身
        EntityMany<PurBodyEntity> entityPurB = EntityMany.open(handle, PurBodyEntity.class, new String[] {tbNo});
        if (entityPurB.isEmpty()) {
            return new DataSet()
                    .setMessage(String.format(Lang.as("采购订单 %s 不存在！"), tbNo));
        }
        DataSet purb = entityPurB.dataSet();


        //组装二维码
        DataRow dataRow = new DataRow();
        try {
            // Integer.parseInt throws NumberFormatException for a non-numeric lot number, and only
            // DataValidateException is caught here, so a lot like "A1" escapes this method as an
            // exception instead of a failure message.
            dataRow = createBatchQRCode(handle, tbNo, Integer.parseInt(lotNo));
        } catch (DataValidateException e) {
            return new DataSet().setMessage(e.getMessage());
        }

        //拿到本厂信息
        DataSet ourInfo = CspServer.target(ApiOurInfo.class).download(handle, handle.getCorpNo());
        if (ourInfo.isFail()) {
            return new DataSet().setMessage(ourInfo.message());
        }

        data.head().setValue("CusName_", ourInfo.getString("ShortName_"));
        data.head().setValue("SupName_", supInfo.getShortName_());
        data.head().setValue("QRUrl_", dataRow.getString("qrUrl"));
        data.head().setValue("QRCode_", dataRow.getString("qrCode"));
        data.head().setValue("TBDate_", purItem.getTBDate_());
        data.head().setValue("manage_no_", purItem.getManageNo_());
        data.head().setValue("ReceiveDate_", purItem.getReceiveDate_());
        // Num_ is the count of batch lines for this lot, taken before the enrichment loop.
        data.head().setValue("Num_", data.size());

        BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
        // fetch() walks the rows from the start, so the loop also visits the first record even
        // though the cursor was left at the last one.
        while (data.fetch()) {
            // locate moves purb's cursor to the first order line whose It_ matches; when there is
            // none, pur_num_ is left unset for that row.
            if (purb.locate("It_", data.getString("it_"))) {
                data.setValue("pur_num_", purb.getDouble("Num_"));
            }

            // The total sums every batch line of this order with the same it_, across all lots,
            // not just the requested lot, so confirm_out_num_ can exceed the quantity shown for
            // this lot.
            double sum = entityB.stream().filter(f -> f.getIt_().intValue() == data.getInt("it_")).mapToDouble(m -> m.getNum_()).sum();
            data.setValue("confirm_out_num_", sum);

            String partCode = data.getString("part_code_");

            // Rows whose part code has no entry keep Desc_, Spec_ and Unit_ unset.
            partBatch.get(partCode).ifPresent(item -> {
                data.setValue("Desc_", item.getDesc_());
                data.setValue("Spec_", item.getSpec_());
                data.setValue("Unit_", item.getUnit_());
            });
        }
        return data.setOk();
    }

    public interface Plugin_TAppTranDA_OrdPlanDetail extends Plugin {
        void OrdPlanDetail_attachTotalData(IHandle handle, MysqlQuery master);

        void OrdPlanDetail_attachField(DataRow rowOut);
    }

    /**
     * 获取明细资料 由插件来填入附加档栏位
     */
    public interface Plugin_TAppTranDA_GetDetailData extends Plugin {
        void addBodyField(IHandle handle, DataSet dataIn, DataSet dataOut);
    }

    /**
     * 由插件来删除明细资料
     */
    public interface Plugin_TAppTranDA_UpdateStatus3 extends Plugin {
        void UpdateStatus3_deleteProdayDetail(IHandle handle, MysqlQuery mysqlQueryDelete, MysqlQuery mysqlQueryDetail);
    }
}
