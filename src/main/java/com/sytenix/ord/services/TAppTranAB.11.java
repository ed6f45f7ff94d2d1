package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.utils.PyIme;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.make.entity.ProdayDetailEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pur.entity.Trana2b;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.utils.ScmTools;
import site.diteng.common.sign.StockServices;
import site.diteng.trade.api.ApiTranAB;

@Component
@Scope("prototype")
public class TAppTranAB extends CustomService implements ApiTranAB {

    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * 按供应商公司生成进货单
     *
     * @param handle 服务句柄
     * @param dataIn 抬头：
     *               SupCode_：收货商户
     *               SupBCNo_：供应商单号
     *               FastMail_：快递单号
     *               Logistics_：物流公司
     *               明细
     *               CorpNo_：供应商公司代码
     *               PartCode_：品号
     *               SupBCNo_：供应商单号
     *               SupBCIt_：供应商单序
     *               Num_：数量
     *               SpareNum_：赠品数量
     *               Remark_：备注
     * @return ABNo_：进货单号
     * @throws PartNotFindException
     * @throws DataValidateException
     * @throws CorpNotFindException
     */
    public DataSet createABFromOS(IHandle handle, DataSet dataIn) throws PartNotFindException, DataValidateException, CorpNotFindException {
        String recCode = dataIn.head().getString("SupCode_");

        DataSet dataAB = new DataSet();
        DataSet dataOut = new DataSet();
        DataRow headIn = dataAB.head();
        //取可用仓库
        boolean cwctrl = EnableTranDetailCW.isOn(handle);
        String whCode = Application.getBean(LocalDefaultWHIn.class).getValue(handle);
        if (Utils.isEmpty(whCode)) {
            whCode = DefaultCWCode.getString(handle);
        }
        // 判断是否能开启多币别
        boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");
        // 导入处理
        String oldCorpNo = "";
        SupInfoEntity supInfo = null;
        // Sorting by CorpNo_ groups all lines of one supplier company together, so the loop below
        // writes exactly one voucher per company.
        dataIn.setSort(new String[]{"CorpNo_"});
        try (Transaction tx = new Transaction(handle)) {
            for (dataIn.first(); dataIn.fetch(); ) {
                // 全自动导入
                if (!oldCorpNo.equals(dataIn.getString("CorpNo_"))) {
                    // 一个公司生成一张单据
                    if (!dataAB.eof()) {
                        // A failed submission throws, so the transaction is not committed and no
                        // voucher from this import is kept.
                        ServiceSign svr = StockServices.TAppTranAB.append.callLocal(handle, dataAB);
                        if (svr.isFail())
                            throw new DataValidateException(svr.message());
                        //记录生成的单号
                        dataOut.append();
                        dataOut.setValue("ABNo_", svr.dataOut().head().getString("TBNo_"));
                        // Clearing dataAB also resets its head, so header fields are rewritten for
                        // every row below.
                        dataAB.clear();
                    }
                    supInfo = getSupCode(handle, dataIn.getString("CorpNo_"));
                }
                // Header values are set again on every row; the last row of each company decides
                // the voucher header.
                headIn.setValue("SupCode_", supInfo.getCode_());
                headIn.setValue("RecCode_", recCode);
                headIn.setValue("SupBCNo_", dataIn.head().getString("SupBCNo_"));
                headIn.setValue("FastMail_", dataIn.head().getString("FastMail_"));
                headIn.setValue("Logistics_", dataIn.head().getString("Logistics_"));
                // 币别启用判断
                if (isOrderMenu) {
                    headIn.setValue("Currency_", supInfo.getCurrency_());
                } else {
                    headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
                }
                headIn.setValue("TaxRate_", supInfo.getTaxRate_());
                // Falls back to an exchange rate of 1.0 when the currency has no
                // CurrencyHeadEntity record.
                headIn.setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class, headIn.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
                headIn.setValue("WHCode_", whCode); // 取本地仓库
                headIn.setValue("PayType_", 1);
                headIn.setValue("Tax_", 0);
                headIn.setValue("TOriAmount_", 0);
                headIn.setValue("Status_", 0);
                headIn.setValue("TBDate_", new FastDate());
                headIn.setValue("IsReturn_", false);
                headIn.setValue("Final_", false);
                PartinfoEntity partInfo = EntityQuery.findOne(handle, PartinfoEntity.class, dataIn.getString("PartCode_")).orElseThrow(() -> new PartNotFindException(dataIn.getString("PartCode_")));
                //明细
                dataAB.append();
                // recNo() numbers lines from 1 within each voucher, because dataAB is cleared per
                // company.
                dataAB.setValue("It_", dataAB.recNo());
                dataAB.copyRecord(dataIn.current(), new String[]{"PartCode_", "SupBCNo_", "SupBCIt_", "Remark_"});
                dataAB.setValue("Desc_", partInfo.getDesc_());
                dataAB.setValue("Spec_", partInfo.getSpec_());
                dataAB.setValue("Unit_", partInfo.getUnit_());
                dataAB.setValue("Unit1_", partInfo.getBoxUnit_());
                // A box quantity of 0 is stored as rate 1, so the Num1_ division on the next lines
                // never divides by zero. For example, Num_ 24 with BoxNum_ 12 gives Num1_ 2.
                dataAB.setValue("Rate1_", partInfo.getBoxNum_() == 0 ? 1 : partInfo.getBoxNum_());
                dataAB.setValue("GoodUP_", partInfo.getInUP_());
                dataAB.setValue("OriUP_", partInfo.getInUP_());
                dataAB.setValue("Discount_", 1);
                dataAB.setValue("Num_", dataIn.getDouble("Num_"));
                dataAB.setValue("Num1_", dataAB.getDouble("Num_") / dataAB.getDouble("Rate1_"));
                dataAB.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
                dataAB.setValue("UPControl_", partInfo.getUPControl_());
                dataAB.setValue("CWCode_", cwctrl ? partInfo.getCWCode_() : whCode);
                // Lines with any gift quantity get zero amount, whatever their ordinary quantity.
                if (dataIn.getDouble("SpareNum_") > 0)
                    dataAB.setValue("OriAmount_", 0);
                else {
                    if (isOrderMenu) {// 导入订单金额
                        // 自动按币别进位
                        dataAB.setValue("OriAmount_", currencyRate.formatAmount(handle,
                                headIn.getString("Currency_"),
                                dataAB.getDouble("OriUP_") * dataAB.getDouble("Num_")));
                    } else {
                        dataAB.setValue("OriAmount_",
                                dataAB.getDouble("OriUP_") * dataAB.getDouble("Num_"));
                    }
                }
                oldCorpNo = dataIn.getString("CorpNo_");
            }
            // Submits the last company's voucher, which the loop never reaches on a company
            // change. Empty input produces no voucher and an empty result.
            if (!dataAB.eof()) {
                ServiceSign svr = StockServices.TAppTranAB.append.callLocal(handle, dataAB);
                if (svr.isFail())
                    throw new DataValidateException(svr.message());
                dataOut.append();
                dataOut.setValue("ABNo_", svr.dataOut().head().getString("TBNo_"));
            }
            tx.commit();
        }
        return dataOut.setOk();
    }

    /**
     * Returns the current company's supplier record linked to the given company code, creating one
     * from that company's profile if none exists. Throws CorpNotFindException when the company
     * code is unknown, even if a supplier record already exists.
     */
    private SupInfoEntity getSupCode(IHandle handle, String supCorpNo) throws CorpNotFindException {
        // 取得对方的公司信息
        OurInfoEntity ourInfo = ourInfoList.get(supCorpNo).orElseThrow(() -> new CorpNotFindException(supCorpNo));
        // 取得当前供应商的供应商代码
        var cdsTmp = EntityOne.open(this, SupInfoEntity.class,
                where -> where.eq("VineCorp_", supCorpNo));

        // The insert runs only when no record matches VineCorp_; a new supplier code is requested
        // only in that case.
        cdsTmp.orElseInsert(item -> {
            item.setCorpNo_(getCorpNo());
            item.setCode_(ScmTools.createCustomerNo(this, "S")); // 利用通用资料申请供应商编号
            item.setShortName_(ourInfo.getShortName_());
            item.setName_(ourInfo.getName_());
            item.setCurrency_(ourInfo.getCurrency_());
            item.setInitAmount_(0.0d);
            item.setContact_(ourInfo.getContact_());
            item.setAddress_(ourInfo.getAddress_());
            item.setTel1_(ourInfo.getTel_());
            item.setSalesCode_(handle.getUserCode());
            item.setInVine_(false);
            item.setDepute_(false);
            item.setObjType_("1002");
            item.setPYCode_(PyIme.GetShortCode(ourInfo.getShortName_()));
            item.setPayType_(1);
            item.setAllowCreatePart_(false);
            item.setVineCorp_(supCorpNo);
            item.setDisable_(false);
            item.setGetLastUP_(false);
            item.setFinal_(true);
            item.setAccredit_(3);
            item.setRemark_(Lang.as("从云仓进货导入生成"));
        });
        return cdsTmp.get();
    }

    /**
     * Reports whether inspection records exist for the voucher, ignoring those with status -1. It
     * also reports whether any of them is still in status 0 and whether their fail quantities sum
     * above zero, with a null fail quantity counted as 0.
     */
    public DataSet checkTranABExistsQC(IHandle handle, DataRow headIn) {
        if (!headIn.hasValue("TBNo_"))
            return new DataSet().setMessage(Lang.as("单号不允许为空"));

        EntityMany<QCCheckRegisterHEntity> checkList =
                EntityMany.open(handle, QCCheckRegisterHEntity.class,
                        (SqlWhere where) -> where.eq("src_no_", headIn.getString("TBNo_")).neq("status_", -1));
        DataSet dataOut = new DataSet();
        // 判断是否存在检验单
        dataOut.head().setValue("existsCheck", checkList.size() > 0);
        // 判断检验单是不是都处于结案
        long count = checkList.stream().filter(item -> item.getStatus_() == 0).count();
        dataOut.head().setValue("existsNotFinal", count > 0);
        // 判断是否存在不合格数量大于零
        double sum = checkList.stream().mapToDouble(item -> item.getFail_num_() == null ? 0 : item.getFail_num_()).sum();
        dataOut.head().setValue("existsFailNum", sum > 0);

        return dataOut.setOk();
    }

    /**
     * Status 1, or no status at all, moves each line's QC-rejected quantity into a new voucher
     * numbered from the original, voids that voucher, then rewrites and re-posts the original. Any
     * other status is only passed through to update_status.
     */
    public DataSet splitTranUpdateStatus(IHandle handle, DataRow headIn) {
        if (!headIn.hasValue("TBNo_"))
            return new DataSet().setMessage(Lang.as("单号不允许为空"));

        if (!headIn.hasValue("Status_") || headIn.getInt("Status_") == 1) {
            String tbNo = headIn.getString("TBNo_");
            // 获取原来的单头
            EntityOne<Trana2h> tranH = EntityOne.open(handle, Trana2h.class, tbNo);
            if (tranH.isEmpty())
                return new DataSet().setMessage(String.format(Lang.as("单号：%s 不存在，请确认"), tbNo));
            // 获取检验单
            var checkMap =
                    EntityMany.open(handle, QCCheckRegisterHEntity.class, where -> where.eq("src_no_", headIn.getString("TBNo_")))
                            .map(i -> String.format("%s-%s", i.getSrc_no_(), i.getSrc_it_()));
            // 获取原来的单身
            DataSet tranB = EntityMany.open(handle, Trana2b.class, tbNo).dataSet().disableStorage();
            // 生成新的单据
            DataSet newTranAB = new DataSet();

            // head
            newTranAB.head().loadFromEntity(tranH.get());
            newTranAB.head().remove("UID_");
            newTranAB.head().remove("TBNo_");
            // 判断是否能开启多币别
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // 多单位报价
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            String currency = tranH.get().getCurrency_();
            while (tranB.fetch()) {
                // Lines with no rejected quantity stay unchanged on the original voucher.
                if (tranB.getDouble("QCRetNum_") == 0)
                    continue;
                // The original keeps Num_ minus QCRetNum_. For example, 10 received with 3
                // rejected leaves 7 and splits out 3. A negative result aborts before anything is
                // written.
                double num = tranB.getDouble("Num_") - tranB.getDouble("QCRetNum_");
                if (num < 0)
                    return new DataSet().setMessage(String.format(Lang.as("单号：%s-%s 不合格数量大于检验数量，请确认"), tbNo, tranB.getInt("It_")));

                newTranAB.append().copyRecord(tranB.current());
                newTranAB.setValue("Num_", tranB.getDouble("QCRetNum_"));
                // A rate of 0 leaves Num1_ equal to Num_ instead of dividing by zero.
                newTranAB.setValue("Num1_", newTranAB.getDouble("Rate1_") != 0 ? newTranAB.getDouble("Num_") / newTranAB.getDouble("Rate1_") : newTranAB.getDouble("Num_"));
                // Every split line needs an inspection record keyed "TBNo-It". Without one, get
                // returns null and this line throws.
                String qcTBNo = checkMap.get(String.format("%s-%s", tranB.getString("TBNo_"), tranB.getInt("It_"))).getTb_no_();
                newTranAB.setValue("Remark_", qcTBNo);

                // 原单身处理
                tranB.setValue("Num_", num);
                tranB.setValue("QCRetNum_", 0);
                tranB.setValue("Num1_", tranB.getDouble("Rate1_") != 0 ? tranB.getDouble("Num_") / tranB.getDouble("Rate1_") : tranB.getDouble("Num_"));

                // A fully rejected line is removed from the original voucher.
                if (num == 0)
                    tranB.delete();

                if (newTranAB.getBoolean("IsFree_")) {// 赠品
                    // 导入单据金额
                    newTranAB.setValue("OriAmount_", 0);
                } else {
                    // 自动按币别进位(orderMenu == true 启用外币）
                    if (isOrderMenu) {
                        newTranAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                newTranAB.getDouble("OriUP_") * newTranAB.getDouble("Num_")));
                        if (multiQuote) {
                            newTranAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                    newTranAB.getDouble("BoxOriUP_") * newTranAB.getDouble("Num1_")));
                        }
                    } else {
                        // 导入单据金额
                        newTranAB.setValue("OriAmount_", Utils.roundTo(
                                newTranAB.getDouble("OriUP_") * newTranAB.getDouble("Num_"), -2));
                        // 导入判断，含单位报价
                        if (multiQuote) {
                            newTranAB.setValue("BoxOriAmount_", Utils.roundTo(
                                    newTranAB.getDouble("BoxOriUP_") * newTranAB.getDouble("Num1_"), -2));
                        }
                    }

                    // Deducts the split amount from a line that still has quantity; a deleted line
                    // keeps its old amount.
                    if (num > 0) {
                        // 原单身扣除拆出部分的金额
                        tranB.setValue("OriAmount_", tranB.getDouble("OriAmount_") - newTranAB.getDouble("OriAmount_"));
                        // BoxOriAmount_ is deducted even when multiQuote is off, when the split
                        // line carries the copied box amount.
                        tranB.setValue("BoxOriAmount_", tranB.getDouble("BoxOriAmount_") - newTranAB.getDouble("BoxOriAmount_"));
                    }
                }
            }
            // Append, void and modify share one transaction, so a DataException in any of them
            // leaves nothing committed.
            try (Transaction tx = new Transaction(this)) {
                dataIn().clear();
                // The number is read inside the transaction, before the new voucher is appended.
                String newTBNo = getNewTBNo(tbNo);

                dataIn().appendDataSet(newTranAB);
                dataIn().head().copyValues(newTranAB.head());
                dataIn().head().setValue("TBNo_", newTBNo);
                append();

                // 新单变作废单
                dataIn().clear();
                dataIn().head().setValue("TBNo_", newTBNo);
                dataIn().head().setValue("Status_", -1);
                // The split-out voucher is written and then voided at once, so only the original
                // stays active.
                update_status();

                // 原单修改
                dataIn().clear();
                dataIn().appendDataSet(tranB);
                dataIn().head().loadFromEntity(tranH.get());
                modify();
                tx.commit();
            } catch (DataException e) {
                return new DataSet().setMessage(e.getMessage());
            }

            // Re-posting the original runs after the commit, so a failure here keeps the split but
            // leaves the original's status unset.
            try {
                dataIn().clear();
                dataIn().head().setValue("TBNo_", tranH.get().getTBNo_());
                dataIn().head().setValue("Status_", 1);
                update_status();
            } catch (DataException e) {
                return new DataSet().setMessage(e.getMessage());
            }

            DataSet dataOut = new DataSet();
            dataOut.head().setValue("TBNo_", tranH.get().getTBNo_());

            return dataOut.setOk();
        } else {
            dataIn().head().copyValues(headIn);
            try {
                update_status();
                return new DataSet().setOk();
            } catch (DataException e) {
                return new DataSet().setMessage(e.getMessage());
            }
        }
    }

    /**
     * Builds the next split number from the newest voucher sharing the base prefix: if the newest
     * is "AB001-2" the result is "AB001-3"; if only "AB001" exists the result is "AB001-1". Throws
     * DataQueryException when no voucher with that prefix exists for the current company.
     */
    private String getNewTBNo(String tbNo) throws DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s ", "TranA2H");
        // The prefix is everything before the first "-", so splitting an already split voucher
        // still numbers from the base voucher.
        ds.add("where CorpNo_='%s' and TBNo_ like '%s%%' ", escapeSqlText(getCorpNo()), escapeSqlText(tbNo.split("-")[0]));
        // Ordering by UID_ descending with a maximum of one row reads only the most recently
        // inserted voucher with this prefix.
        ds.add("order by UID_ desc ");
        ds.open();
        if (ds.eof())
            throw new DataQueryException(Lang.as("找不到单据编号：") + tbNo);

        String[] arr = ds.getString("TBNo_").split("-");
        // Integer.parseInt throws NumberFormatException if the text after the first "-" is not a
        // number.
        if (arr.length > 1)
            return arr[0] + "-" + (Integer.parseInt(arr[1]) + 1);
        else
            return tbNo + "-1";
    }

    /**
     * Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal; null
     * becomes an empty string.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Copies lot rows for the voucher from the supplier's server into ProdayDetailEntity. An empty
     * result inserts nothing and still reports success.
     */
    public DataSet importSupBCLotNo(IHandle handle, DataSet dataIn) {
        String supCorpNo = dataIn.head().getString("SupCorpNo_");
        String tbNo = dataIn.head().getString("TBNo_");
        DataSet cdsTmp = ErpServer.target(ApiTranAB.class, supCorpNo).searchSupBCLotNo(handle, dataIn);
        if (cdsTmp.eof()) {
            return new DataSet().setOk();
        }
        List<ProdayDetailEntity> items = new ArrayList<>();
        while (cdsTmp.fetch()) {
            ProdayDetailEntity item = new ProdayDetailEntity();
            item.setTBNo_(tbNo);
            item.setPartCode_(cdsTmp.getString("PartCode_"));
            item.setOrdNo_(cdsTmp.getString("PurNo_"));
            item.setOrdIt_(cdsTmp.getInt("PurIt_"));
            item.setBoxNo_(cdsTmp.getString("BoxNo_"));
            item.setLotNo_(cdsTmp.getString("LotNo_"));
            item.setNum_(cdsTmp.getDouble("Num_"));
            item.setRC_(cdsTmp.getString("RC_"));
            item.setFK_(cdsTmp.getString("FK_"));
            item.setFAW_(cdsTmp.getString("FAW_"));
            item.setJTS_(cdsTmp.getString("JTS_"));
            item.setGrossWeight_(cdsTmp.getDouble("GrossWeight_"));
            item.setNetWeight_(cdsTmp.getDouble("NetWeight_"));
            item.setRemark_(cdsTmp.getString("Remark_"));
            item.setEnDesc_(cdsTmp.getString("EnDesc_"));
            item.setReject_(cdsTmp.getEnum("Reject_", ProdayDetailEntity.RejectEnum.class));
            item.setCompensateNum_(cdsTmp.getDouble("CompensateNum_"));
            item.setCause_(cdsTmp.getString("Cause_"));
            item.setQCNo_(cdsTmp.getString("QCNo_"));
            item.setBalance_(cdsTmp.getDouble("Balance_"));
            items.add(item);
        }

        EntityMany.open(handle, ProdayDetailEntity.class, tbNo).insert(items);
        return new DataSet().setOk();
    }

    /**
     * 按销售单查询明细，并对照客户的商品资料
     *
     * @param headIn 传入参数：
     *               CusCorpNo_：客户公司别
     *               TBNo_：销售单编号
     *               SupCode_：供应商代码
     */
    @Override
    @DataValidate(value = "CusCorpNo_")
    public DataSet Search_ImportFromSupBC2(IHandle handle, DataRow headIn) {
        String cusCorpNo = headIn.getString("CusCorpNo_");

        BuildQuery f = new BuildQuery(handle);
        // Only final (Final_=1) lines of the sales voucher of the company making the call are
        // read.
        f.byField("b.CorpNo_", handle.getCorpNo());
        f.byField("b.TBNo_", headIn.getString("TBNo_"));
        f.byField("b.Final_", 1);
        f.add("select b.TBNo_ as SupBCNo_,b.It_ as SupBCIt_,");
        f.add("ifnull(b.OldPartCode_, b.PartCode_) as SupBCPartCode_,pi.Code_ as PartCode_,");
        f.add("b.Num1_,b.Rate1_,b.Unit1_,b.Num_,b.SpareNum_,b.Remark_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.UPControl_,pi.InUP_ as OriUP_,");
        f.add("b.OrdNo_,b.OrdIt_,pi.CWCode_ from %s b", "TranB1B");
        // Supplier part codes are mapped to the customer's own parts through part_sup, preferring
        // OldPartCode_. Lines with no mapping still return, with null customer part fields.
        f.add("left join %s cp", "part_sup");
        f.add("on cp.CorpNo_='%s' and cp.SupCode_='%s' and cp.SupPart_=ifnull(b.OldPartCode_, b.PartCode_) "
                        + "and cp.SupCorpNo_=b.CorpNo_",
                escapeSqlText(cusCorpNo), escapeSqlText(headIn.getString("SupCode_")));
        f.add("left join %s pi on pi.CorpNo_='%s' and cp.PartCode_=pi.Code_ ",
                "PartInfo", escapeSqlText(cusCorpNo));

        var cdsTmp = f.openReadonly();
        if (cdsTmp.eof()) {
            return new DataSet().setError().setMessage(String.format(Lang.as("未找到销售单%s相关信息，请检查！"), headIn.getString("TBNo_")));
        }

        // Each row is completed with the system purchase order number before the read-only set is
        // returned.
        while (cdsTmp.fetch()) {
            //系统采购单号
            setPurNo(handle, cdsTmp.current());
        }

        return cdsTmp.setOk().disableStorage();
    }

}
