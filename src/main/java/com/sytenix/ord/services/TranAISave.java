/*
 * Saves a sales document of type TBType.AI, either creating a new draft in TranB2H/TranB2B or
 * updating an existing one, inside one transaction. The constructor captures the request head and
 * body, the warehouse control mode and three permission options. append and modify then share the
 * same checks: document state, the customer, the collecting company in FastCorpNo_ and the
 * discounts. The header is written through saveHead and each body row through saveBodyItem. modify
 * also syncs body rows by It_, renumbers them, recomputes TOriAmount_ and can link a security code
 * to the document, and both methods copy the saved header and body into dataOut before commit.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.options.user.AllowCouponInput;
import site.diteng.common.admin.services.options.user.AllowMaxDiscount;
import site.diteng.common.admin.services.options.user.AllowMaxDiscountPrice;
import site.diteng.common.admin.services.options.user.SetTBSortAgain;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.pdm.forms.TVirtualProduct;
import site.diteng.common.pdm.services.GetVipProductPrice;
import site.diteng.common.stock.entity.TWHControl;

public class TranAISave extends CustomService {
    /**
     * Request header and body rows; validateDiscount can rewrite Discount_ in dataIn before
     * saveBodyItem copies it.
     */
    private DataRow headIn;
    private DataSet dataIn;
    /**
     * Read from the request header; append replaces it with a generated number, and saveHead and
     * saveBodyItem write whatever it holds at that time.
     */
    private String tbNo;
    /**
     * Warehouse mode: whcNone uses a fixed label instead of the header warehouse, and whcBody
     * takes each body row's own CWCode_.
     */
    private TWHControl whs;
    private String corpNo, userCode;
    private boolean allowCouponInput;
    private double allowMaxDiscountPrice;
    private double allowMaxDiscount;

    /**
     * init runs before every other step, because each later field is read through this service
     * (dataIn, corp, user, options).
     */
    public TranAISave(CustomService owner) {
        super.init(owner, true);
        this.whs = TWHControl.getWHControl(this);
        this.headIn = this.dataIn().head();
        this.dataIn = this.dataIn();
        this.tbNo = headIn.getString("TBNo_");
        this.corpNo = getCorpNo();
        this.userCode = getUserCode();
        this.allowCouponInput = AllowCouponInput.isOn(this);
        // An unparseable option gives -1, which turns off the coupon total check in
        // validateDiscount, since that check needs a value above -1.
        this.allowMaxDiscountPrice = Utils.strToDoubleDef(Application.getBean(AllowMaxDiscountPrice.class).getValue(this), -1);
        // An unparseable option gives 0, which turns off the minimum-rate check in
        // validateDiscount, since that check needs a value above 0.
        this.allowMaxDiscount = Utils.strToDoubleDef(Application.getBean(AllowMaxDiscount.class).getValue(this), 0);
    }

    /**
     * Returns true or throws; tx.commit is reached only after the header, every body row and
     * dataOut have been written, so any earlier exception leaves the transaction uncommitted.
     */
    public boolean append() throws CusNotFindException, DataException {
        try (Transaction tx = new Transaction(this)) {
            // 收银专用账号不允许新增单据
            if ("15202510".equals(this.userCode))
                throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许增加单据！"));
            // A new document must arrive unfinalized, with Status_ 0 and no TBNo_, because the
            // number is generated further down.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的单据！"));
            } else if (headIn.getInt("Status_") != 0) {
                // 只允许保存草稿单据
                throw new DataValidateException(Lang.as("调用错误，只允许保存草稿单据！"));
            } else if (!"".equals(this.tbNo)) {
                throw new DataValidateException(Lang.as("系统暂不支持自定义单号！"));
            }
            // 检查单头仓库是否合理
            String cwCode = this.whs == TWHControl.whcNone ? Lang.as("仓库") : headIn.getString("WHCode_");
            if ("".equals(cwCode)) {
                throw new DataValidateException(Lang.as("仓别不允许为空"));
            }

            // 校验客户与代收企业
            this.validateCusCode(headIn.getString("CusCode_"));
            this.validateFastCorpNo(headIn.getString("FastCorpNo_"));
            // 判断是否允许单据最大打折率
            this.validateDiscount();

            // 获取单据编号
            tbNo = BuildTBNo.CreateOfTB(this, TBType.AI);
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // 检查单号是否存在
            cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "TranB2H", corpNo, tbNo);
            cdsTranH.open();
            if (!cdsTranH.eof())
                throw new DataValidateException(String.format(Lang.as("系统错误：自动生成的单号 %s 已存在！"), tbNo));
            // 开始查询单身数据
            cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", "TranB2B", corpNo, tbNo);
            cdsTranB.open();

            // 开始生成单据
            cdsTranH.append();
            cdsTranH.setValue("ID_", Utils.newGuid());
            cdsTranH.setValue("AppUser_", this.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            this.saveHead(cdsTranH, cwCode);
            cdsTranH.post();

            // The header is already posted here, but this throw comes before commit, so a body of
            // more than 500 rows saves nothing.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);

            // 遍历DataSet
            dataIn.first();
            while (!dataIn.eof()) {
                cdsTranB.append();
                this.saveBodyItem(cdsTranB, cwCode);
                cdsTranB.post();
                dataIn.next();
            }
            // The caller gets back the stored header, including the generated TBNo_, together with
            // all saved body rows.
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
        }
        return true;
    }

    /**
     * 代收企业需为零售
     *
     * @param fastCorpNo 代收企业代码
     */
    private void validateFastCorpNo(String fastCorpNo)
            throws DataQueryException, CusNotFindException {
        // 若代收企业为空，则不校验代收企业
        if ("".equals(fastCorpNo))
            return;
        // An empty code returns earlier, so the lookup runs only when a collecting company is
        // given; a code that is not found throws CusNotFindException.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // 代收企业也必须存在
        CusInfoEntity customer = cl.get(fastCorpNo).orElseThrow(() -> new CusNotFindException(fastCorpNo));

        // Only SalesMode_ 1 is accepted, the same rule validateCusCode applies to the customer;
        // the message shows the short name, or the code when there is none.
        if (customer.getSalesMode_() != 1)
            throw new DataQueryException(String.format(Lang.as("代收企业 %s 为批发流程，请您选择零售流程的代收企业！"),
                    cl.getOrDefault(CusInfoEntity::getShortName_, fastCorpNo)));
    }

    /**
     * Updates an existing draft given by TBNo_; returns true or throws, and commits only after
     * header, body, security links and dataOut are all done.
     */
    public boolean modify() throws TBNoNotFindException, DataException, CusNotFindException {
        try (Transaction tx = new Transaction(this)) {
            if ("".equals(this.tbNo)) {
                throw new DataValidateException(Lang.as("要保存的单号为空，保存失败！"));
            } else if (headIn.getBoolean("Final_")) {
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            } else if (headIn.getInt("Status_") != 0) {
                throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));
            }
            // The collecting company must differ from the customer code.
            if (headIn.getString("FastCorpNo_").equals(headIn.getString("CusCode_"))) {
                throw new DataValidateException(Lang.as("代收企业不能与客户代码相同"));
            }

            // 检查单头仓库是否合理
            String cwCode = this.whs == TWHControl.whcNone ? Lang.as("仓库") : headIn.getString("WHCode_");
            if ("".equals(cwCode)) {
                throw new DataValidateException(Lang.as("仓别不允许为空"));
            }

            // 校验客户与代收企业
            this.validateCusCode(headIn.getString("CusCode_"));
            this.validateFastCorpNo(headIn.getString("FastCorpNo_"));
            // 判断是否允许单据最大打折率
            this.validateDiscount();

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // 主档
            cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "TranB2H", corpNo, tbNo);
            cdsTranH.open();
            // Editing needs an existing header; TBNoNotFindException stops the save before any
            // write.
            if (cdsTranH.eof())
                throw new TBNoNotFindException(tbNo);
            cdsTranH.edit();
            this.saveHead(cdsTranH, cwCode);
            cdsTranH.post();

            // 明细档
            cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", "TranB2B", corpNo, tbNo);
            cdsTranB.open();
            // Body sync runs before renumbering, so deleted rows leave no gaps; the security
            // linking below then reads the renumbered It_ values.
            this.modifyBody(cdsTranB, cwCode, cdsTranH);
            this.setBodyReIndex(cdsTranB);

            // 传入防伪码与图号时，将防伪码关联到本单据
            if (headIn.hasValue("SecurityCode_") && headIn.hasValue("SecurityPart_")) {
                String securityCode = headIn.getString("SecurityCode_"); // 防伪标签
                String securityPart = headIn.getString("SecurityPart_"); // 图号

                // 根据图号反查，这样才有单身序号
                String it = "";
                cdsTranB.first();
                if (cdsTranB.locate("PartCode_", securityPart))
                    it = cdsTranB.getString("It_");
                this.updateSecurityAI(tbNo, it, securityCode, securityPart, cdsTranH.current());

                // 将同样的单号与序号关联起来，只需要更新其它品号
                cdsTranB.first();
                // Every other part on this document gets its line number refreshed in the security
                // tables, so they follow the renumbering done above.
                while (cdsTranB.fetch()) {
                    String tmpPartCode = cdsTranB.getString("PartCode_");
                    if (securityPart.equals(tmpPartCode))
                        continue;
                    updateSecurityIt(tbNo, cdsTranB.getString("It_"), cdsTranB.getString("PartCode_"));
                }
            }
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
        }
        return true;
    }

    // 更新同样的单号之间的序号
    private void updateSecurityIt(String tbNo, String it, String partCode) {
        // Updates every partsecurity row linked to this document and part code, not just the first
        // one.
        MysqlQuery ds = new MysqlQuery(this);

        // partsecurity
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and AGNo_='%s'", getCorpNo(), tbNo);
        ds.add("and PartCode_='%s'", partCode);
        ds.open();

        while (ds.fetch()) {
            ds.edit();
            ds.setValue("AGIt_", it);
            ds.post();
        }

        // transecurity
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

    // 将防伪码关联到本单据
    private void updateSecurityAI(String tbNo, String it, String securityCode, String securityPart, DataRow dsH) throws DataValidateException {
        // Finds the security code record for this company; an unknown code throws before anything
        // is written.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();

        DataValidateException.stopRun(String.format(Lang.as("不存在此防伪码 %s！"), securityCode), ds.eof());
        // Only the first matching record is edited and bound to this document and line.
        ds.edit();
        ds.setValue("AGNo_", tbNo);
        ds.setValue("AGIt_", it);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        // 不存在时新增单据防伪码记录
        MysqlQuery ds2 = new MysqlQuery(this);
        // A single row is enough to tell whether this document, line and code are already
        // recorded, which keeps repeated saves from adding duplicates.
        ds2.setMaximum(1);
        ds2.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", corpNo, tbNo);
        ds2.add("and It_='%s' and SecurityCode_='%s'", it, securityCode);
        ds2.open();

        if (ds2.eof()) {
            ds2.append();
            ds2.setValue("CorpNo_", corpNo);
            // Date, object code (taken from the header's CardNo_) and type are copied from the
            // saved header row passed in as dsH.
            ds2.setValue("TBDate_", dsH.getString("TBDate_"));
            ds2.setValue("ObjCode_", dsH.getString("CardNo_"));
            ds2.setValue("TB_", dsH.getString("TB_"));
            ds2.setValue("TBNo_", tbNo);
            ds2.setValue("It_", it);
            ds2.setValue("PartCode_", securityPart);
            ds2.setValue("SecurityCode_", securityCode);
            ds2.post();
        }
    }

    // 重新给它Reindex
    private void setBodyReIndex(MysqlQuery cdsTranB) {
        // With SetTBSortAgain on, rows are ordered by UID_ descending before numbering, so with
        // UID_ 10, 11 and 12 the row with 12 takes the first position and 10 the last.
        boolean setTBSortAgain = SetTBSortAgain.isOn(this);
        if (setTBSortAgain)
            cdsTranB.setSort(new String[]{"UID_ DESC"});
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            // It_ becomes the row's current position from recNo(), which gives contiguous line
            // numbers after deletions.
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    // 判断是否允许单据内打折
    private void validateDiscount() throws CusNotFindException {
        // Sums the amounts of "{03}" rows with their sign flipped; for example two such rows with
        // OriAmount_ -30 and -50 give 30, then 80.
        double total = 0;
        TVirtualProduct vp = new TVirtualProduct();
        String cusCode = dataIn.head().getString("CusCode_");
        // The customer's standing discount; a line with the same rate passes the permission checks
        // below.
        double discount = this.getCusDiscount(cusCode);
        dataIn.first();
        while (dataIn.fetch()) {
            // In whcBody mode each row needs its own warehouse, and this is checked before the
            // other rules can skip the row.
            if (this.whs == TWHControl.whcBody
                    && "".equals(dataIn.getString("CWCode_").trim())) {
                throw new RuntimeException(Lang.as("单身仓别不允许为空"));
            }
            // 虚拟品号不校验
            if (vp.IsVirtual(dataIn.getString("PartCode_"))
                    && !"{03}".equals(dataIn.getString("PartCode_")))
                continue;
            // 收银员不校验
            if ("15202510".equals(this.userCode))
                continue;
            // 未给折扣与单价时，默认折扣为1
            if (dataIn.getDouble("Discount_") == 0 && dataIn.getDouble("GoodUP_") == 0) {
                dataIn.setValue("Discount_", 1);
            }
            // 无临时优惠权限时，不允许改动折扣
            if (!this.allowCouponInput && dataIn.getDouble("Discount_") != 1
                    && discount != dataIn.getDouble("Discount_")) {
                throw new RuntimeException(Lang.as("您没有零售销售时给与客户临时优惠的权限，不允许执行！"));
            }
            // 如果单身打折率比允许的折扣率小，则不允许保存
            if (this.allowMaxDiscount > 0 && this.allowMaxDiscount > dataIn.getDouble("Discount_")) {
                // 未走特批且折扣与客户折扣不同时，不允许保存
                GetVipProductPrice vipPrice = new GetVipProductPrice(this);
                double price = vipPrice.getCCPrice(cusCode, dataIn.getString("PartCode_"));
                // The row passes if a positive VIP price equals OriUP_, if SPNo_ is filled, or if
                // the rate equals the customer's rate; otherwise it throws.
                if (price == 0
                        || price > 0 && price != dataIn.getDouble("OriUP_")) {
                    if ("".equals(dataIn.getString("SPNo_"))) {
                        if (discount != dataIn.getDouble("Discount_")) {
                            throw new RuntimeException(String.format(Lang.as(
                                    "您当前的打折率 %s 低于系统设置的最大打折率，不允许执行！"), dataIn.getString("Discount_")));
                        }
                    }
                }
            }
            // 当优惠时判断是否允许打折金额
            if (this.allowCouponInput && this.allowMaxDiscountPrice > -1) {
                if ("{03}".equals(dataIn.getString("PartCode_"))) {
                    total -= dataIn.getDouble("OriAmount_");
                    if (total > this.allowMaxDiscountPrice) {
                        throw new RuntimeException(String.format(Lang.as(
                                "您当前的优惠累计金额%s已超出系统设置的最大允许优惠金额 %s，不允许执行！"), total, this.allowMaxDiscountPrice));
                    }
                }
            }
        }
    }

    // 获取客户打折率
    private double getCusDiscount(String cusCode) throws CusNotFindException {
        // Reads the customer's discount rate from the batch cache of customer records.
        CusInfoEntity entity = EntityQuery.findBatch(this, CusInfoEntity.class)
                .get(cusCode).get();
        if (entity == null)
            throw new CusNotFindException(cusCode);
        return entity.getDiscount_();
    }

    // 保存单头
    private void saveHead(MysqlQuery cdsTranH, String cwCode) {
        // Fills a header row for both new and edited documents; the caller handles append or edit
        // and post.
        cdsTranH.setValue("CorpNo_", corpNo);
        cdsTranH.copyRecord(headIn, new String[]{"TBDate_", "CusCode_", "RecCode_", "SalesCode_", "ManageNo_",
                "Remark_", "Status_", "Currency_", "ExRate_", "TOriAmount_", "Logistics_", "FastMail_",
                "BankName_", "FastCorpNo_", "Final_", "Tax_", "CusBGNo_", "PayType_", "CashAmount_", "CardNo_"});
        // 若收款客户代码为空时，取客户代码
        if ("".equals(Utils.trim(cdsTranH.getString("RecCode_"))))
            cdsTranH.setValue("RecCode_", cdsTranH.getString("CusCode_"));

        cdsTranH.setValue("TB_", TBType.AI.name());
        // Uses the field tbNo, the generated number in append and the request number in modify.
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("WorthCash_", headIn.getDouble("WorthCash_")); // 购物券金额
        cdsTranH.setValue("HistAmount_", headIn.getDouble("HistAmount_"));
        cdsTranH.setValue("BankAmount_", headIn.getDouble("BankAmount_"));
        cdsTranH.setValue("FastAmount_", headIn.getDouble("FastAmount_")); // 扫付金额
        cdsTranH.setValue("ERPControl_", 0);// 是否是由服务厂ERP维护
        cdsTranH.setValue("Profit_", 0);// 成本是否维护 0:不维护、1：维护
        cdsTranH.setValue("WHCode_", cwCode);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // A new key on every save, so each write is marked as a distinct update.
        cdsTranH.setValue("UpdateKey_", Utils.newGuid());
    }

    // 保存单身
    private void modifyBody(MysqlQuery cdsTranB, String whCode, MysqlQuery cdsTranH) throws DataValidateException {

        // 以dataIn为主健，将多的数据删除
        cdsTranB.first();
        // Deletes stored rows whose It_ is missing from the request; delete is not followed by
        // next, so the cursor only moves on when a row is kept.
        while (!cdsTranB.eof()) {
            // 如果能找到相符的就往下，否则就移除此笔资料
            if (dataIn.locate("It_", cdsTranB.getInt("It_")))
                cdsTranB.next();
            else {
                // 收银专用账号不允许删除品项
                if ("15202510".equals(this.userCode))
                    throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许删除品项！"));
                cdsTranB.delete();
            }
        }
        // This limit check comes after deletions but before any writes of request rows, and a
        // throw here prevents commit.
        DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);

        // 再将所有字段进行更新
        double toriAmount = 0.0;
        dataIn.first();
        while (dataIn.fetch()) {
            // 如果数据库有就修改，否则新增
            if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                // 收银专用账号不允许修改品项
                if ("15202510".equals(this.userCode))
                    this.validateUpdateRefuse(cdsTranB, dataIn);
                cdsTranB.edit();
                this.saveBodyItem(cdsTranB, whCode);
                cdsTranB.post();
            } else {
                // 收银专用账号不允许增加品项
                if ("15202510".equals(this.userCode))
                    throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许增加品项！"));
                cdsTranB.append();
                this.saveBodyItem(cdsTranB, whCode);
                cdsTranB.post();
            }
            // The header total is rebuilt from the saved rows, replacing the TOriAmount_ copied
            // from the request; rows of 100 and 50 give 150.
            toriAmount += cdsTranB.getDouble("OriAmount_");
        }
        cdsTranH.edit();
        cdsTranH.setValue("TOriAmount_", toriAmount); // 保存单头总金额
        cdsTranH.post();
    }

    // 校验品项的数量、单价、折扣与金额是否被修改
    private void validateUpdateRefuse(MysqlQuery cdsTranB, DataSet dataIn) throws DataValidateException {
        // Any change to quantity, spare quantity, unit price, discount, original unit price or
        // amount is refused; values are compared as exact doubles.
        if (cdsTranB.getDouble("Num_") != dataIn.getDouble("Num_"))
            throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许修改品项！"));

        if (cdsTranB.getDouble("SpareNum_") != dataIn.getDouble("SpareNum_"))
            throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许修改品项！"));

        if (cdsTranB.getDouble("GoodUP_") != dataIn.getDouble("GoodUP_"))
            throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许修改品项！"));

        if (cdsTranB.getDouble("Discount_") != dataIn.getDouble("Discount_"))
            throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许修改品项！"));

        if (cdsTranB.getDouble("OriUP_") != dataIn.getDouble("OriUP_"))
            throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许修改品项！"));

        if (cdsTranB.getDouble("OriAmount_") != dataIn.getDouble("OriAmount_"))
            throw new DataValidateException(Lang.as("此帐号为收银人员专用，不允许修改品项！"));
    }

    // 保存单身
    private void saveBodyItem(MysqlQuery cdsTranB, String whCode) throws DataValidateException {
        cdsTranB.setValue("CorpNo_", this.corpNo);
        cdsTranB.setValue("TBNo_", tbNo);
        // Copies line fields from the current dataIn row, so the caller must position dataIn on
        // the matching row first.
        cdsTranB.copyRecord(dataIn.current(), new String[]{"It_", "PartCode_", "CusPart_", "Desc_",
                "Spec_", "Unit_", "Unit1_", "Num_", "SpareNum_", "GoodUP_", "Discount_",
                "OriUP_", "OriAmount_", "UPControl_", "Remark_", "Final_", "CusBGNo_", "CusBGIt_"});
        // Without a secondary unit rate, Rate1_ becomes 1 and Num1_ equals Num_; for example Num_
        // 5 gives Num1_ 5.
        if (dataIn.getDouble("Rate1_") != 0) {
            cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
        } else {
            cdsTranB.setValue("Rate1_", 1);
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
        }
        // In whcBody mode the row's trimmed warehouse is used, otherwise the header warehouse
        // passed in; either one must be non-empty.
        String cwCode = this.whs == TWHControl.whcBody ? dataIn.getString("CWCode_").trim() : whCode;
        if ("".equals(cwCode))
            throw new DataValidateException(Lang.as("单身仓别不允许为空"));
        cdsTranB.setValue("CWCode_", cwCode);
        // AllowDiscount_ is written only when the request row has that column, so an edited row
        // otherwise keeps its stored value.
        if (dataIn.current().exists("AllowDiscount_"))
            cdsTranB.setValue("AllowDiscount_", dataIn.getInt("AllowDiscount_")); // 允许折扣
        cdsTranB.setValue("SPNo_", dataIn.getString("SPNo_"));
        // Unit cost is reset to 0 on every save of a row.
        cdsTranB.setValue("CostUP_", 0); // 成本单价
        cdsTranB.setValue("UpdateKey_", Utils.newGuid());
    }

    /**
     * 验证客户代码与客户类型
     *
     * @param cusCode 客户代码
     * @throws DataValidateException 若查询器无法根据传入的客户代码检测到客户信息，则抛出此异常，提示用户客户代码不存在并提供修正建议
     *                               若检测到客户类型不是零售客户，则抛出此异常，提示用户客户类型为非零售类型
     */
    private void validateCusCode(String cusCode) throws DataValidateException {
        // Reads the customer by company and code; a missing record or a SalesMode_ other than 1
        // stops the save.
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select Code_,SalesMode_ from %s where CorpNo_=N'%s' and Code_=N'%s'",
                "cusinfo", corpNo, cusCode);
        cdsCus.open();
        if (cdsCus.eof())
            throw new DataValidateException(Lang.as("客户代码不存在，请检查您的输入或退出系统再试一次！"));
        // 校验客户类型，目前 AI 只能是零售客户
        if (cdsCus.getInt("SalesMode_") != 1)
            throw new DataValidateException(Lang.as("该客户不是零售客户，不允许执行！"));
    }
}
