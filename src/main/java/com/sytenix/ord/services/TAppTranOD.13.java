package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.WebMethod;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.SelectProduct_forOrd;
import site.diteng.common.stock.bo.GetMrpNum;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.trade.api.ApiTranOD;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {

    /**
     * 从条码取基本资料，与出货单用途
     * @param Barcode
     * @param UPField
     * @param Num
     * @param Discount
     */
    private void GetInputBarCode(String Barcode, String UPField, Double Num, Double Discount) {
        DataRow headIn = this.dataIn().head();
        // 根据条码取商品条码档
        BuildQuery f = new BuildQuery(this);
        // 转义条码中的特殊字符，避免拼接SQL时被注入
        String safeBarcode = Barcode == null ? null : Barcode.replace("\\", "\\\\").replace("'", "''");
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam(String.format("pi.IDCode_='%s' or BoxCode_='%s' or pi.Barcode_='%s' or pi.OldBarcode_='%s'",
                safeBarcode, safeBarcode, safeBarcode, safeBarcode));
        f.byParam("pi.Used_<2");
        f.setMaximum(2);
        f.add("select pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        f.add("pi.%s as OriUP_,pi.SupCode_,", UPField);
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_ ");
        f.add("from %s pi ", "PartInfo");
        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.size() == 1) {
            // 正常，查询到一笔数据
            if (!this.dataOut().locate("Code_", cdsTmp.getString("Code_"))) {
                this.dataOut().append();
                this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
                this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
                this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
                this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
                this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
                this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
                if (cdsTmp.getString("BoxCode_").equals(Barcode))
                    this.dataOut().setValue("Num_", Num + this.dataOut().getDouble("Num_"));
                else
                    this.dataOut().setValue("Num_", Num);
                this.dataOut().setValue("SpareNum_", 0);
                this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
                this.dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount, -4));
                this.dataOut().setValue("Discount_", Discount);
                this.dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));

                // 取出当前的实际库存
                if (headIn.hasValue("CWCode_"))
                    this.dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"),
                            headIn.getString("CWCode_")));
                else
                    this.dataOut().setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTmp.getString("Code_")));
            } else {
                // 重复档累加数量
                if (cdsTmp.getString("BoxCode_").equals(Barcode))
                    this.dataOut().setValue("Num_", Num + this.dataOut().getDouble("Num_"));
                else
                    this.dataOut().setValue("Num_", Num + 1);
            }
        } else if (cdsTmp.size() == 0) {
            this.setMessage(String.format(Lang.as("条码 %s 不存在！"), Barcode));
        } else if (cdsTmp.size() == 2) {
            this.setMessage(String.format(Lang.as("条码 %s 被多个商品共用！"), Barcode));
        }
    }

    /**
     * 取输入商品，出货单用途
     * @param Barcode
     * @param Num
     */
    private void GetInputABBarCode(String Barcode, double Num) {
        DataRow headIn = this.dataIn().head();
        // 根据条码取商品条码档
        BuildQuery f = new BuildQuery(this);
        // 转义条码中的特殊字符，避免拼接SQL时被注入
        String safeBarcode = Barcode == null ? null : Barcode.replace("\\", "\\\\").replace("'", "''");
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam(String.format("pi.IDCode_='%s' or BoxCode_='%s' or pi.Barcode_='%s' or pi.OldBarcode_='%s'",
                safeBarcode, safeBarcode, safeBarcode, safeBarcode));
        f.byParam("pi.Used_<2");
        f.setMaximum(2);
        f.add("select pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        f.add("pi.InUP_ as OriUP_,pi.SupCode_,");
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_ ");
        f.add("from %s pi ", "PartInfo");
        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.size() == 1) {
            // 正常，查询到一笔数据
            if (!this.dataOut().locate("Code_", cdsTmp.getString("Code_"))) {
                this.dataOut().append();
                this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
                this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
                this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
                this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
                this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
                this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
                if (cdsTmp.getString("BoxCode_").equals(Barcode))
                    this.dataOut().setValue("Num_", Num + this.dataOut().getDouble("Num_"));
                else
                    this.dataOut().setValue("Num_", Num);
                this.dataOut().setValue("SpareNum_", 0);
                this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
                this.dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * 1.0, -4));
                this.dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));

                // 取出当前的实际库存
                if (headIn.hasValue("CWCode_"))
                    this.dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"),
                            headIn.getString("CWCode_")));
                else
                    this.dataOut().setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTmp.getString("Code_")));
            } else {
                // 重复档累加数量
                if (cdsTmp.getString("BoxCode_").equals(Barcode))
                    this.dataOut().setValue("Num_", Num + this.dataOut().getDouble("Num_"));
                else
                    this.dataOut().setValue("Num_", Num + 1);
            }
        } else if (cdsTmp.size() == 0) {
            this.setMessage(String.format(Lang.as("条码 %s 不存在！"), Barcode));
        } else {
            this.setMessage(String.format(Lang.as("条码 %s 被多个商品共用！"), Barcode));
        }
    }

    private void GetInputAEBarCode(String Barcode, double Num) {
        DataRow headIn = this.dataIn().head();
        var app = new ReportOptions(this);
        // 根据条码取商品条码档
        BuildQuery f = new BuildQuery(this);
        var ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        // 转义条码中的特殊字符，避免拼接SQL时被注入
        String safeBarcode = Barcode == null ? null : Barcode.replace("\\", "\\\\").replace("'", "''");
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam(String.format("pi.IDCode_='%s' or BoxCode_='%s' or pi.Barcode_='%s' or pi.OldBarcode_='%s' or pi.code_='%s'",
                safeBarcode, safeBarcode, safeBarcode, safeBarcode, safeBarcode));
        f.byParam("pi.Used_<2");
        f.setMaximum(2);
        f.add("select pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.InUP_ as OriUP_,pi.Used_,pi.BoxCode_,pi.BoxNum_ ");
        f.add("from %s pi ", "PartInfo");
        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.size() == 1) {
            // 正常，查询到一笔数据
            if (!this.dataOut().locate("Code_", cdsTmp.getString("Code_"))) {
                this.dataOut().append();
                this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
                this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
                this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
                this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
                if (cdsTmp.getString("BoxCode_").equals(Barcode))
                    this.dataOut().setValue("NewStock_", Num + this.dataOut().getDouble("NewStock_"));
                else
                    this.dataOut().setValue("NewStock_", Num);
                // 取出当前的实际库存
                if (headIn.hasValue("CWCode_"))
                    this.dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"),
                            headIn.getString("CWCode_")));
                else
                    this.dataOut().setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTmp.getString("Code_")));
                /* 进价未被隐藏时才显示单价 */
                if (ShowInUP)
                    this.dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
                else
                    this.dataOut().setValue("OriUP_", 0);
            } else {
                // 重复档累加数量
                this.dataOut().setValue("NewStock_", Num + this.dataOut().getDouble("NewStock_"));
            }
        } else if (cdsTmp.size() == 0) {
            this.setMessage(String.format(Lang.as("条码 %s 不存在！"), Barcode));
        } else if (cdsTmp.size() == 2) {
            this.setMessage(String.format(Lang.as("条码 %s 被多个商品共用！"), Barcode));
        }
    }

    /**
     * 原销售订单生成专用方法
     * @param handle
     * @param dataSet
     * @param headIn
     * @return
     * @throws DataException
     */
    private String createOD(CustomService handle, DataSet dataSet, DataRow headIn) throws DataException {
        // 先清除表头中相应的值
        headIn.setValue("Final_", false);
        headIn.setValue("TBNo_", null);
        headIn.setValue("TBDate_", null);
        headIn.setValue("OutDate_", null);
        headIn.setValue("ToMK_", 0);
        headIn.setValue("ToDA_", 0);
        headIn.setValue("ToWK_", 0);
        headIn.setValue("ToAB_", 0);
        headIn.setValue("PrepareStatus_", 0);
        headIn.setValue("AutoMRP_", false);// 不自动进行MRP分析
        headIn.setValue("AutoMRPStatus_", null);// 清空MRP状态
        while (dataSet.fetch()) {
            dataSet.setValue("MakeNum_", 0);// 订单生产数量清0
            dataSet.setValue("InNum_", 0);
            dataSet.setValue("PlanNum_", 0);// 订单的生产计划数量清0
            dataSet.setValue("PlanStatus_", 0);// 订单的生产计划状态清0
            dataSet.setValue("PrepareNum_", 0);// 订单的备货数量为0
            dataSet.setValue("Final_", false);
            dataSet.setValue("Num_", 1);
        }
        dataSet.head().copyValues(headIn);
        TAppTranOD_append obj = (TAppTranOD_append) Application.getBean(handle, TAppTranOD_append.class);
        DataSet dataOut = obj.execute(this, dataSet);
        return dataOut.head().getString("TBNo_");
    }

    /**
     * 取得客户欠款金额 dataIn().CusCode_；
     * @return true 数据处理及传录成功， false 处理失败
     */
    public boolean getCusOweAmount() throws DataValidateException {
        String cusCode = dataIn().head().getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));
        MysqlQuery ds = new MysqlQuery(this);
        //订单欠款
        ds.add("select sum((b.Num_-b.OutNum_)*b.OriUP_) as OweAmount from %s h", "OrdH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        ds.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.CusCode_", cusCode).eq("b.Finish_", 0).eq("b.Final_", 1)
                .eq("SpareNum_", 0).build();
        ds.openReadonly();
        dataOut().head().setValue("OweAmount", ds.getDouble("OweAmount"));
        ds.clear();
        //优惠券
        ds.add("select left(substring_index(h.Config_,':',-1), length(substring_index(h.Config_,':',-1))-2) as CouponAmount_");
        ds.add("from %s b", "t_coupon_b");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.Code_=b.Code_", "t_coupon_h");
        ds.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.CusCode_", cusCode).build();
        ds.add("and '%s' between h.BeginDate_ and h.EndDate_ and h.Final_=1 and b.Status_=0", new Datetime().getDate());
        ds.openReadonly();
        double amount = 0;
        while (ds.fetch()) {
            amount += ds.getDouble("CouponAmount_");
        }
        dataOut().head().setValue("CouponAmount_", amount);
        ds.clear();
        //财务应收
        ds.add("select sum(OriAmount_) as ARAmount_ from %s", "ARCashH");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("ObjCode_", cusCode).eq("Status_", TBStatusEnum.已生效)
                .eq("OffsetStatus_", false).eq("Offset_", true).AND().or().eq("BillNo_", "").isNull("BillNo_", true).build();
        ds.openReadonly();
        dataOut().head().setValue("ARAmount_", ds.getDouble("ARAmount_"));
        return true;
    }

    /**
     * 成品搜索接口
     * @param headIn
     *      PartCode_ 要搜索的成品料号
     *      Num_ 要搜索的成品数
     *      IsPhone_ 完整展开所有阶
     *      CusCode_ 客户代码
     * @return 返回结果集
     *      PartCode_ 产品料号
     *      Desc_ 产品品名
     *      Spec_ 产品规格
     *      Unit_ 单位
     *      Class1_ 大类
     *      Class2_ 中类
     *      Class3_ 小类
     *      Brand_ 品牌
     *      NeedNum_ 需求量
     *      Stock_ 库存量
     *      PlanNum_ 计划数量
     *      PurNum_ 采购数量
     *      MakeNum_ 生产数量
     *      balanceNum 剩余需求量
     *      CostUP_ 成本单价
     *      IsPartCode_ 下阶有BOM时的料号
     */
    public DataSet searchMaterials(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException, PartNotFindException {
        String partCode = headIn.getString("PartCode_");
        double num = headIn.getDouble("Num_");
        boolean isPhone = headIn.getBoolean("IsPhone_");//完整展开
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));
        EntityOne.open(handle, PartinfoEntity.class, partCode).isEmptyThrow(() -> new WorkingException(Lang.as("该商品编号不存在")));
        DataSet dataSet = new DataSet();
        openBomList(handle, partCode, num, dataSet, isPhone, cusCode);
        return dataSet.setState(1);
    }

    /**
     * 取下阶BOM清单；
     * @param handle 数据库连接渠道，在标准服务服中可传this
     * @param partCode 料号
     * @param num 使用数量
     * @param dataSet 结果集
     * @param isPhone 是否完整展开所有阶
     * @param cusCode 客户代码
     */
    private void openBomList(IHandle handle, String partCode, double num, DataSet dataSet, boolean isPhone, String cusCode) throws PartNotFindException {
        MysqlQuery cdsBomlist = new MysqlQuery(handle);
        //先按照参数客户代码取下阶BOM
        openBomListLower(handle, cdsBomlist, partCode, cusCode);
        if (cdsBomlist.eof())
            //若无此数据，改取通用BOM
            openBomListLower(handle, cdsBomlist, partCode, "");
        if (cdsBomlist.eof()) {
            // 取不到下阶BOM作为最底阶处理
            return;
        }
        //向下阶展开
        GetMrpNum mrp = new GetMrpNum(handle);
        while (cdsBomlist.fetch()) {
            double needNum = num * cdsBomlist.getDouble("AssNum_") / cdsBomlist.getDouble("BaseNum_") * (1 + cdsBomlist.getDouble("LoseRate_")) + cdsBomlist.getDouble("FixedLoss_");
            String partCodeBom = cdsBomlist.getString("PartCode_");
            if (dataSet.locate("PartCode_", partCodeBom)) {
                dataSet.edit();
                dataSet.setValue("NeedNum_", dataSet.getDouble("NeedNum_") + needNum);
            } else {
                dataSet.append();
                dataSet.setValue("PartCode_", partCodeBom);
                dataSet.setValue("Desc_", cdsBomlist.getString("Desc_"));
                dataSet.setValue("Spec_", cdsBomlist.getString("Spec_"));
                dataSet.setValue("Unit_", cdsBomlist.getString("Unit_"));
                dataSet.setValue("Class1_", cdsBomlist.getString("Class1_"));
                dataSet.setValue("Class2_", cdsBomlist.getString("Class2_"));
                dataSet.setValue("Class3_", cdsBomlist.getString("Class3_"));
                dataSet.setValue("Brand_", cdsBomlist.getString("Brand_"));
                dataSet.setValue("NeedNum_", needNum);
                // 计算MRP的相关信息
                DataRow rs = mrp.lookup(partCodeBom);
                dataSet.setValue("Stock_", rs.getDouble("Stock_"));
                dataSet.setValue("PlanNum_", rs.getDouble("PlanNum_"));
                dataSet.setValue("PurNum_", rs.getDouble("PurNum_"));
                dataSet.setValue("MakeNum_", rs.getDouble("MakeNum_"));
                // 剩余需求量的计算
                var balanceNum = mrp.getBalanceNum(partCodeBom);
                dataSet.setValue("balanceNum", balanceNum);
                // 成本单价，为0时改取进价
                double costUp = cdsBomlist.getDouble("CostUP_") == 0 ? cdsBomlist.getDouble("InUP_") : cdsBomlist.getDouble("CostUP_");
                dataSet.setValue("CostUP_", costUp);
                if (!isPhone) {
                    // 不完整展开时判断下阶是否有BOM档案
                    boolean exist = existBomListLower(handle, partCodeBom, cusCode);
                    if (exist)
                        dataSet.setValue("IsPartCode_", partCodeBom);
                }
            }
            if (isPhone) {
                openBomList(handle, partCodeBom, needNum, dataSet, isPhone, cusCode);
            }
        }
    }

    private boolean existBomListLower(IHandle handle, String partCode, String cusCode) {
        MysqlQuery cdsListLower = new MysqlQuery(handle);
        cdsListLower.add("select h.TBNo_ from %s h", "BOMH");
        cdsListLower.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        cdsListLower.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.Final_", 1).eq("b.PartCode_", partCode)
                .AND().or().eq("h.CusCode_", "").isNull("h.CusCode_", true).eq("h.CusCode_", cusCode).build();
        cdsListLower.openReadonly();
        return !cdsListLower.eof();
    }

    //查找下阶BOM清单
    private void openBomListLower(IHandle handle, MysqlQuery cdsBomlist, String partCode, String cusCode) {
        cdsBomlist.clear();
        cdsBomlist.add("select pi.Desc_,pi.Spec_,pi.Unit_,l1.Remark_,pi.Brand_,");
        cdsBomlist.add("l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,");
        cdsBomlist.add("pi.Class1_,pi.Class2_,pi.Class3_,pi.InUP_,pi.CostUP_");
        cdsBomlist.add("from %s h", "BOMH");
        cdsBomlist.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        cdsBomlist.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        cdsBomlist.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        var where = cdsBomlist.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.Final_", 1).eq("b.PartCode_", partCode);
        if (!Utils.isEmpty(cusCode))
            where.eq("h.CusCode_", cusCode);
        where.build();
        cdsBomlist.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM"); //只取阶别为空或MBOM的下阶
        if (Utils.isEmpty(cusCode))
            cdsBomlist.add("and (h.CusCode_='' or h.CusCode_ is null)");
        cdsBomlist.openReadonly();
    }

    @WebMethod("商品料号查询，订单专用")
    public DataSet SelectProduct(IHandle handle, DataSet dataIn) throws DataException {
        return new SelectProduct_forOrd().execute(handle, dataIn);
    }

    @WebMethod("查询销售订单(派工、采购、排产进度)单身")
    public DataSet search_ODPlan(IHandle handle, DataSet dataIn) throws DataException {
        return new TAppTranOD_serachPlanBody(handle).execute(dataIn);
    }

}
