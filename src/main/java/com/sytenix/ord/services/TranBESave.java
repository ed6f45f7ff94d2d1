/*
 * Saves retail sales documents of type BE: a header row in TranB2H and its lines in TranB2B.
 * append() creates a new document and modify() rewrites an existing draft. Both first validate the
 * request: customer and member card, collecting company, warehouse, and discount permissions. They
 * then write inside one transaction, copy the saved header and lines into dataOut(), and after
 * commit push the header through PushMallB2C. The constructor reads the request once into fields
 * shared by every method. modify() also renumbers lines and re-links security codes to the new
 * line numbers.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.admin.other.PushMallB2C;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.options.corp.BEDefaultBankAccount;
import site.diteng.common.admin.services.options.user.AllowCouponInput;
import site.diteng.common.admin.services.options.user.AllowMaxDiscount;
import site.diteng.common.admin.services.options.user.AllowMaxDiscountPrice;
import site.diteng.common.admin.services.options.user.SetTBSortAgain;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.api.taobao.qimen.QimenOrderAction;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.VipCardEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.TVirtualProduct;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.GetVipProductPrice;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.entity.TWHControl;

/**
 * Works on its owner's request and response: dataIn() holds the document head and one record per
 * line, and results go to dataOut().
 */
public class TranBESave extends CustomService {
    /**
     * Head of the request; read by validation, header saving and the security-code step.
     */
    private DataRow headIn;
    /**
     * Warehouse mode, compared with whcNone (header warehouse fixed to a default) and whcBody
     * (each line carries its own CWCode_).
     */
    private TWHControl whs;
    /**
     * Request lines; validateDiscount may rewrite Discount_ in it before the lines are saved.
     */
    private DataSet dataIn;
    private boolean allowCouponInput;// 允许有优惠卷的金额录入
    private double allowMaxDiscountPrice;// 所允许的最大优惠金额
    private double allowMaxDiscount;// 不允许小于最大折扣率
    private String userCode;
    /**
     * Starts as the trimmed input TBNo_. append() requires it empty and replaces it with a
     * generated number. modify() requires it filled and uses it for every query and lock key.
     */
    private String tbNo;

    public TranBESave(CustomService owner) {
        // Must run first, because every following line reads the owner's request or session
        // through this service.
        super.init(owner, true);
        headIn = dataIn().head();
        dataIn = dataIn();
        allowCouponInput = AllowCouponInput.isOn(this); // 权限：希望输入优惠卷金额
        // Falls back to -1 when the setting cannot be parsed; -1 switches off the
        // accumulated-coupon check in validateDiscount.
        allowMaxDiscountPrice
                = Utils.strToDoubleDef(Application.getBean(AllowMaxDiscountPrice.class).getValue(this), -1);// 权限：所允许的最大优惠消费金额
        // Falls back to 0, which switches off the minimum discount-rate check, since that check
        // needs a value above 0.
        allowMaxDiscount = Utils.strToDoubleDef(Application.getBean(AllowMaxDiscount.class).getValue(this), 0);
        this.whs = TWHControl.getWHControl(this);
        this.userCode = getUserCode();
        this.tbNo = headIn.getString("TBNo_").trim();
    }

    // 保存一张单据的函数
    public boolean append() throws DataValidateException, CusNotFindException, PartNotFindException {
        // The user code 15202510 is refused here; the message marks it as a cashier-only account.
        if ("15202510".equals(userCode))
            throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许增加单据！"));

        // Only an empty TBNo_ is accepted, because the number is generated inside the transaction.
        if (!"".equals(tbNo))
            throw new DataValidateException(Lang.as("系统暂不支持自定义单号！"));

        // 调用错误，不能保存已生效的数据！
        DataValidateException.stopRun(Lang.as("调用错误，不能保存已生效的数据！"), headIn.getBoolean("Final_"));

        // 如果不支持仓别管理，仓别固定为默认仓库
        String cwCode = (whs == TWHControl.whcNone) ? Lang.as("仓库") : headIn.getString("WHCode_");
        if ("".equals(cwCode))
            throw new DataValidateException(Lang.as("仓别不允许为空"));

        validateCusVip(headIn.getString("CusCode_"), headIn.getString("CardNo_"));
        validateFastCorpNo(headIn.getString("FastCorpNo_"));
        // May set Discount_ to 1 on request lines, which the line loop below then copies.
        validateDiscount();

        try (Transaction tx = new Transaction(this)) {
            // The number is generated inside the transaction. The query below only checks that no
            // TranB2H row already uses it.
            this.tbNo = BuildTBNo.CreateOfTB(this, TBType.BE);
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB2H",
                    getCorpNo(), tbNo);
            cdsTranH.open();
            if (!cdsTranH.eof())
                throw new DataValidateException(String.format(Lang.as("系统错误：自动生成的单号 %s 已存在！"), tbNo));
            cdsTranH.append();
            cdsTranH.setValue("AppUser_", getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            // Copies the listed head fields; some of them (TOriAmount_, RecCode_, OrderChannel_)
            // are adjusted or set again below.
            cdsTranH.copyRecord(headIn,
                    new String[]{"ID_", "TBDate_", "SalesCode_", "ManageNo_", "RecCode_", "CusCode_", "Status_",
                            "Currency_", "ExRate_", "TOriAmount_", "Logistics_", "FastMail_", "FastCorpNo_", "Final_",
                            "Tax_", "PayType_", "OrdType_", "OrderChannel_", "CardNo_", "Address_", "Tel_",
                            "Contact_"});
            // A blank receiving code defaults to the customer code.
            if ("".equals(Utils.trim(cdsTranH.getString("RecCode_")))) {
                cdsTranH.setValue("RecCode_", cdsTranH.getString("CusCode_"));
            }

            // 保存相关栏目资料
            cdsTranH.setValue("WorthCash_", headIn.getDouble("WorthCash_"));// 礼券金额（最初抵扣金额）
            cdsTranH.setValue("CorpNo_", getCorpNo());
            cdsTranH.setValue("PayAmount_", headIn.getDouble("PayAmount_"));// 付款金额
            cdsTranH.setValue("GiveAmount_", headIn.getDouble("GiveAmount_"));// 退回金额
            cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));// 现金金额
            cdsTranH.setValue("BankName_", headIn.getString("BankName_"));// 刷卡账户
            cdsTranH.setValue("HistAmount_", headIn.getDouble("HistAmount_"));// 历史额度
            cdsTranH.setValue("BankAmount_", headIn.getDouble("BankAmount_"));// 刷卡金额
            cdsTranH.setValue("FastAmount_", headIn.getDouble("FastAmount_"));// 代收金额
            cdsTranH.setValue("TB_", TBType.BE.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("ERPControl_", 0); // 导出标记，0为未导出
            // 因配券票面金额为商品原价，单据金额应当为扣除券后的金额
            if (cdsTranH.getDouble("WorthCash_") > 0) {
                cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_") - cdsTranH.getDouble("WorthCash_"));
            }
            // PostFee_ and Wight_ are optional in the head and default to 0 when the field is
            // absent.
            if (dataIn.head().exists("PostFee_")) {
                cdsTranH.setValue("PostFee_", headIn.getDouble("PostFee_")); // 物流费
            } else {
                cdsTranH.setValue("PostFee_", 0); // 物流费
            }

            if (cdsTranH.getDouble("PostFee_") != 0) {
                // Adds postage to the coupon-reduced amount already on the row, not to the raw
                // input amount.
                cdsTranH.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_") + cdsTranH.getDouble("PostFee_"));
            }
            cdsTranH.setValue("Profit_", 0);
            if (dataIn.head().exists("Wight_")) {
                cdsTranH.setValue("Wight_", headIn.getDouble("Wight_"));
            } else {
                cdsTranH.setValue("Wight_", 0);
            }
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            cdsTranH.setValue("WHCode_", cwCode);

            // A new document is never linked to a bill and starts in the 待抛转 state.
            cdsTranH.setValue("BillNo_", "");// 必然为空
            cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
            cdsTranH.setValue("OrderChannel_", headIn.getString("OrderChannel_"));// 运营渠道
            cdsTranH.setValue("ShopCode_", headIn.getString("ShopCode_"));// 天猫、淘宝专用
            cdsTranH.setValue("OwnerCode_", headIn.getString("OwnerCode_"));// 天猫、淘宝专用
            cdsTranH.setValue("OutOrderCode_", headIn.getString("OutOrderCode_"));// 天猫、淘宝专用：淘宝、天猫订单号
            cdsTranH.setValue("QimenOaid_", headIn.getString("QimenOaid_"));// 奇门订单字段ID号

            // Address and area fields overwrite only when the head has a value, so an empty input
            // keeps what copyRecord set.
            if (headIn.hasValue("Address_")) {
                cdsTranH.setValue("Address_", headIn.getString("Address_"));
            }
            if (headIn.hasValue("Area1_")) {
                cdsTranH.setValue("Area1_", headIn.getString("Area1_"));
            }
            if (headIn.hasValue("Area2_")) {
                cdsTranH.setValue("Area2_", headIn.getString("Area2_"));
            }
            if (headIn.hasValue("Area3_")) {
                cdsTranH.setValue("Area3_", headIn.getString("Area3_"));
            }
            if (headIn.hasValue("Area4_")) {
                cdsTranH.setValue("Area4_", headIn.getString("Area4_"));
            }
            if (headIn.hasValue("Area5_")) {
                cdsTranH.setValue("Area5_", headIn.getString("Area5_"));
            }
            // Header is posted before lines, so the lines below can share its generated number.
            cdsTranH.post();

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB2B", getCorpNo(), tbNo);
            cdsTranB.open();
            // The limit is checked on the request size before any line is written.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"),
                    dataIn.size() > 500);
            dataIn.first();
            while (!dataIn.eof()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // Line numbers follow each line's record position in the dataset opened for the
                // new number.
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.copyRecord(dataIn.current(),
                        new String[]{"PartCode_", "CusPart_", "Desc_", "Spec_", "Unit_", "Unit1_", "SpareNum_",
                                "GoodUP_", "Discount_", "CostUP_", "OriUP_", "OriAmount_", "CurStock_", "UPControl_",
                                "Remark_", "Final_"});

                // A line with both discount and unit price zero is stored with discount 1.
                if ((dataIn.getDouble("Discount_") == 0) && (dataIn.getDouble("GoodUP_") == 0))
                    cdsTranB.setValue("Discount_", 1);

                DataRow row = dataIn.current();
                // When the request line lacks a Unit1_ field, product master data replaces the
                // copied description, units, prices and stock. An unknown part code throws
                // PartNotFindException.
                if (!row.exists("Unit1_")) {
                    String partCode = row.getString("PartCode_");
                    PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode)
                            .orElseThrow(() -> new PartNotFindException(partCode));

                    cdsTranB.setValue("Desc_", item.getDesc_());
                    cdsTranB.setValue("Spec_", item.getSpec_());
                    cdsTranB.setValue("Unit1_", item.getBoxUnit_());
                    cdsTranB.setValue("Unit_", item.getUnit_());
                    cdsTranB.setValue("Rate1_", item.getBoxNum_());
                    cdsTranB.setValue("GoodUP_", item.getListUP_());
                    cdsTranB.setValue("CostUP_", item.getCostUP_());
                    cdsTranB.setValue("SpareNum_", 0); // 赠品数量
                    // Discount is the sale price over the list price, e.g. OriUP_ 8 against list
                    // price 10 gives 0.8, passed through Utils.roundTo.
                    cdsTranB.setValue("Discount_", Utils.roundTo((row.getDouble("OriUP_") / item.getListUP_()), -4));
                    cdsTranB.setValue("CurStock_",
                            GetStockTotal.getStockNum(this, getCorpNo(), row.getString("PartCode_")));
                }
                // 如果设置为登记模式时
                String str = (whs == TWHControl.whcBody) ? dataIn.getString("CWCode_").trim() : cwCode;
                if ("".equals(str))
                    throw new DataValidateException(Lang.as("单身仓别不允许为空"));
                cdsTranB.setValue("CWCode_", str);
                if (dataIn.current().exists("AllowDiscount_"))
                    cdsTranB.setValue("AllowDiscount_", dataIn.getInt("AllowDiscount_"));

                if (dataIn.current().exists("AllowDiscount_"))
                    cdsTranB.setValue("AllowDiscount_", dataIn.getInt("AllowDiscount_"));
                cdsTranB.setValue("SPNo_", dataIn.getString("SPNo_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                // A zero or missing Rate1_ stores rate 1 and copies Num_ into Num1_.
                if (dataIn.getDouble("Rate1_") != 0) {
                    cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
                } else {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
                }
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();
                dataIn.next();
            }
            // The response gets the saved header and all saved lines, including generated values
            // such as TBNo_ and It_.
            dataOut().head().copyValues(cdsTranH.current()); // 传递结果
            dataOut().appendDataSet(cdsTranB); // 把单身记录追加到数据集中

            // 订单创建成功之后，通知订单中心
            {
                // The order history entry is written only when ManageNo_ is non-empty, and inside
                // the same transaction as the document.
                String manageNo = cdsTranH.getString("ManageNo_");
                if (!Utils.isEmpty(manageNo))
                    QimenOrderAction.订单创建.appendHistory(this, manageNo,
                            String.format(Lang.as("零售单 %s 创建成功"), tbNo));
            }
            tx.commit();
            // Runs only after commit, so the push never sees uncommitted data. An exception here
            // still leaves the saved document in place.
            PushMallB2C.appendTranB2H(getSession(), cdsTranH.current());
            return true;
        }
    }

    /**
     * An empty collecting company skips the check. An unknown code throws CusNotFindException, and
     * a company whose SalesMode_ is not 1 is rejected; the message shows its short name when one
     * is found.
     */
    private void validateFastCorpNo(String fastCorpNo) throws DataValidateException, CusNotFindException {
        if (!"".equals(fastCorpNo)) {
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            CusInfoEntity cusInfo = cl.get(fastCorpNo).orElseThrow(() -> new CusNotFindException(fastCorpNo));
            if (cusInfo.getSalesMode_() != 1) {
                throw new DataValidateException(String
                        .format(Lang.as("代收企业 %s 为批发流程，请您选择零售流程的代收企业！"), cl.getOrDefault(CusInfoEntity::getShortName_, fastCorpNo)));
            }
        }
    }

    // 修改一张单据的函数
    public boolean modify() throws TBNoNotFindException, CusNotFindException, DataValidateException {
        if ("".equals(tbNo))
            throw new DataValidateException(Lang.as("修改单据时，必须提供单号！"));

        // 调用错误，不能保存已生效的数据！
        DataValidateException.stopRun(Lang.as("调用错误，不能保存已生效的数据！"), headIn.getBoolean("Final_"));
        // The collecting company must differ from the customer; two empty codes also count as
        // equal and are rejected.
        DataValidateException.stopRun(Lang.as("代收企业不能与客户代码相同"),
                headIn.getString("FastCorpNo_").equals(headIn.getString("CusCode_")));

        // 更新标头内容
        // 如果不支持仓别管理，仓别固定为默认仓库
        String whCode = (whs == TWHControl.whcNone ? Lang.as("仓库") : headIn.getString("WHCode_"));
        if ("".equals(whCode))
            throw new DataValidateException(Lang.as("仓别不允许为空"));

        validateCusVip(headIn.getString("CusCode_"), headIn.getString("CardNo_"));
        validateFastCorpNo(headIn.getString("FastCorpNo_"));
        validateDiscount();

        String key = String.join(".", getCorpNo(), tbNo);
        try (Locker lock = new Locker(TranBESave.class.getSimpleName(), key);
             Transaction tx = new Transaction(this)) {
            // When the lock is not obtained with a wait argument of 3000, the request fails with a
            // RuntimeException and nothing is written.
            if (lock.requestLock("saveHead", 3000)) {
                MysqlQuery dsH = new MysqlQuery(this);
                dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB2H", getCorpNo(),
                        tbNo);
                dsH.open();
                if (dsH.eof())
                    throw new TBNoNotFindException(tbNo);
                // Only drafts (Status_ 0) may be rewritten.
                if (dsH.getInt("Status_") != 0)
                    throw new DataValidateException(Lang.as("只有在草稿单据才可以进行修改保存！"));

                // Writes the header, including a provisional TOriAmount_ that is replaced below
                // from the line totals.
                saveHead(dsH, whCode);

                MysqlQuery dsB = new MysqlQuery(this);
                dsB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB2B", getCorpNo(),
                        tbNo);
                dsB.open();

                double tOriAmount = modifyBody(dsB, whCode);
                // 更新主表的单据金额：明细合计扣除抵用券，加上物流费
                dsH.edit();
                // Example: lines summing to 100, WorthCash_ 20 and PostFee_ 10 give 90. A negative
                // WorthCash_ counts as 0.
                dsH.setValue("TOriAmount_", tOriAmount - Math.max(dsH.getDouble("WorthCash_"), 0) + dsH.getDouble("PostFee_"));
                dsH.post();

                // Renumbering runs before the security step, so security records are linked to
                // final line numbers.
                setBodyReIndex(dsB);

                // 更新防伪关联码
                if (headIn.hasValue("SecurityCode_") && headIn.hasValue("SecurityPart_")) {
                    String securityCode = headIn.getString("SecurityCode_");
                    String securityPart = headIn.getString("SecurityPart_");
                    String it = "";
                    dsB.first();
                    if (dsB.locate("PartCode_", securityPart)) { // 找到该分录
                        it = dsB.getString("It_");
                    }
                    // 更新 partsecurity
                    updateSecurityBE(tbNo, it, securityCode, securityPart, dsH.getFastDate("TBDate_").getDate(),
                            dsH.getString("CardNo_"), dsH.getString("TB_"));

                    // 其他分录按当前项次更新防伪记录
                    dsB.first();
                    // Every other line's security records are re-pointed to that line's new
                    // number.
                    while (dsB.fetch()) {
                        if (!securityPart.equals(dsB.getString("PartCode_"))) {
                            updateSecurityIt(tbNo, dsB.getString("It_"), dsB.getString("PartCode_"));
                        }
                    }
                }
                // 传递保存后的结果
                dataOut().head().copyValues(dsH.current());
                dataOut().appendDataSet(dsB);
                tx.commit();
                PushMallB2C.updateTranB2H(getSession(), dsH.current());
            } else {
                // Thrown inside the try, so the transaction is closed without commit.
                throw new RuntimeException("网络异常，请重新操作");
            }
        }
        return true;
    }

    /**
     * Sets the line number on every security row of this document and part, in both partsecurity
     * and transecurity.
     */
    private void updateSecurityIt(String tbNo, String it, String partCode) {
        // 更新 partsecurity
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s'", getCorpNo(), tbNo);
        ds.add("and PartCode_='%s'", partCode);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("BCIt_", it);
            ds.post();
        }
        // 更新 transecurity 表
        MysqlQuery ds2 = new MysqlQuery(this);
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", getCorpNo(), tbNo, partCode);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("It_", it);
            ds2.post();
        }
    }

    // 零售更新防伪码记录
    private void updateSecurityBE(String tbNo, String it, String securityCode, String securityPart, String tbDate,
                                  String cardNo, String tb) throws DataValidateException {
        // 更新 partsecurity
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();
        DataValidateException.stopRun(String.format(Lang.as("不存在此防伪码 %s！"), securityCode), ds.eof());
        ds.edit();
        ds.setValue("BCNo_", tbNo);
        ds.setValue("BCIt_", it);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        // 增加 transecurity
        MysqlQuery ds2 = new MysqlQuery(this);
        // Only existence matters here, so at most one row is read.
        ds2.setMaximum(1);
        ds2.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", getCorpNo(), tbNo);
        ds2.add("and It_=%s and SecurityCode_='%s'", it, securityCode);
        ds2.open();
        if (ds2.eof()) {
            ds2.append();
            ds2.setValue("CorpNo_", getCorpNo());
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("ObjCode_", cardNo); // 零售为会员号
            ds2.setValue("TB_", tb);
            ds2.setValue("TBNo_", tbNo);
            ds2.setValue("It_", it);
            ds2.setValue("PartCode_", securityPart);
            ds2.setValue("SecurityCode_", securityCode);
            ds2.post();
        }
    }

    // 重设明细行的项次
    private void setBodyReIndex(MysqlQuery cdsTranB) {
        // 启用重新排序时按 UID_ 倒序重排（部分帐套除外）
        boolean setTBSortAgain = SetTBSortAgain.isOn(this);
        if (setTBSortAgain) {
            if (!"171005".equals(getCorpNo()) && !"201006".equals(getCorpNo())) {
                cdsTranB.setSort("UID_ DESC");
            }
        }

        // 按照顺序递增
        cdsTranB.first();
        // Each line's It_ becomes its record number in the current order, so numbering has no gaps
        // after deletions or additions.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }


    /**
     * Synchronizes stored lines with the request by It_ and returns the sum of the saved
     * OriAmount_ values for the header total.
     */
    private double modifyBody(MysqlQuery cdsTranB, String whCode) throws DataValidateException {
        // 删除单身中已经不存在的记录
        cdsTranB.first();
        // The cursor is advanced only when the row is kept; stored lines whose It_ is absent from
        // the request are deleted, except for user 15202510, which fails instead.
        while (!cdsTranB.eof()) {
            if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {// 如果找到，则跳过
                cdsTranB.next();
            } else { // 如果找不到，则删除
                if ("15202510".equals(userCode))
                    throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许删除品项！"));
                else
                    cdsTranB.delete();
            }
        }

        // 批量改单身
        DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"),
                dataIn.size() > 500);
        double toriAmount = 0;
        dataIn.first();
        // Matching lines are edited and unknown It_ values are appended. User 15202510 may neither
        // add lines nor change quantities or prices, as validateUpdateRefuse checks.
        while (dataIn.fetch()) {
            if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {// 找到
                if ("15202510".equals(userCode)) {
                    validateUpdateRefuse(cdsTranB, dataIn);
                    cdsTranB.edit();
                } else
                    cdsTranB.edit();
            } else {// 未找到
                if ("15202510".equals(userCode))
                    throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许增加品项！"));
                else
                    cdsTranB.append();
            }

            saveBodyItem(cdsTranB, whCode);
            cdsTranB.post();
            // Uses the amount saveBodyItem recomputed, not the request's OriAmount_.
            toriAmount += cdsTranB.getDouble("OriAmount_");
        }
        return toriAmount;
    }

    /**
     * Checks every request line against the user's discount permissions; it may also set Discount_
     * to 1 on the request itself. Virtual products (except {03}) and user 15202510 skip the
     * discount checks but not the warehouse check.
     */
    private void validateDiscount() throws CusNotFindException, DataValidateException {
        double total = 0;
        TVirtualProduct vp = new TVirtualProduct();
        String cusCode = dataIn.head().getString("CusCode_");
        double discount = getCusDiscount(cusCode);
        dataIn.first();
        while (dataIn.fetch()) {
            // 如果此单是登记模式，这里进行仓别检查
            if ((whs == TWHControl.whcBody) && "".equals(dataIn.getString("CWCode_").trim()))
                throw new DataValidateException(Lang.as("单身仓别不允许为空"));

            // 虚拟商品（运费除外）及收银帐号不做折扣检查
            if ((vp.IsVirtual(dataIn.getString("PartCode_")) && !"{03}".equals(dataIn.getString("PartCode_")))
                    || "15202510".equals(userCode))
                continue;

            // 检查一个单身资料中的售价是否为0，如果为0，自动将折扣率改成1
            if ((dataIn.getDouble("Discount_") == 0) && (dataIn.getDouble("GoodUP_") == 0)) {
                dataIn.setValue("Discount_", 1);
            }
            // 没有临时优惠权限时，折扣率只能为1或客户折扣率
            if (!allowCouponInput && dataIn.getDouble("Discount_") != 1 && discount != dataIn.getDouble("Discount_"))
                throw new DataValidateException(Lang.as("您没有零售销售时给与客户临时优惠的权限，不允许执行！"));

            // 检查折扣率是否小于用户设定的最大折扣率
            if (allowMaxDiscount > 0 && allowMaxDiscount > dataIn.getDouble("Discount_")) {
                double price = new GetVipProductPrice(this).getCCPrice(cusCode, dataIn.getString("PartCode_"));
                if ((price == 0 || (price > 0 && price != dataIn.getDouble("OriUP_")))
                        && "".equals(dataIn.getString("SPNo_")) && discount != dataIn.getDouble("Discount_"))
                    throw new DataValidateException(String
                            .format(Lang.as("您当前的打折率 %s 低于系统设置的最大打折率，不允许执行！"), dataIn.getString("Discount_")));
            }

            // 累计优惠金额不得超过最大允许优惠金额
            if (allowCouponInput && allowMaxDiscountPrice > -1 && "{03}".equals(dataIn.getString("PartCode_"))) {
                total -= dataIn.getDouble("OriAmount_");
                if (total > allowMaxDiscountPrice)
                    throw new DataValidateException(
                            String.format(Lang.as("您当前的优惠累计金额%s已超出系统设置的最大允许优惠金额 %s，不允许执行！"), total,
                                    allowMaxDiscountPrice));
            }
        }
    }

    /**
     * Returns the customer's configured discount rate, used as the allowed rate in
     * validateDiscount.
     */
    private double getCusDiscount(String cusCode) throws CusNotFindException {
        CusInfoEntity entity = EntityQuery.findBatch(this, CusInfoEntity.class)
                .get(cusCode)
                .get();
        if (entity == null) {
            throw new CusNotFindException(cusCode);
        }
        return entity.getDiscount_();
    }

    /**
     * Updates the header from the request. Payment and postage fields are overwritten with the
     * head's values, and absent fields read as zero or empty.
     */
    private void saveHead(MysqlQuery cdsTranH, String whCode) throws DataValidateException {
        cdsTranH.edit();
        cdsTranH.copyRecord(headIn,
                new String[]{"TBDate_", "SalesCode_", "ManageNo_", "RecCode_", "CusCode_", "Remark_", "TOriAmount_",
                        "Logistics_", "FastMail_", "FastCorpNo_", "Tax_", "PayType_", "OrdType_", "OrderChannel_",
                        "CardNo_"});
        if ("".equals(Utils.trim(cdsTranH.getString("RecCode_")))) {
            cdsTranH.setValue("RecCode_", cdsTranH.getString("CusCode_"));
        }
        cdsTranH.setValue("WorthCash_", headIn.getDouble("WorthCash_"));// 礼券金额（最初抵扣金额）
        // 刷卡之帐号
        String bankName = "";
        // 刷卡金额 > 0
        if (headIn.getDouble("BankAmount_") > 0) {
            bankName = headIn.getString("BankName_");// 刷卡帐户无值，则取默认帐户
            if (bankName == null || "".equals(bankName)) {
                bankName = Application.getBean(BEDefaultBankAccount.class).getValue(this).trim();
            }
            if ("".equals(bankName)) {
                throw new DataValidateException(
                        "刷卡账户不能为空，请您 <a href='TFrmBankInfo'>点此</a> 设置零售默认刷卡账户或点击选择刷卡账户！");
            }
        }
        cdsTranH.setValue("BankName_", bankName);
        // 保存相关栏目资料
        cdsTranH.setValue("PayAmount_", headIn.getDouble("PayAmount_"));// 付款金额
        cdsTranH.setValue("GiveAmount_", headIn.getDouble("GiveAmount_"));// 退回金额
        cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));// 现金金额
        cdsTranH.setValue("HistAmount_", headIn.getDouble("HistAmount_"));// 历史额度
        cdsTranH.setValue("BankAmount_", headIn.getDouble("BankAmount_"));// 刷卡金额
        cdsTranH.setValue("FastAmount_", headIn.getDouble("FastAmount_"));// 代收金额
        // 因配券票面金额为商品原价，单据金额应当为扣除券后的金额
        if (cdsTranH.getDouble("WorthCash_") > 0) {
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_") - cdsTranH.getDouble("WorthCash_"));
        }
        cdsTranH.setValue("Wight_", headIn.getDouble("Wight_")); // 重量
        cdsTranH.setValue("PostFee_", headIn.getDouble("PostFee_")); // 物流费
        if (cdsTranH.getDouble("PostFee_") != 0) {
            // Postage is added to the input TOriAmount_. modify() later replaces this total with
            // one built from the lines.
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_") + cdsTranH.getDouble("PostFee_"));
        }
        // CashType_ is changed only when the head supplies a value.
        if (headIn.hasValue("CashType_")) {// 现金类型
            cdsTranH.setValue("CashType_", headIn.getInt("CashType_"));
        }

        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("WHCode_", whCode);
        String Logistics = headIn.getString("Logistics_");
        String FastMail = headIn.getString("FastMail_");
        cdsTranH.setValue("Logistics_", Logistics);
        cdsTranH.setValue("FastMail_", FastMail);
        cdsTranH.post();
    }

    /**
     * Fills the current line from the request line; the caller has already put cdsTranB into edit
     * or append and posts afterwards.
     */
    private void saveBodyItem(MysqlQuery cdsTranB, String whCode) throws DataValidateException {
        cdsTranB.setValue("CorpNo_", getCorpNo());
        cdsTranB.setValue("TBNo_", tbNo);
        cdsTranB.copyRecord(dataIn.current(),
                new String[]{"It_", "PartCode_", "CusPart_", "Desc_", "Spec_", "Unit_", "Unit1_", "GoodUP_",
                        "Discount_", "CostUP_", "UPControl_", "Remark_", "Final_"});

        // 自动检查一个单身资料中的售价是否为0，如果为0，将折扣率改成1
        if (dataIn.getDouble("Discount_") == 0 && dataIn.getDouble("GoodUP_") == 0)
            cdsTranB.setValue("Discount_", 1);

        // 如果此单是登记模式，这里进行仓别检查
        String cwCode = (whs == TWHControl.whcBody) ? dataIn.getString("CWCode_").trim() : whCode;
        if ("".equals(cwCode))
            throw new DataValidateException(Lang.as("单身仓别不允许为空"));

        cdsTranB.setValue("CWCode_", cwCode);
        if (dataIn.current().exists("AllowDiscount_")) {
            cdsTranB.setValue("AllowDiscount_", dataIn.getInt("AllowDiscount_"));
        }
        // Stock and promotion number are taken from the request as given.
        cdsTranB.setValue("CurStock_", dataIn.getDouble("CurStock_")); // 当前库存
        cdsTranB.setValue("SPNo_", dataIn.getString("SPNo_")); // 零售活动单号

        double num = dataIn.getDouble("Num_");
        double spareNum = dataIn.getDouble("SpareNum_");
        double oriAmount = dataIn.getDouble("OriAmount_");
        double oriUP = dataIn.getDouble("OriUP_");

        // Gift quantity must be 0 or the whole quantity, e.g. Num_ 5 with SpareNum_ 2 is refused.
        if ((spareNum != 0) && (spareNum != num))
            throw new DataValidateException(Lang.as("调用错误，赠品数量要么等于0，要么等于全部赠送"));
        // A non-gift line with a quantity must carry a non-zero amount.
        if (num != 0 && spareNum == 0 && oriAmount == 0) {
            throw new DataValidateException(String.format(Lang.as("%s,%s 单价为0，不允许添加"), dataIn.getString("Desc_"),
                    dataIn.getString("Spec_")));
        }
        cdsTranB.setValue("Num_", num);
        cdsTranB.setValue("OriUP_", oriUP);
        cdsTranB.setValue("SpareNum_", spareNum); // 赠品数量
        // Amount is charged on the non-gift quantity: Num_ 5, SpareNum_ 0, OriUP_ 12.5 gives 62.5;
        // an all-gift line gives 0.
        cdsTranB.setValue("OriAmount_", Utils.roundTo((num - spareNum) * oriUP, -2));

        if (dataIn.getDouble("Rate1_") != 0) {
            cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
        } else {
            cdsTranB.setValue("Rate1_", 1);
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
        }
        cdsTranB.setValue("UpdateKey_", Utils.newGuid());
    }

    /**
     * Both codes are required. The customer must exist and have SalesMode_ 1 (the message calls
     * this retail). The member card must exist, belong to that customer and not have Status_ 2
     * (the message calls this disabled).
     */
    private void validateCusVip(String cusCode, String cardNo) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("调用错误，客户代码不允许为空！"), "".equals(cusCode));
        DataValidateException.stopRun(Lang.as("调用错误，会员代码不允许为空！"), "".equals(cardNo));

        CusInfoEntity cusInfo = EntityQuery
                .findOne(this, CusInfoEntity.class, cusCode)
                .orElse(null);
        if (cusInfo == null) {
            throw new DataValidateException(Lang.as("客户代码不存在，请检查您的输入或退出系统再试一次！"));
        }

        DataValidateException.stopRun(Lang.as("该客户不是零售客户，不允许执行！"),
                cusInfo.getSalesMode_() != 1);

        VipCardEntity vipcard = EntityQuery
                .findOne(this, VipCardEntity.class, cardNo)
                .orElse(null);
        if (vipcard == null || !cusCode.equals(vipcard.getCusCode_())) {
            DataValidateException.stopRun(
                    String.format(Lang.as("当前客户 %s 与会员 %s 不匹配，零售单无法保存！"), cusCode, cardNo), true);
        }
        DataValidateException.stopRun(String.format(Lang.as("当前会员%s已停用，零售单无法保存！"), cardNo),
                vipcard.getStatus_() == 2);
    }

    // 收银人员不允许修改品项的数量、价格与金额
    private void validateUpdateRefuse(MysqlQuery cdsTranB, DataSet dataIn) throws DataValidateException {
        // Each field is compared exactly; any difference between stored and requested value fails
        // the save.
        if (cdsTranB.getDouble("Num_") != dataIn.getDouble("Num_")) {
            throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许修改品项！"));
        }
        if (cdsTranB.getDouble("SpareNum_") != dataIn.getDouble("SpareNum_")) {
            throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许修改品项！"));
        }
        if (cdsTranB.getDouble("GoodUP_") != dataIn.getDouble("GoodUP_")) {
            throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许修改品项！"));
        }
        if (cdsTranB.getDouble("Discount_") != dataIn.getDouble("Discount_")) {
            throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许修改品项！"));
        }

        if (cdsTranB.getDouble("OriUP_") != dataIn.getDouble("OriUP_")) {
            throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许修改品项！"));
        }
        if (cdsTranB.getDouble("OriAmount_") != dataIn.getDouble("OriAmount_")) {
            throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许修改品项！"));
        }
    }
}
