package com.sytenix.ord.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.tool.LogUtils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import java.util.HashMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.trade.api.ApiTranOD;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {

    @Autowired
    public CurrencyRate currencyRate;

    private String existDraftOP(MysqlQuery dsOP, String ordNo, int ordIt) {
        dsOP.clear();
        dsOP.add("select b.TBNo_ from %s h", "ProDayH");
        dsOP.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "ProDayB");
        dsOP.add(
                "where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_='%s'",
                getCorpNo(), ordNo, ordIt);
        dsOP.add("and b.Final_=0 and h.Status_=0 and h.Final_=0 and h.WorkType_=2");
        dsOP.openReadonly();
        return dsOP.eof() ? "" : dsOP.getString("TBNo_");
    }

    // 销售订单变更原币单价操作
    public boolean changeOrdOriUP()
            throws TBNoNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();

            String remark = headIn.getString("Remark_");
            double oriUP = headIn.getDouble("OriUP_");
            DataValidateException.stopRun(Lang.as("变更单价不允许为0！"), oriUP == 0);

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            // 判断是否启用外币功能
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            for (dataIn.first(); dataIn.fetch(); ) {
                String tbNo = dataIn.getString("TBNo_");
                String it = dataIn.getString("It_");

                // 处理订单单头
                cdsTranH.clear();
                cdsTranH.add("select * from %s ", "OrdH");
                cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
                cdsTranH.open();
                if (cdsTranH.eof())
                    throw new TBNoNotFindException(tbNo);
                String Currency_ = cdsTranH.getString("Currency_");
                // 处理订单单身
                cdsTranB.clear();
                cdsTranB.add("select * from %s ", "OrdB");
                cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
                cdsTranB.open();
                if (cdsTranB.locate("It_", it)) {
                    double oldOriUP = cdsTranB.getDouble("OriUP_");
                    cdsTranB.edit();
                    cdsTranB.setValue("OriUP_", oriUP);
                    if (cdsTranB.getDouble("GoodUP_") != 0)
                        cdsTranB.setValue("Discount_",
                                Utils.roundTo(oriUP / cdsTranB.getDouble("GoodUP_"), -2));
                    else
                        cdsTranB.setValue("Discount_", 1);
                    cdsTranB.setValue("BoxOriUP_", oriUP * cdsTranB.getDouble("Rate1_"));
                    if (cdsTranB.getDouble("SpareNum_") == 0) {
                        if (isOrderMenu) {
                            cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(this, Currency_,
                                    oriUP * cdsTranB.getDouble("Num_")));
                            cdsTranB.setValue("BoxOriAmount_",
                                    currencyRate.formatAmount(this,
                                            Currency_, cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_")));
                        } else {
                            cdsTranB.setValue("OriAmount_",
                                    Utils.roundTo(cdsTranB.getDouble("Num_") * oriUP, -2));
                            cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(
                                    cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"), -2));
                        }

                    }
                    cdsTranB.post();
                    TBChangeLog objTB = new TBChangeLog();
                    objTB.setTb(TBType.OD.name());
                    objTB.setTbNo(tbNo);
                    objTB.setIt(Integer.parseInt(it));
                    objTB.setLog(remark);
                    objTB.setField("OriUP_");
                    objTB.setFieldName(Lang.as("销售订单单价"));
                    objTB.setOldValue(String.valueOf(oldOriUP));
                    objTB.setNewValue(String.valueOf(oriUP));
                    objTB.save(this);

                }

                // 重算合计金额
                double OriAmount_ = 0, BoxOriAmount_ = 0;
                for (cdsTranB.first(); cdsTranB.fetch(); ) {
                    OriAmount_ += cdsTranB.getDouble("OriAmount_");
                    BoxOriAmount_ += cdsTranB.getDouble("BoxOriAmount_");
                }
                cdsTranH.edit();
                if (!isOrderMenu) {
                    cdsTranH.setValue("Amount_", OriAmount_);
                    cdsTranH.setValue("TOriAmount_", OriAmount_);
                } else {
                    cdsTranH.setValue("Amount_",
                            currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), OriAmount_));
                    cdsTranH.setValue("TOriAmount_",
                            currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                                    OriAmount_ * cdsTranH.getDouble("ExRate_")));
                }
                cdsTranH.setValue("BoxAmount_", BoxOriAmount_);
                cdsTranH.setValue("SyncStatus_", 0);
                cdsTranH.post();
            }

            tx.commit();
        }
        return true;
    }
    public boolean updateDescSpec() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String TBNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(TBNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.*,p.Desc_ as PDesc,p.Spec_ as PSpec,p.Unit_ as PUnit_ from %s b", "OrdB");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), TBNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("Desc_", ds.getString("PDesc"));
            ds.setValue("Spec_", ds.getString("PSpec"));
            ds.setValue("Unit_", ds.getString("PUnit_"));
            ds.post();
        }
        return true;
    }

    public boolean getPTListData() throws DataValidateException, TBNoNotFindException {

        DataRow headIn = dataIn().head();
        String TBNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(TBNo));

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", getCorpNo(), TBNo);
        dsH.open();
        if(dsH.eof()){
            throw new TBNoNotFindException(TBNo);
        }

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        this.dataOut().head().copyValues(dsH.current());
        this.dataOut().head().setValue("CusName_",
                cl.getOrDefault(CusInfoEntity::getShortName_, dsH.getString("CusCode_")));

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.MakeNum_,b.Remark_,b.Rate1_,");
        dsB.add("round(b.MakeNum_/b.Rate1_,1) as Box_,pi.Barcode_,pi.OldBarcode_,pi.Option_");
        dsB.add("from %s b", "OrdB");
        dsB.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), TBNo);
        dsB.open();
        double totalNum = 0;
        DataSet dataSet = null;
        while (dsB.fetch()) {
            totalNum += dsB.getDouble("MakeNum_");
            dataOut().append().copyRecord(dsB.current());
            this.dataOut().setValue("Barcode",
                    !"".equals(dsB.getString("Barcode_")) ? dsB.getString("Barcode_") : dsB.getString("OldBarcode_"));
            // 规格参数
            dataSet = new DataSet();
            dataSet.setJson(dsB.getString("Option_"));
            this.dataOut().head().setValue("SpecLen", dataSet.size());
            while (dataSet.fetch()) {
                this.dataOut().head().setValue(String.format("Name%s_", dataSet.recNo()),
                        dataSet.getString("Name_"));
                this.dataOut().setValue(String.format("Spec%s_", dataSet.recNo()),
                        dataSet.getString("Value_"));
            }
        }
        this.dataOut().head().setValue("TotalNum_", totalNum);

        // 汇总
        this.dataOut().setSort(new String[]{"Spec1_", "Spec2_"});
        String Spec1_ = "";
        double MakeNum_ = 0, Box_ = 0;
        for (dataOut().first(); dataOut().fetch(); ) {
            if (!"".equals(Spec1_) && !Spec1_.equals(dataOut().getString("Spec1_"))) {

                int recNo = dataOut().recNo();
                dataOut().insert(recNo - 1);

                dataOut().setValue("It_", "");
                dataOut().setValue("Barcode_", "");
                dataOut().setValue("Desc_", Lang.as("汇总："));
                for (dataSet.first(); dataSet.fetch(); ) {
                    dataOut().setValue(String.format("Spec%s_", dataSet.recNo()), "");
                }
                dataOut().setValue("Unit_", "");
                dataOut().setValue("MakeNum_", MakeNum_);
                dataOut().setValue("Rate1_", "");
                dataOut().setValue("Box_", Box_);
                dataOut().setValue("Remark_", "");
                MakeNum_ = 0;
                Box_ = 0;
                dataOut().fetch();
            }
            Spec1_ = dataOut().getString("Spec1_");
            MakeNum_ += dataOut().getDouble("MakeNum_");
            Box_ += dataOut().getDouble("Box_");
        }
        if (MakeNum_ != 0) {
            dataOut().append();
            dataOut().setValue("It_", "");
            dataOut().setValue("Barcode_", "");
            dataOut().setValue("Desc_", Lang.as("汇总："));
            for (dataSet.first(); dataSet.fetch(); ) {
                dataOut().setValue(String.format("Spec%s_", dataSet.recNo()), "");
            }
            dataOut().setValue("Unit_", "");
            dataOut().setValue("MakeNum_", MakeNum_);
            dataOut().setValue("Rate1_", "");
            dataOut().setValue("Box_", Box_);
            dataOut().setValue("Remark_", "");
        }

        return true;
    }

    public boolean searchWorkDetail() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_")) {
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class))
                f.byLink(new String[]{"h.TBNo_", "p.Remark_"}, headIn.getString("TBNo_"));
            else
                f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("WKNo_"))
            f.byField("p.TBNo_", headIn.getString("WKNo_"));
        f.byField("h.Final_", true);
        if (headIn.hasValue("WKDate_From"))
            f.byBetween("p.TBDate_", headIn.getFastDate("WKDate_From"), headIn.getFastDate("WKDate_To"));
        if (headIn.hasValue("CusCode_")) {
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class))
                f.byLink(new String[]{"c.Name_", "c.ShortName_"}, headIn.getString("CusCode_"));
            else
                f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            // 多工单号查询
            if (headIn.getString("ManageNo_").contains(",")) {
                StringBuilder build = new StringBuilder();
                for (String str : headIn.getString("ManageNo_").split(",")) {
                    build.append(str.replace("\\", "\\\\").replace("'", "''")).append("|");
                }
                f.byParam(
                        String.format("h.ManageNo_ regexp '%s'", build.toString().substring(0, build.toString().length() - 1)));
            } else if (headIn.getString("ManageNo_").split(" ").length > 1) {
                String sqlText = "'" + headIn.getString("ManageNo_").replace("\\", "\\\\").replace("'", "''")
                        .replace(" ", "','") + "'";
                f.byParam(String.format("h.ManageNo_ in (%s)", sqlText));
            } else
                f.byLink(new String[]{"h.ManageNo_", "p.Remark_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("DeptCode_"))
            f.byField("p.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("b.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("b.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("MKFinish_")) {
            if (headIn.getInt("MKFinish_") == -1)
                f.byParam("b.MKFinish_<>2");
            else
                f.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
        }
        if (headIn.hasValue("ToMK_"))
            f.byField("h.ToMK_", headIn.getInt("ToMK_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("PartType_"))
            f.byLink(new String[]{"pi.PartType_"}, headIn.getString("PartType_"));
        if (headIn.hasValue("ToBA_"))
            f.byField("p.ToBA_", headIn.getInt("ToBA_"));
        if (headIn.hasValue("AppUser_"))
            f.byField("p.AppUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("ProcCode_")) {
            f.byParam(String.format("p.ProcCode_='%s' or p.ProcCode_ is null or p.ProcCode_=''",
                    headIn.getString("ProcCode_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("PartSource_")) {
            f.byParam("pi.PartSource_<>0");
        }
        if (headIn.hasValue("workerId_"))
            f.byField(headIn.getString("workerType_"), headIn.getString("workerId_"));
        f.add("select h.TBDate_,h.ManageNo_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.MakeNum_,b.PlanNum_,p.OriUP_,");
        f.add("p.TBNo_ as WKNo_,p.TBDate_ as WKDate_,p.ToBA_,p.Num_,p.DeptCode_,b.InNum_,pi.Remark_,p.PrintTimes_,p.BackNum_,");
        f.add("pi.PartType_,p.Remark_ as WPRemark,h.MakeDate_,p.PlanWorker_,p.PlanCar_,p.Carpenter_,p.Tailor_,p.ProcCode_");
        f.add("from %s h", "OrdH");
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class))
            f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.TBNo_=p.OrdNo_ and b.It_=p.OrdIt_", "WorkPlan");
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class))
            f.setOrderText("order by h.ManageNo_,b.TBNo_,b.It_,h.TBDate_");
        else
            f.setOrderText("order by p.TBNo_");
        f.openReadonly();
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
        String tbNos = "";
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(this, BomProcessEntity.class);
        MysqlQuery ds = new MysqlQuery(this);
        for (DataRow rs : dataOut) {
            String deptName =
                    findDeptBatch.getOrDefault(DeptEntity::getName_, rs.getString("DeptCode_"));
            rs.setValue("DeptName", deptName);
            // 获取主材描述规格
            if ("194005".equals(getCorpNo())) {
                rs.setValue("MainDescSpec", getMainMaterialDesc(ds, rs.getString("PartCode_")));
            }
            //获取工序名称
            String procName =
                    processList.getOrDefault(BomProcessEntity::getName_, rs.getString("ProcCode_"));
            rs.setValue("ProcName_", procName);
            rs.setValue("PlanNum_", getPlanNum(this, rs.getString("TBNo_"), rs.getInt("It_"), rs.getString("ProcCode_")));
            if ("".equals(tbNos)) tbNos = rs.getString("WKNo_");
            else tbNos += "," + rs.getString("WKNo_");
        }
        if (!"".equals(tbNos)) {
            BuildQuery f2 = new BuildQuery(this);
            f2.byField("b.CorpNo_", getCorpNo());
            f2.byRange("b.WKNo_", tbNos.split(","));
            f2.byParam("h.Status_<>-1");
            f2.add("select distinct b.TBNo_,b.WKNo_ from %s b", "TranC2B");
            f2.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='BA'", "TranC2H");
            DataSet ds2 = f2.openReadonly();
            for (DataRow rs : dataOut) {
                if (ds2.locate("WKNo_", rs.getString("WKNo_")))
                    rs.setValue("BANo_", ds2.getString("TBNo_"));
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private double getPlanNum(IHandle handle, String ordNo, int ordIt, String procCode) {
        String cacheKey = LogUtils.line() + "." + ordNo + "." + ordIt;
        HashMap<String, Double> cache = (HashMap<String, Double>) handle.getSession().getProperty(cacheKey,
                () -> new HashMap<String, Double>());
        Double result = cache.get(procCode);
        if (result != null) {
            return result;
        }
        // 已读取过但无此工序
        if (cache.size() > 0) {
            return 0;
        }
        // 初始化缓存
        cache.put("", 0d);
        // 读取计划数量
        MysqlQuery query = new MysqlQuery(this);
        query.add("select ProcCode_,sum(Num_) as PlanNum_,sum(BackNum_) as BackNum_ from %s", "WorkPlan");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("OrdNo_", ordNo).eq("OrdIt_", ordIt).build();
        query.add("group by ProcCode_");
        for (DataRow row : query.openReadonly()) {
            String key = row.getString("ProcCode_");
            double value = Utils.roundTo(row.getDouble("PlanNum_") - row.getDouble("BackNum_"), -2);
            cache.put(key, value);
        }
        return cache.getOrDefault(procCode, 0d);
    }
}
