/*
 * Serves the review side of price inquiries for the current corporation. It lists inquiry headers
 * joined to per-supplier quote rows, lists linked suppliers, reads one supplier's quote rows or a
 * single part, voids a part, and confirms a supplier's quote. Quote rows in supxjinfo carry
 * Status_ (-1 voided, 1 confirmed) and SupFinal_ (supplier finished quoting). In updateFinal,
 * validation, status updates, the price statistics refresh and CD document creation all run inside
 * one transaction. That transaction is committed only after the appended CD document has been
 * submitted.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.PdmServices;

/**
 * Prototype scope makes Spring hand out a new service instance on each lookup.
 */
@Component
@Scope("prototype")
public class SvrReviewSupXJ extends CustomService {
    /**
     * Resolves a linked corporation code to its industry code in getSupList.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Turns the UpdateUser_ and AppUser_ codes into display names in download.
     */
    @Autowired
    private UserList userList;

    // 查询询价信息
    public boolean search() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        // 询价日期
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // 供应商
        if (headIn.hasValue("SupCode_"))
            f.byField("sx.SupCode_", headIn.getString("SupCode_"));
        // 询价状态
        if (headIn.hasValue("Status_")) {
            // A Status_ filter of -2 matches every row that is not voided. Any other value matches
            // exactly, so -1 lists only voided inquiries.
            if (headIn.getInt("Status_") == -2)
                f.byParam("h.Status_>-1");
            else
                f.byField("h.Status_", headIn.getInt("Status_"));
        }
        // 模糊查询
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"h.ManageNo_", "h.Remark_"}, headIn.getString("SearchText_"));
        // The join produces one row per inquiry and quoting supplier. distinct collapses the
        // several part rows a supplier has on the same inquiry.
        f.add("select distinct h.TBNo_,h.TBDate_,sx.SupCode_,h.ManageNo_,h.Remark_ from %s h", "tranxjh");
        f.add("inner join %s sx on h.CorpNo_=sx.CorpNo_ and h.TBNo_=sx.TBNo_", "supxjinfo");
        f.setOrderText("order by h.TBNo_");
        f.open();

        this.dataOut().appendDataSet(f.dataSet());

        // A single batch cache serves the supplier short-name lookup for every output row. The
        // supplier code is passed as the default when no entity matches.
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("SupName_", sl.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
            //供应商是否已经确认完成
            dataOut().setValue("SupFinal_", this.getSupFinal(dataOut().getString("TBNo_"), dataOut().getString("SupCode_")));
        }
        return true;
    }

    //判断当前供应商是不是已经报完价了
    private boolean getSupFinal(String tbNo, String supCode) {
        //查找SupFinal_=0的记录，没有则表示已经报完价
        MysqlQuery dsB = new MysqlQuery(this);
        // Only existence matters here, so at most one row is fetched.
        dsB.setMaximum(1);
        dsB.add("select * from %s", "supxjinfo");
        dsB.add("where CorpNo_='%s' and TBNo_='%s' and SupCode_='%s' and SupFinal_=0", getCorpNo(), tbNo, supCode);
        dsB.open();
        // Returns true when no row has SupFinal_=0. This includes the case where the supplier has
        // no rows on the inquiry at all.
        return dsB.eof();
    }

    // 获取已通过系统建立联接的供应商信息
    public boolean getSupList() throws DataException {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("si.CorpNo_", this.getCorpNo());
        //供应商需要是启用的
        f.byParam("si.Disable_=0");
        // 模糊查询
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"si.Code_", "si.ShortName_", "si.Name_",
                    "si.PYCode_", "si.Tel1_", "si.Remark_", "si.Contact_", "si.VineCorp_"},
                    headIn.getString("SearchText_"));
        f.add("select si.Code_,si.ShortName_ as Name_,si.VineCorp_,si.Contact_,si.Mobile_,si.Tel1_,si.SupType_");
        f.add("from %s si", "supinfo");
        f.setOrderText("order by si.VineCorp_");
        f.open();
        // The empty check runs before the industry filter. If suppliers exist but none pass that
        // filter, the method returns an empty result without error.
        if (f.dataSet().eof()) {
            throw new WorkingException(Lang.as("很遗憾，您还没有与任何上游供应商通过系统建立联接！"));
        }
        this.dataOut().appendDataSet(f.dataSet());
        while (dataOut().fetch()) {
            String vineCorp = dataOut().getString("VineCorp_");
            // Supplier rows with an empty VineCorp_ are also looked up here, but the test below
            // drops them anyway.
            String industryCode = ourInfoList.getIndustryCode(vineCorp);
            //只保留已建立联接且行业为YJ003的供应商
            if (!"".equals(vineCorp) && "YJ003".equals(industryCode)) {
            } else {
                // Rows that fail the test are removed from the output while the loop walks it.
                dataOut().delete();
            }
        }
        return true;
    }

    // 获取当前询价单内容
    public boolean download() throws DataValidateException, TBNoNotFindException {
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        String supCode = headIn.getString("SupCode_");

        // Both keys must be non-empty before any query runs.
        DataValidateException.stopRun(Lang.as("询价单号不允许为空！"), "".equals(tbNo));
        DataValidateException.stopRun(Lang.as("询价供应商不允许为空！"), "".equals(supCode));

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "tranxjh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsH.open();
        if (dsH.eof()) { //若找不到数据，则抛出错误码
            // A missing inquiry header stops the call before any supplier rows are read.
            throw new TBNoNotFindException(tbNo);
        }
        // The output head gets every column of the inquiry header, and the lookups below add
        // display names to it.
        dataOut().head().copyValues(dsH.current());

        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        dataOut().head().setValue("SupName_", sl.getOrDefault(SupInfoEntity::getShortName_, supCode));

        String updateUser = dsH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName_", userList.getName(updateUser));

        String appUser = dsH.getString("AppUser_");
        dataOut().head().setValue("AppName_", userList.getName(appUser));

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "supxjinfo");
        dsB.add("where CorpNo_='%s' and TBNo_='%s' and SupCode_='%s'", this.getCorpNo(), tbNo, supCode);
        dsB.open();
        //判断下当前供应商的所有项目是否有确认操作，有的话，返回true
        boolean result = false;
        //检查询价记录的报价状态
        while (dsB.fetch()) {
            // One confirmed row is enough to set CusFinal, so the scan stops at the first Status_
            // of 1.
            if (dsB.getInt("Status_") == 1) {
                result = true;
                break;
            }
        }
        dataOut().head().setValue("CusFinal", result);
        // All of the supplier's rows are returned, including voided ones.
        dataOut().appendDataSet(dsB);
        return true;
    }

    // 下载单个报价
    public boolean downloadSingle() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String supCode = headIn.getString("SupCode_");
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("询价单号不允许为空！"), "".equals(tbNo));
        DataValidateException.stopRun(Lang.as("询价供应商不允许为空！"), "".equals(supCode));
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "".equals(partCode));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "supxjinfo");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and SupCode_='%s'", this.getCorpNo(), tbNo, supCode);
        ds.add("and PartCode_='%s'", partCode);
        ds.open();
        if (ds.eof()) //若当前商品不存在
            throw new WorkingException(Lang.as("询价记录不存在，无法作废！"));
        // The matched quote row is returned as the output head, not as a detail row.
        dataOut().head().copyValues(ds.current());
        return true;
    }

    // 作废其中一项料品
    public boolean cancelPart() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String supCode = headIn.getString("SupCode_");
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("询价单号不允许为空！"), "".equals(tbNo));
        DataValidateException.stopRun(Lang.as("询价供应商不允许为空！"), "".equals(supCode));
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "".equals(partCode));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "supxjinfo");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and SupCode_='%s'", this.getCorpNo(), tbNo, supCode);
        ds.add("and PartCode_='%s'", partCode);
        ds.open();
        if (ds.eof()) //若当前商品不存在
            throw new WorkingException(Lang.as("询价记录不存在，无法作废！"));
        //状态更新
        ds.edit();
        // Status -1 removes the row from the Status_>-1 filters in search, updateFinal and
        // updateUP.
        ds.setValue("Status_", -1);
        ds.post();
        return true;
    }

    // 确认报价
    public boolean updateFinal() throws DataValidateException, SupNotFindException, TBNoNotFindException, WorkingException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        String supCode = headIn.getString("SupCode_");

        DataValidateException.stopRun(Lang.as("询价单号不允许为空！"), "".equals(tbNo));
        DataValidateException.stopRun(Lang.as("询价供应商不允许为空！"), "".equals(supCode));

        // The caller needs the make.stdcost.material permission to confirm.
        PassportRecord ps = new PassportRecord(this, "make.stdcost.material");
        DataValidateException.stopRun(Lang.as("您没有确认权限，无法确认该询价单！"), !ps.isFinish());

        // The commit at the end runs only when every check and both service calls succeed. Any
        // exception thrown before it leaves the transaction uncommitted.
        try (Transaction tx = new Transaction(this)) {
            //询价明细单判断
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "supxjinfo");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and SupCode_='%s'", this.getCorpNo(), tbNo, supCode);
            // Voided rows are skipped, so they need neither a price nor supplier confirmation.
            ds.add("and Status_>-1");
            ds.open();
            while (ds.fetch()) {
                //判断单价是否为0，为0的话抛错
                if (ds.getDouble("OriUP_") == 0D) {
                    // A single zero-priced row blocks the whole confirmation. No rows are
                    // confirmed in that case.
                    throw new WorkingException(String.format(Lang.as("商品 %s,%s 单价为0，不允许确认！"), ds.getString("Desc_"), ds.getString("Spec_")));
                }
                if (!ds.getBoolean("SupFinal_")) {
                    throw new WorkingException(String.format(Lang.as("商品 %s,%s 供应商还未确认，不允许确认！"), ds.getString("Desc_"), ds.getString("Spec_")));
                }
                //询价是否不同供应商存在相同的商品存在单价为0的情况
                validatePartCodeUP(ds.getString("PartCode_"), tbNo, supCode);
                ds.edit();
                ds.setValue("Status_", 1);
                ds.post();
            }

            //更新最高、最低、平均价格
            updateUP(tbNo);

            //生成CD单据
            DataSet dataSet = new DataSet();
            // createCDH must run first, because createCDB reads TaxType_, TaxRate_ and
            // CurrencyRate_ from the head it fills.
            createCDH(dataSet, supCode, tbNo);
            createCDB(dataSet, ds);
            // The number of the newly appended document is taken from the service's output head,
            // and an error result throws.
            String sdNo = PdmServices.TAppPartSupply.append.callLocal(this, dataSet).getHeadOutElseThrow().getString("TBNo_");
            this.dataOut().head().setValue("TBNo_", sdNo);
            //直接提交
            PdmServices.TAppPartSupply.append.callLocal(this, DataRow.of(
                    "TBNo_", sdNo,
                    "Status_", 1
            )).isOkElseThrow();
            tx.commit();
            return true;
        }
    }

    //验证询价料品单价是否填写完毕
    private void validatePartCodeUP(String partCode, String tbNo, String supCode) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "supxjinfo");
        // This query covers every other supplier's row for the part on the inquiry that still has
        // OriUP_=0.
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.add("and SupCode_<>'%s' and PartCode_='%s' and OriUP_=0", supCode, partCode);
        ds.open();
        if (!ds.eof()) {
            throw new WorkingException(String.format(Lang.as("商品  %s 还存在其它供应商尚未报价，不允许确认！"), partCode));
        }
    }

    //更新询价料品最高最低平均采购价格
    private void updateUP(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        // The statistics cover all non-voided quotes from every supplier on the inquiry, grouped
        // by part. For example, prices 8, 10 and 12 give MinUP_ 8, MaxUP_ 12 and AvgUP_ 10.
        ds.add("select PartCode_,min(OriUP_) as MinUP_,max(OriUP_) as MaxUP_,avg(OriUP_) as AvgUP_");
        ds.add("from %s", "supxjinfo");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and Status_>-1", this.getCorpNo(), tbNo);
        ds.add("group by PartCode_");
        ds.open();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            double minUP = ds.getDouble("MinUP_");
            double maxUP = ds.getDouble("MaxUP_");
            double avgUP = ds.getDouble("AvgUP_");
            //更新询价相对应的商品
            MysqlQuery ds2 = new MysqlQuery(this);
            ds2.add("select * from %s", "tranxjb");
            ds2.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
            ds2.add("and PartCode_='%s'", partCode);
            ds2.open();
            // Parts with no detail row in tranxjb are skipped, and only the first matching row is
            // edited.
            if (!ds2.eof()) {
                ds2.edit();
                ds2.setValue("MinUP_", minUP);
                ds2.setValue("MaxUP_", maxUP);
                ds2.setValue("AvgUP_", avgUP);
                ds2.post();
            }
        }
    }

    //生成CD单身
    private void createCDB(DataSet dataSet, MysqlQuery ds) {
        int taxType = dataSet.head().getInt("TaxType_");
        double taxRate = dataSet.head().getDouble("TaxRate_");
        double currencyRate = dataSet.head().getDouble("CurrencyRate_");
        // A zero exchange rate would cause division by zero, so the divisor falls back to 1.
        if (currencyRate == 0)
            currencyRate = 1;
        // updateFinal has already walked ds to its end, so ds is moved back to its first row
        // before the copy loop.
        ds.first();
        while (ds.fetch()) {
            dataSet.append();
            dataSet.copyRecord(ds.current(), new String[]{
                    "Desc_", "Spec_", "Unit_", "PartCode_"
            });
            // The line number comes from the record position in the new document, so lines are
            // numbered 1, 2, 3 in the order of the query rows.
            dataSet.setValue("It_", dataSet.recNo());
            dataSet.setValue("OriUP_", ds.getDouble("OriUP_"));
            // The quoted quantity becomes the minimum order quantity on the CD line.
            dataSet.setValue("MinNum_", ds.getDouble("Num_"));
            //计算本位币未税价（汇率为0时按1计算）
            dataSet.setValue("ExUP_", Utils.formatFloat("0.####", ds.getDouble("OriUP_") / currencyRate));
            //计算含税价
            if (taxType == 0)
                dataSet.setValue("TaxUP_", dataSet.getDouble("OriUP_"));
            else
                dataSet.setValue("TaxUP_", Utils.formatFloat("0.####", dataSet.getDouble("OriUP_") * (1 + taxRate)));
            // Every generated line starts as not final.
            dataSet.setValue("Final_", false);
        }
    }


    //生成CD单头
    private void createCDH(DataSet dataSet, String supCode, String tbNo) throws SupNotFindException {
        DataRow headIn = dataSet.head();
        headIn.setValue("TB_", TBType.CD.name());
        // The CD header is created unsubmitted. updateFinal submits it afterwards through the
        // second service call.
        headIn.setValue("Status_", 0);
        headIn.setValue("SupCode_", supCode);
        headIn.setValue("Final_", false);
        headIn.setValue("TBDate_", new FastDate());
        // A supplier code with no entity aborts confirmation with SupNotFindException. The
        // supplier's tax settings are what drive the TaxUP_ calculation in createCDB.
        SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));
        headIn.setValue("TaxType_", supInfo.getTaxType_());
        headIn.setValue("TaxRate_", supInfo.getTaxRate_());
        headIn.setValue("Remark_", String.format(Lang.as("由询价单 %s 确认上游报价生成"), tbNo));
    }
}
