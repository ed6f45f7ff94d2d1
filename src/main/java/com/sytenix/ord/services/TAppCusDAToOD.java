/*
 * Relays direct purchase orders of type DA between a customer's corp and the supplier corp that
 * calls this service. Search and Download run in the supplier corp. They resolve the customer's
 * vine corp through TAppCusShareBrand, copy the request head, and add SupCode_ or SupCorpNo_. They
 * then call the ApiCusDAToOD methods on that corp through ErpServer.target, where searchCusDA and
 * downloadCusDA query PurH and PurB. UpadteHandleStatus sets a received order's IsReturn_ flag,
 * and searchCusDA then stops listing that order. Values spliced into SQL literals by hand pass
 * through escapeSql.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.trade.api.ApiCusDAToOD;

@Component
@Scope("prototype")
public class TAppCusDAToOD extends CustomService implements ApiCusDAToOD {

    //查询客户的直接采购订单；DAToOD.searchCusDA
    public boolean Search() throws CusNotFindException, DataValidateException, WorkingException {
        DataSet cdsTmp;
        //根据 CusCode，获取此 Cus 所属的产销体系，并从产销体系中获取厂商资料
        DataRow headIn = this.dataIn().head();
        String CusCode = headIn.getString("CusCode");
        if ("".equals(CusCode)) {
            throw new WorkingException(Lang.as("客户代码不允许为空！"));
        }
        // The customer code leads to the customer's vine corp, and GetMySupCode gives the supplier
        // code that searchCusDA matches against h.SupCode_ in that corp's orders.
        String cusCorpNo = TAppCusShareBrand.GetCusVineCorp(this, CusCode);
        String supCode = TAppCusShareBrand.GetMySupCode(this, cusCorpNo);
        DataRow svrHeadIn = new DataRow();
        // The new row is a separate copy, so adding SupCode_ leaves the caller's dataIn head
        // unchanged.
        svrHeadIn.copyValues(headIn);
        svrHeadIn.setValue("SupCode_", supCode);

        ApiCusDAToOD api = ErpServer.target(ApiCusDAToOD.class, cusCorpNo);
        cdsTmp = api.searchCusDA(this, svrHeadIn);
        // When the remote result is not ok, the call stops with its message, and nothing is
        // appended to dataOut.
        DataValidateException.stopRun(cdsTmp.message(), !cdsTmp.isOk());
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    //厂商获取其对应的客户的采购单信息；DAToOD.downloadCusDA
    public boolean Download() throws CusNotFindException, DataValidateException, WorkingException {
        //进行必要的参数判断，比方说是否传入了客户代码
        String cusCode = this.dataIn().head().getString("CusCode");
        if ("".equals(cusCode)) {
            throw new WorkingException(Lang.as("客户代码不允许为空！"));
        }
        String cusVineCorp = TAppCusShareBrand.GetCusVineCorp(this, cusCode);
        DataRow svrHeadIn = new DataRow();
        svrHeadIn.copyValues(this.dataIn().head());
        // 表示为供应商请求的
        svrHeadIn.setValue("SupCorpNo_", this.getCorpNo());

        ApiCusDAToOD api = ErpServer.target(ApiCusDAToOD.class, cusVineCorp);
        DataSet cdsTmp = api.downloadCusDA(this, svrHeadIn);
        DataValidateException.stopRun(cdsTmp.message(), !cdsTmp.isOk());
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /*
     * 厂商在成功接收客户的直接采购订单后，回写采购订单处理状态，DAToOD.UpadteHandleStatus
     */
    public boolean UpadteHandleStatus() throws CusNotFindException, TBNoNotFindException, DataValidateException {
        // Result becomes true only on the update path; every other path throws.
        boolean Result = false;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        String CusCode = this.dataIn().head().getString("CusCode");
        // 获取客户所在的产销中心
        String CusVineCorp = TAppCusShareBrand.GetCusVineCorp(this, CusCode);
        if ("".equals(CusCode)) {
            throw new DataValidateException(Lang.as("客户代码不允许为空！"));
        }
        String TBNo = this.dataIn().head().getString("TBNo_");
        if ("".equals(TBNo)) {
            throw new DataValidateException(Lang.as("采购单号不允许为空！"));
        }

        //如果接单成功后把单头 IsReturn 设置为 TRUE
        String supCode = TAppCusShareBrand.GetMySupCode(this, CusVineCorp);
        // The query reads PurH rows of the customer's corp directly, with the corp number, order
        // number and supplier code escaped into the literals.
        cdsTmp.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s' and SupCode_=N'%s' and Final_=1",
                new Object[]{"PurH", escapeSql(CusVineCorp), escapeSql(TBNo), escapeSql(supCode)});
        // Only posted orders (Final_=1) in the customer's corp are matched, by order number and this corp's supplier code.
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            // A second call for the same order fails here, so IsReturn_ moves from false to true
            // only once.
            if (cdsTmp.getBoolean("IsReturn_"))
                throw new DataValidateException(String.format(Lang.as("采购单号 %s 已经被处理，不需要再处理！"), TBNo));
            else {
                cdsTmp.edit();
                // Once IsReturn_ is true, the h.IsReturn_=0 filter in searchCusDA drops the order
                // from later searches.
                cdsTmp.setValue("IsReturn_", true);
                cdsTmp.post();
                Result = true;
            }
        } else
            throw new TBNoNotFindException(TBNo);
        return Result;
    }

    @Override
    @DataValidate(value = "SupCode_")
    public DataSet searchCusDA(IHandle handle, DataRow headIn) {
        String supCode = headIn.getString("SupCode_");

        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.SupCode_", supCode);
        f.byField("h.IsReturn_", 0);
        f.byField("h.Final_", 1);
        f.byField("h.TB_", TBType.DA.name());

        // 判断是否存在明细资料
        f.byParam(String.format("exists(select TBNo_ from %s where CorpNo_=h.CorpNo_ and TBNo_=h.TBNo_ and Final_=1 and Finish_=0)",
                "PurB"));
        // 采购单号
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        // 查询日期
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.add("select h.SupCode_,h.CorpNo_,h.TBDate_,h.TBNo_,");
        f.add("h.TOriAmount_,h.Remark_,h.AppUser_,h.AppDate_ ");
        f.add("from %s h ", "PurH");
        f.setOrderText("order by TBNo_");
        f.open();
        return f.dataSet().setOk();
    }

    @Override
    public DataSet downloadCusDA(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        String supCorpNo = headIn.getString("SupCorpNo_");

        BuildQuery f = new BuildQuery(handle);
        // Each body line carries the customer's part code as CusPart_ and the supplier's part code
        // from part_sup as PartCode_. Because of the left join, PartCode_ is null when no mapping
        // row exists.
        f.add("select pb.It_,pb.PartCode_ as CusPart_,pb.Desc_,pb.Spec_,pb.Unit_,pb.Num_,ph.Remark_ as RemarkH,");
        f.add("pb.SpareNum_,pb.OriUP_,pb.OriAmount_,pb.ReceiveDate_,pb.Remark_,pc.SupPart_ as PartCode_,ph.ManageNo_,");
        f.add("pb.Unit1_,pb.Num1_,pb.Rate1_,pb.CorpNo_ as cusCorpNo");
        f.add("from %s pb ", "PurB");
        f.add("inner join %s ph on pb.CorpNo_=ph.CorpNo_ and pb.TBNo_=ph.TBNo_", "PurH");
        f.add("left join %s pc", "part_sup");
        f.add("on pc.CorpNo_='%s' and pc.SupCorpNo_='%s' and pc.PartCode_=pb.PartCode_ ",
                handle.getCorpNo(), escapeSql(supCorpNo));
        // 只取请求供应商的已生效且未结案的明细
        f.add("where pb.CorpNo_='%s' and pb.TBNo_='%s' and pb.Final_=1 and pb.Finish_=0",
                handle.getCorpNo(), escapeSql(tbNo));
        // Rows appear only when the order's supplier code belongs to a supinfo entry whose
        // VineCorp_ is the requesting corp, so an order number filed under another supplier
        // returns no rows.
        f.add("and ph.SupCode_ in (select Code_ from %s where CorpNo_='%s' and VineCorp_='%s')", "supinfo",
                handle.getCorpNo(), escapeSql(supCorpNo));
        f.open();

        return f.dataSet().setOk();
    }

    @Override
    public DataSet downloadCusDA2(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");

        DataSet data = new DataSet();

        EntityOne<PurHeadEntity> entityH = EntityOne.open(handle, PurHeadEntity.class, tbNo);
        // A missing order returns a fresh DataSet that carries only the message, and setOk is not
        // called on it.
        if (entityH.isEmpty()) {
            return new DataSet().setMessage(String.format(Lang.as("采购订单 %s 不存在！"), tbNo));
        }

        // 拷贝单头的资料
        data.head().copyValues(entityH.current());

        EntityMany<PurBodyEntity> entityB = EntityMany.open(handle, PurBodyEntity.class, tbNo);
        data.appendDataSet(entityB.dataSet());

        return data.setOk();
    }

    // 转义拼入 SQL 字符串常量的值
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
