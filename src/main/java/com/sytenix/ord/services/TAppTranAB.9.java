package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import java.util.Optional;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.trade.api.ApiTranAB;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TAppTranAB extends CustomService implements ApiTranAB {

    public interface Plugin_TAppTranAB_searchProdayDetail extends Plugin {

        /**
         * 由開發客製的 Plugin進行查詢
         */
        DataSet prodayDetail_cusSearch(IHandle handle, DataRow headIn) throws DataException;
    }

    /*
     * 搜尋進貨單的日齊明細，尚無明細時依進貨單身產生
     **/
    public DataSet searchProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException, DataException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("进货单号不允许为空！"), "".equals(tbNo));

        // 這裡可以自行製作客製化的入庫日齊明細
        Optional<Plugin_TAppTranAB_searchProdayDetail> cusSearch = PluginFactory.getPlugin(handle, Plugin_TAppTranAB_searchProdayDetail.class);
        if (cusSearch.isPresent()) {
            return cusSearch.get().prodayDetail_cusSearch(handle, headIn);
        }

        {
            // 根據查詢條件讀取進貨單身資料
            MysqlQuery dsB = new MysqlQuery(handle);
            dsB.add(
                    "select b.PartCode_,b.TBNo_,b.It_,b.PurNo_,b.PurIt_,b.Num_,p.BoxNum_,p.EnDesc_");
            dsB.add("from %s b", "TranA2B");
            dsB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
            dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and p.UseLotNumber_=1", handle.getCorpNo(),
                    tbNo);
            dsB.openReadonly();

            // 取得進貨單資料
            MysqlQuery dsH = new MysqlQuery(handle);
            dsH.add("select ManageNo_ from %s", "TranA2H");
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            dsH.openReadonly();

            // 取得已產生的日齊明細資料
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select * from %s", "t_proday_detail");
            cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            cdsTmp.open();

            // 批號前綴先取進貨單上的管理編號，若沒有則用系統日期
            String manageNo = "";
            if (!Utils.isEmpty(dsH.getString("ManageNo_"))) {
                manageNo = dsH.getString("ManageNo_");
            } else {
                manageNo = new Datetime().format("yyMMdd");
            }

            // 取得當天日齊明細最大號
            MysqlQuery max = new MysqlQuery(handle);
            max.add("select BoxNo_ from %s", "t_proday_detail");
            max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(),
                    new FastDate(), manageNo);
            max.add("order by BoxNo_ desc");
            max.setMaximum(1);
            max.open();
            int lastNo = 0;
            if (max.eof()) {
                lastNo = 0;

            } else {
                lastNo = Integer.parseInt(max.getString("BoxNo_"));
            }

            String No = "000";
            while (dsB.fetch()) {
                if (Utils.isEmpty(dsB.getString("PurNo_"))) {
                    throw new DataValidateException(String.format(Lang.as("进货单%s存在采购单号为空的单身！"), tbNo));
                }
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    // 尚無明細時按每箱數量拆分
                    if (!cdsTmp.locate("OrdNo_;OrdIt_", dsB.getString("PurNo_"), dsB.getString("PurIt_"))) {
                        // 計算箱數
                        int size = (int) (dsB.getDouble("Num_") / dsB.getDouble("BoxNum_"));
                        // 取得尾數
                        double remainder = Utils.roundTo(dsB.getDouble("Num_") % dsB.getDouble("BoxNum_"), -2);
                        if (remainder > 0) {
                            size++;
                        }

                        for (int i = 1; i <= size; i++) {
                            cdsTmp.append();
                            cdsTmp.setValue("CorpNo_", handle.getCorpNo());
                            cdsTmp.setValue("TBNo_", tbNo);
                            cdsTmp.setValue("PartCode_", dsB.getString("PartCode_"));
                            cdsTmp.setValue("EnDesc_", dsB.getString("EnDesc_"));
                            cdsTmp.setValue("OrdNo_", dsB.getString("PurNo_"));
                            cdsTmp.setValue("OrdIt_", dsB.getString("PurIt_"));

                            lastNo++; // 内部号次以其自动累加
                            String newBoxNo = No + lastNo;

                            cdsTmp.setValue("BoxNo_", newBoxNo.substring(newBoxNo.length() - 3));
                            cdsTmp.setValue("LotNo_", manageNo + cdsTmp.getString("BoxNo_"));

                            if (i == size && remainder > 0) {
                                cdsTmp.setValue("Num_", remainder);
                            } else {
                                cdsTmp.setValue("Num_", dsB.getDouble("BoxNum_"));
                            }
                            cdsTmp.setValue("AppDate_", new Datetime());
                            cdsTmp.setValue("AppUser_", handle.getUserCode());
                            cdsTmp.setValue("UpdateDate_", new Datetime());
                            cdsTmp.setValue("UpdateUser_", handle.getUserCode());
                            cdsTmp.post();
                        }
                    }
                } else {
                    if (!cdsTmp.locate("OrdNo_;OrdIt_", dsB.getString("PurNo_"), dsB.getString("PurIt_"))) {
                        cdsTmp.append();
                        cdsTmp.setValue("CorpNo_", handle.getCorpNo());
                        cdsTmp.setValue("TBNo_", tbNo);
                        cdsTmp.setValue("PartCode_", dsB.getString("PartCode_"));
                        cdsTmp.setValue("EnDesc_", dsB.getString("EnDesc_"));
                        cdsTmp.setValue("OrdNo_", dsB.getString("PurNo_"));
                        cdsTmp.setValue("OrdIt_", dsB.getString("PurIt_"));

                        lastNo++; // 内部号次以其自动累加
                        String newBoxNo = No + lastNo;

                        cdsTmp.setValue("BoxNo_", newBoxNo.substring(newBoxNo.length() - 3));
                        cdsTmp.setValue("LotNo_", manageNo + cdsTmp.getString("BoxNo_"));

                        cdsTmp.setValue("Num_", dsB.getDouble("Num_"));
                        cdsTmp.setValue("AppDate_", new Datetime());
                        cdsTmp.setValue("AppUser_", handle.getUserCode());
                        cdsTmp.setValue("UpdateDate_", new Datetime());
                        cdsTmp.setValue("UpdateUser_", handle.getUserCode());
                        cdsTmp.post();
                    }
                }
            }
        }

        // 重新讀取日齊明細資料
        MysqlQuery result = new MysqlQuery(handle);
        result.add("select d.UID_,d.PartCode_,d.TBNo_,d.OrdNo_,d.OrdIt_,d.BoxNo_,d.LotNo_,d.Num_,d.RC_,d.FK_,d.FAW_,");
        result.add("d.JTS_,p.Desc_,p.Spec_,d.EnDesc_,d.GrossWeight_,d.NetWeight_,d.Remark_,");
        result.add("OrdNo_,OrdIt_ from %s d", "t_proday_detail");
        result.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        result.add("where d.CorpNo_='%s' and d.TBNo_='%s'", handle.getCorpNo(), tbNo);
        result.add("order by d.PartCode_,d.BoxNo_");
        result.open();
        return result.setState(1).disableStorage();
    }

    /**
     * 以進貨單號拷貝TranA2B資料，按Num1_展開為每箱一筆
     *
     * @param handle Session物件
     * @param headIn 前端帶入TBNo_=進貨單號
     * @return 傳回TranA2B明細內容
     * @throws DataValidateException 輸入資料的合理性驗證
     * @throws TBNoNotFindException
     */
    public DataSet GetDetailDataBox(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("进货单号不允许为空！"), "".equals(tbNo));

        // 根據查詢條件讀取進貨單身資料
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Spec_,b.Desc_,");
        dsB.add("b.Num1_,b.Rate1_,b.Unit_");
        dsB.add("from %s b", "TranA2B");
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsB.open();

        // 依照進貨單資料二次加工
        DataSet dataSet = new DataSet();
        String boxNo = "";
        while (dsB.fetch()) {
            dsB.setValue("Num1_", Utils.ceil(dsB.getDouble("Num1_")));
            for (int i = dsB.getInt("Num1_"); i > 0; i--) {
                dataSet.append();
                dataSet.copyRecord(dsB.current());
                // 標籤號由時間與10位亂數組成
                boxNo = new cn.cerc.db.core.Datetime().format("s") + Utils.getNumRandom(10);

                dataSet.setValue("BoxNo", boxNo);
                dataSet.setValue("Num1_", 1);
            }
        }
        return dataSet.setState(1).disableStorage();
    }

    public boolean SearchABToBO() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byParam("h.TB_='AB'");
        f.byParam("h.Status_=1");

        if (headIn.hasValue("TBNo_"))
            f.byField("b.TBNo_", headIn.getString("TBNo_"));

        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        if (headIn.hasValue("PartType_"))
            f.byField("pi.PartType_", headIn.getString("PartType_"));

        if (headIn.hasValue("SupCode_"))
            f.byField("h.SupCode_", headIn.getString("SupCode_"));

        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));

        // 組合 sql 語法
        f.add("select b.TBNo_,h.TBDate_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,pi.PartType_,");
        f.add("b.GoodUP_,b.OriUP_,b.Unit1_,b.Rate1_,b.UPControl_,pi.CostUP_,pi.Code_,h.SupCode_,");
        f.add("b.SpareNum_,b.CWCode_,b.OriAmount_,st.Stock_,");
        f.add("b.Num_ from %s b", "TranA2B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.add("inner join %s st on b.CorpNo_=st.CorpNo_ and b.PartCode_=st.Code_ ", "PartStock");

        f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery cdsTmp = f.open();

        if (cdsTmp.eof()) {
            throw new DataValidateException(Lang.as("找不到进货订单"));
        }
        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(cdsTmp);
        BatchCache<SupInfoEntity> findSupBatch = EntityQuery.findBatch(this, SupInfoEntity.class);

        dataOut.first();
        while (dataOut.fetch()) {
            String supName = findSupBatch.getOrDefault(entity -> entity.getName_(), dataOut.getString("SupCode_"));
            dataOut.setValue("SupName_", supName);
        }
        return true;
    }

    //按条码（进货单号）读取进货单及其明细
    public DataSet scanBarcode(IHandle handle, DataRow headIn) throws
            TBNoNotFindException, PartNotFindException, DataException {
        DataSet dataOut = new DataSet();
        String barCode = headIn.getString("barcode");
        if (Utils.isEmpty(barCode)) {
            throw new DataValidateException(Lang.as("条形码失效，未找到对应的进货单号！"));
        }
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        OpenTranDetail(cdsTranH, cdsTranB, barCode, false);
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        cdsTranH.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("SupCode_")
        ));
        dataOut.head().copyValues(cdsTranH.current(), new String[]{"TB_", "TBNo_", "TBDate_", "Status_", "Remark_", "SupCode_", "SupName_", "WHCode_"});
        //返回单身明细
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // 查找对应的条码格式
            PartinfoEntity partinfoEntity = EntityOne.open(handle, PartinfoEntity.class, cdsTranB.getString("PartCode_")).isEmptyThrow(() -> new PartNotFindException(cdsTranB.getString("PartCode_"))).get();
            MysqlQuery dataDetail = new MysqlQuery(handle);
            dataDetail.add("select sum(num_) as Num from %s", "t_part_region_detail");
            dataDetail.add("where corp_no_='%s' and tb_no_='%s' and part_code_='%s'", handle.getCorpNo(), barCode, cdsTranB.getString("PartCode_"));
            dataDetail.open();

            String scanCode = "";
            if (!Utils.isEmpty(partinfoEntity.getBarcode_())) {
                scanCode = partinfoEntity.getBarcode_();
            } else if (!Utils.isEmpty(partinfoEntity.getIDCode_())) {
                scanCode = partinfoEntity.getIDCode_();
            } else if (!Utils.isEmpty(partinfoEntity.getBoxCode_())) {
                scanCode = partinfoEntity.getBoxCode_();
            } else if (!Utils.isEmpty(partinfoEntity.getOldBarcode_())) {
                scanCode = partinfoEntity.getOldBarcode_();
            }

            cdsTranB.setValue("Barcode_", scanCode);
            cdsTranB.setValue("DescSpec_", cdsTranB.getString("Desc_") + "，" + cdsTranB.getString("Spec_"));
            cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") - dataDetail.getDouble("Num"));

            dataOut.append();
            dataOut.copyRecord(cdsTranB.current(), "TBNo_", "It_", "PartCode_", "DescSpec_", "Num_", "OriUP_", "OriAmount_", "Rate1_", "Num1_", "CWCode_", "Barcode_");
        }
        return dataOut.setOk();
    }

}
