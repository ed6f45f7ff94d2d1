package com.sytenix.ord.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.security.SecurityPolice;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiTranDA;

/**
 * Prototype scope gives each request its own instance, since the service keeps request data in
 * dataIn and dataOut.
 */
@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {
    @Autowired
    public CurrencyRate currencyRate;

     // 材料需求分析--------------------------------------------
    public boolean analysisMaterial() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("ml.CorpNo_", getCorpNo());
        // TBDate_To is read only when TBDate_From is present, so the caller must send both
        // together.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("ml.TBDate_", headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        }
        
        if (headIn.hasValue("Class1_")) 
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_")) 
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_")) 
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("Desc_")) 
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_")) 
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        if (headIn.hasValue("MaxRecord_")) 
            f.setMaximum(headIn.getInt("MaxRecord_"));

        // 未关闭
        f.byField("ml.Finish_", 0);
        // 仅取类型为空或 MBOM 的 BOM 明细
        f.byParam(String.format("l.BomType_='' or l.BomType_='%s'", "MBOM"));
        
        f.add("select ml.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,ps1.Stock_,sum(ml.NeedNum_) as DateNeedNum_,");
        f.add("l.PartCode_ as mPartCode_,s.Num_ as SumNeedNum_,ps1.PurNum_,ps2.Stock_ as MaterialStock_,");
        f.add("ps2.PurNum_ as MaterialPurNum_,pi2.Desc_ as mDesc,pi2.Spec_ as mSpec");
        f.add("from %s ml", "MakeListB");
        f.add("inner join %s pi on ml.CorpNo_=pi.CorpNo_ and ml.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s ps1 on ml.CorpNo_=ps1.CorpNo_ and ml.PartCode_=ps1.Code_", "PartStock");
        // Left joins keep parts that have no final BOM; those rows carry null material columns.
        // Only the first BOM line (It_=1) is joined, so each part shows at most one material.
        f.add("left join %s b on b.CorpNo_=ml.CorpNo_ and b.PartCode_=ml.PartCode_ and b.Final_=1", "BOMB");
        f.add("left join %s l on b.CorpNo_=l.CorpNo_ and b.TBNo_=l.TBNo_ and l.Final_=1 and l.It_=1", "BOML1");
        f.add("left join %s ps2 on l.CorpNo_=ps2.CorpNo_ and l.PartCode_=ps2.Code_", "PartStock");
        f.add("left join %s pi2 on l.CorpNo_=pi2.CorpNo_ and l.PartCode_=pi2.Code_", "PartInfo");

        // The subquery totals open need per part over all dates, so SumNeedNum_ ignores the date
        // range while DateNeedNum_ honours it.
        f.add("left join(select CorpNo_,PartCode_,Sum(NeedNum_) as Num_ from %s", "MakeListB");
        f.add("where CorpNo_='%s' and Finish_=0 group by PartCode_) s", getCorpNo());
        f.add("on s.CorpNo_= ml.CorpNo_ and ml.PartCode_=s.PartCode_");

        // The group clause is passed as the order text so it is appended after the generated WHERE
        // conditions.
        f.setOrderText("group by ml.PartCode_");
        MysqlQuery ds = f.openReadonly();

        dataOut().appendDataSet(ds);

        return true;
    }


    // 查询指定料号的需求明细--------------------------------------------
    public boolean searchMaterialDetail() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("ml.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("ml.TBDate_", headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        }
        
        if (headIn.hasValue("PartCode_")) 
            f.byField("ml.PartCode_", headIn.getString("PartCode_"));
        f.byField("ml.Finish_", 0);

        f.add("select ml.PartCode_,ml.OrdNo_,pi.Desc_,pi.Spec_,ml.TBDate_,ml.NeedNum_ from %s ml", "MakeListB");
        f.add("inner join %s pi on ml.CorpNo_=pi.CorpNo_ and ml.PartCode_=pi.Code_", "PartInfo");

        MysqlQuery ds = f.openReadonly();

        dataOut().appendDataSet(ds);

        return true;
    }

    public boolean getDetailIn() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String purNo = headIn.getString("PurNo_");
        int purIt = headIn.getInt("PurIt_");

        // The message names the order kind from the number's prefix: a DA prefix reads as
        // purchase, anything else as outsourcing. The check fires only when the number is empty.
        DataValidateException.stopRun(
                String.format(Lang.as("%s单号不允许为空！"),
                        purNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外")),
                Utils.isEmpty(purNo));
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.PurNo_", purNo);
        if (headIn.hasValue("PurIt_")) {
            f.byField("b.PurIt_", purIt);
        }
        f.byField("b.Final_", true);

        f.add("select b.TBNo_,b.It_,b.Desc_,b.Spec_,b.PartCode_,b.Unit_,b.Remark_,h.TBDate_,h.ManageNo_,");
        // Document numbers starting with "A" count as receipts and keep a positive quantity; any
        // other prefix is treated as a return and negated.
        f.add("(case when left(b.TBNo_,1)='A' then b.Num_ else -b.Num_ end) as InNum_");
        f.add("from %s b", "TranA2B");
        f.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H");
        f.add("inner join %s o", "PurB");
        f.add("on b.CorpNo_=o.CorpNo_ and b.PurNo_=o.TBNo_ and b.PurIt_=o.It_");

        f.openReadonly();

        dataOut().appendDataSet(f.dataSet());

        return true;
    }

    public boolean Updata_PayRemark() throws TBNoNotFindException {

        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String payRemark = headIn.getString("PayRemark_");

        MysqlQuery ds = new MysqlQuery(this);
        // Only the payment remark is overwritten; the order is looked up within the current
        // company, and a missing number raises an error.
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "PurH", getCorpNo(), Utils.safeString(tbNo));
        ds.open();

        if (ds.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        ds.edit();
        ds.setValue("PayRemark_", payRemark);
        ds.post();

        return true;
    }

    @DataValidates({
            @DataValidate(value = "TBNo_", message = "%s 不允许为空！"),
            @DataValidate(value = "It_", message = "%s 不允许为空！") })
    public boolean getBomDetail() throws DataQueryException {
        DataRow headIn = this.dataIn().head();
        String daNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBDate_,b.TBNo_,b.PartCode_,b.Num_,b.Desc_,b.Spec_");
        ds.add("from %s b", "PurB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s'", getCorpNo(), Utils.safeString(daNo),
                Utils.safeString(it));
        ds.openReadonly();

        // Item lookup is restricted to the current company; an unknown number and item pair stops
        // before any output is filled.
        if (ds.eof())
            throw new DataQueryException(String.format(Lang.as("采购单 %s-%s 不存在！"), daNo, it));
        String partCode = ds.getString("PartCode_");
        double num = ds.getDouble("Num_");
        
        dataOut().head().setValue("PartCode_", partCode);
        dataOut().head().setValue("Num_", num);
        dataOut().head().setValue("TBDate_", ds.getFastDate("TBDate_"));
        dataOut().head().setValue("Desc_", ds.getString("Desc_"));
        dataOut().head().setValue("Spec_", ds.getString("Spec_"));
        
        PartInfoImage partImage = new PartInfoImage(this, List.of(partCode));
        dataOut().head().setValue("ImageUrl_", partImage.getPartImage(partCode));

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_ from %s", "BOMB");
        dsB.add("where CorpNo_='%s' and PartCode_='%s' and Final_=1", getCorpNo(), Utils.safeString(partCode));
        dsB.openReadonly();
        
        DataSet dataL1 = new DataSet();
        DataSet dataL2 = new DataSet();
        
        // Only the first final BOM found for the part is used when several match.
        if (!dsB.eof()) {
            String tbNo = dsB.getString("TBNo_");
            // 查找物料明细
            MysqlQuery dsL1 = new MysqlQuery(this);
            dsL1.add("select l1.It_,l1.PartCode_,p.Desc_,p.Spec_,l1.AssNum_,l1.LoseRate_,l1.FixedLoss_,l1.BaseNum_,");
            dsL1.add("l1.Remark_,l1.ProcCode_,bp.Name_");
            dsL1.add("from %s l1", "BOML1");
            dsL1.add("inner join %s p on l1.CorpNo_=p.CorpNo_ and l1.PartCode_=p.Code_", "PartInfo");
            dsL1.add("inner join %s bp on l1.CorpNo_=bp.CorpNo_ and l1.ProcCode_=bp.Code_", "BOMProcess");
            dsL1.add("where l1.CorpNo_='%s' and l1.TBNo_='%s' and (l1.BomType_='' or l1.BomType_='%s')", getCorpNo(), Utils.safeString(tbNo), "MBOM");
            dsL1.openReadonly();
            
            dataL1.appendDataSet(dsL1);
            // 计算用料数
            while (dataL1.fetch()) {
                // Required quantity = order quantity × AssNum_ / BaseNum_ × (1 + LoseRate_) +
                // FixedLoss_; e.g. 100 × 2 / 1 × 1.05 + 3 = 213. A BaseNum_ of 0 yields an
                // infinite or NaN value, since the divisor is not checked.
                dataL1.setValue("NeedNum_", num * dataL1.getDouble("AssNum_") / dataL1.getDouble("BaseNum_")
                        * (1 + dataL1.getDouble("LoseRate_")) + dataL1.getDouble("FixedLoss_"));
            }
            
            // 查找工序
            MysqlQuery dsL2 = new MysqlQuery(this);
            dsL2.add("select l2.It_,l2.ProcCode_,bp.Name_,l2.Remark_");
            dsL2.add("from %s l2", "BOML2");
            dsL2.add("inner join %s bp on l2.CorpNo_=bp.CorpNo_ and l2.ProcCode_=bp.Code_", "BOMProcess");
            dsL2.add("where l2.CorpNo_='%s' and l2.TBNo_='%s'and (l2.BomType_='' or l2.BomType_='%s')", getCorpNo(), Utils.safeString(tbNo), "MBOM");
            dsL2.openReadonly();
            
            dataL2.appendDataSet(dsL2);
        }else {
            // 赋值空的十行
            for (int i = 1; i <= 10; i++) {
            
                dataL1.append();
                dataL1.setValue("It_", i).setValue("Name_", "");
                dataL1.setValue("PartCode_", "").setValue("Desc_", "").setValue("Spec_", "");
                dataL1.setValue("AssNum_", 0).setValue("LoseRate_", 0).setValue("BaseNum_", 0);
                dataL1.setValue("NeedNum_", 0).setValue("Remark_", "").setValue("ShowNull", true);
                
                dataL2.append();
                dataL2.setValue("It_", i).setValue("ProcCode_", "");
                dataL2.setValue("Name_", "").setValue("Remark_", "").setValue("ShowNull", true);
            }
        }
        // The material and process lists travel as JSON strings in two separate output rows, Out1
        // and Out2, rather than as nested data sets.
        dataOut().append().setValue("Out1", dataL1.json());
        dataOut().append().setValue("Out2", dataL2.json());

        return true;
    }

    @WebMethod("商品料号查询，采购专用")
    public DataSet SelectProduct(IHandle handle, DataSet dataIn) throws Exception {
        return new SelectProduct_forPur(handle).execute(dataIn);
    }

    @WebMethod("采购作业：根据订单用料表，生成采购单草稿")
    public DataSet AppendShopingCar(IHandle handle, DataSet dataIn) throws Exception {
        return new MakeList_toDA(handle).execute(dataIn);
    }


    @WebMethod("查询待审核的采购明细")
    public DataSet Search_ApprovalDA(IHandle handle, DataSet dataIn) throws Exception {
        return new TAppTranDA_approvalDA(handle).execute(dataIn);
    }

    @WebMethod(value = "更新采购数量")
    public DataSet updatePurNum(IHandle handle, DataSet dataIn) throws Exception {
        return new TAppTranDA_updatePurNum(handle).execute(dataIn);
    }

    
    @WebMethod("更新供应商代码")
    public DataSet updateSup(IHandle handle, DataSet dataIn) throws Exception {
        return new TAppTranDA_updateSup(handle).execute(dataIn);
    }

    @WebMethod("合并采购明细")
    public DataSet mergeDetail(IHandle handle, DataSet dataIn) throws Exception {
        return new TAppTranDA_mergeDetail(handle).execute(dataIn);
    }

    @DataValidates({@DataValidate("TBNo_"), @DataValidate("It_")})
    public DataSet deleteDetail(IHandle handle, DataRow headIn) 
        throws TBNoNotFindException, DataValidateException, DataQueryException, WorkingException {
        // The permission check runs before any row is read or changed, so a refused caller leaves
        // the order untouched.
        if (!SecurityPolice.check(this, "purchase.order", "update")) {
            throw new DataValidateException(Lang.as("您没有采购单修改权限，无法删除明细"));
        }
        
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");

        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        OpenTranDetail(dsH, dsB, tbNo);

        // The item number must exist in this order's detail; a missing one raises an error instead
        // of deleting nothing silently.
        if (!dsB.locate("It_", it)) {
            throw new DataQueryException(String.format(Lang.as("单号 %s 中不存在序 %s 的明细，无法删除！"), tbNo, it));
        }

        dsB.delete();

        // Renumbers the remaining rows 1..n in their current order after the delete, so item
        // numbers stay dense, and re-sums the header totals from what is left; an emptied order
        // ends with all totals at zero.
        double oriAmount = 0, boxOriAmount = 0;
        // first() rewinds before the loop because fetch() advances the cursor; without it rows
        // before the deleted one would be skipped.
        dsB.first();
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("It_", dsB.recNo());
            dsB.post();
            oriAmount = oriAmount + dsB.getDouble("OriAmount_");
            boxOriAmount = boxOriAmount + dsB.getDouble("BoxOriAmount_");
        }
        dsH.edit();
        if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            dsH.setValue("Amount_", oriAmount);
            dsH.setValue("TOriAmount_", oriAmount);
        } else {
            // With the currency-rate menu on, Amount_ is kept in the order's own currency while
            // TOriAmount_ is converted with ExRate_ into the default currency; e.g. 100.00 at rate
            // 7.1 gives 710.00.
            dsH.setValue("Amount_", currencyRate.formatAmount(handle, dsH.getString("Currency_"), oriAmount));
            dsH.setValue("TOriAmount_", currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle),
                    oriAmount * dsH.getDouble("ExRate_")));
        }
        dsH.setValue("BoxAmount_", boxOriAmount);
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        return new DataSet().setState(1);
    }

}
