/*
 * Collects and stores logistics options for one document number, kept as one
 * LogisticsOptionsEntity row per field code. The three init methods each assemble a DataRow: a
 * Tranb1h head, an OrdHead or a PurHead supplies its lines, and those line weights give the
 * tonnage and price. The receiver comes from the customer's Mongo receiving_ list or the company
 * depart address, and the sender comes from the supplier of the head's template. Each init method
 * then hands that row to saveLoginsics. saveLoginsics inserts missing codes and updates changed
 * ones, can append the sender or receiver address to other stores, and sends a notice to the sales
 * code when status_ becomes "已卸货".
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.EntityHelper;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;

import com.sytenix.admin.services.TAppLogistics;

import jakarta.persistence.Column;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.LogisticsOptionsEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.SvrCorpLoginsics;
import site.diteng.common.crm.entity.BusinessTemplateHeadEntity;
import site.diteng.common.crm.services.TAppCusInfo;
import site.diteng.common.my.utils.sender.MVNoticeSender;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.Tranb1bEntity;
import site.diteng.common.stock.entity.Tranb1hEntity;
import site.diteng.trade.api.ApiPlatformLoginsics;

/**
 * Prototype scope makes each Spring lookup get a new instance; the class keeps no fields, so calls
 * share state only through the database and Mongo.
 */
@Description("对接平台物流")
@Component
@Scope("prototype")
public class SvrPlatformLoginsics implements ApiPlatformLoginsics {

    /**
     * 下载物流信息
     */
    @Override
    @DataValidate(value = "tb_no_", name = "单号不允许为空")
    public DataSet download(IHandle handle, DataRow headIn) {
        // Loads every option row stored for the document number, whatever its code.
        EntityMany<LogisticsOptionsEntity> open = EntityMany.open(handle, LogisticsOptionsEntity.class,
                sql -> sql.eq("tb_no_", headIn.getString("tb_no_"))
        );
        DataSet dataOut = new DataSet();
        // Each row becomes one head field named by its code, so the caller receives a flat
        // code-to-value record; with no rows the head is empty but the result is still ok.
        open.forEach(item -> dataOut.head().setValue(item.getCode_(), item.getValue_()));
        return dataOut.setOk();
    }

    /**
     * Initialises options for a Tranb1h document only once: any stored option row for tb_no_ makes
     * it return ok without touching anything.
     */
    @DataValidate(value = "tb_no_", name = "单号不允许为空")
    public DataSet bcInitInfo(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // 物流信息存检
        var tbNo = headIn.getString("tb_no_");
        var logistics = EntityMany.open(handle, LogisticsOptionsEntity.class,
                sql -> sql.eq("tb_no_", tbNo)
        );
        if (logistics.isPresent()) {
            return dataOut.setOk();
        }

        // 获取客户收货地址
        TAppCusInfo asses = SpringBean.get(TAppCusInfo.class);
        // Runs before the Mongo customer query further down; its returned DataSet is not examined
        // here.
        asses.downloadReceiving(handle, DataRow.of("CusCode_", headIn.getString("CusCode_")));

        // Collects every value for saveLoginsics; keys never set here are still created as options
        // there.
        var row = new DataRow();
        row.setValue("tb_no_", headIn.getString("tb_no_"));

        // 单头数据
        EntityOne<Tranb1hEntity> entityOne = EntityOne.open(handle, Tranb1hEntity.class, tbNo);
        // With no Tranb1h head there is nothing to copy, so nothing is saved and the call still
        // succeeds.
        if (entityOne.isEmpty()) {
            return dataOut.setOk();
        }

        // 总吨数、货物单价
        EntityMany<Tranb1bEntity> bodyEntity = EntityMany.open(handle, Tranb1bEntity.class, tbNo);
        if (bodyEntity.isPresent()) {
            BatchCache<PartinfoEntity> batch = EntityQuery.findBatch(handle, PartinfoEntity.class);

            // Sums part weight times quantity over all lines; lines whose part is unknown or has a
            // null weight add nothing.
            double totalWeight = 0;
            for (var ordBodyEntity : bodyEntity) {
                var part = batch.get(ordBodyEntity.getPartCode_());
                if (part.isPresent() && part.get().getWeight_() != null) {
                    totalWeight += part.get().getWeight_() * ordBodyEntity.getNum_();
                }
            }
            if (totalWeight > 0) {
                // Divides by 1000 and rounds with scale -2, i.e. two decimals: weights 25 and 40
                // with quantities 10 and 5 give 450, stored as 0.45. A zero sum leaves total_
                // unset.
                row.setValue("total_", Utils.roundTo((double) totalWeight / 1000, -2));
            }

            // 第一条数据金额
            Tranb1bEntity tran0 = bodyEntity.get(0);
            var part = batch.get(tran0.getPartCode_());
            if (part.isPresent() && part.get().getWeight_() != null) {
                // Weight × quantity × unit price ÷ 1000, rounded: weight 25, quantity 10, price
                // 300 gives 75.0. Without a weight the plain unit price is stored instead.
                double cargoUnitPrice = Utils.roundTo(part.get().getWeight_() * tran0.getNum_() * tran0.getGoodUP_() / 1000, -2);
                row.setValue("cargo_unit_price_", cargoUnitPrice);
            } else {
                row.setValue("cargo_unit_price_", tran0.getGoodUP_());
            }
        }

        Tranb1hEntity tranb1h = entityOne.get();
        // 收货人、手机号、收货地址自动转运单地址
        if (Utils.isNotEmpty(tranb1h.getAddress_())) {
            row.setValue("receive_name_", tranb1h.getContact_());
            row.setValue("receive_phone_", tranb1h.getTel_());
            row.setValue("receive_detail_", tranb1h.getAddress_());

            row.setValue("logistics_name_", tranb1h.getLogistics_());
            row.setValue("arrange_no_", tranb1h.getFastMail_());
        } else {
            MongoQuery mongo = new MongoQuery(handle);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s'", handle.getCorpNo());
            // CusCode_ is passed through Utils.safeString before being formatted into the query
            // text.
            mongo.add("and cusCode_='%s'", Utils.safeString(headIn.getString("CusCode_")));
            mongo.open();

            DataSet dataSet = new DataSet();
            // No customer document or no receiving_ child leaves dataSet empty, so the receiver
            // fields below are skipped.
            if (mongo.size() > 0) {
                if (mongo.current().hasValue("receiving_")) {
                    dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                }
            }
            if (dataSet.size() > 0) {
                dataSet.first();
                row.setValue("receive_name_", dataSet.getString("contact_"));
                row.setValue("receive_phone_", dataSet.getString("mobile_"));
                row.setValue("destination_", dataSet.getString("destination_"));
                row.setValue("receive_detail_", dataSet.getString("receive_detail_"));
                row.setValue("receive_lonlat_", dataSet.getString("receive_lonlat_"));
                row.setValue("receive_address_code_", dataSet.getString("code_"));
            }
        }

        // The condition tests the head's carrier while the lookup and stored name come from the
        // request's logistics_name_; the name and FastCode_ are written only when the lookup
        // succeeds with a record.
        if (Utils.isNotEmpty(tranb1h.getLogistics_())) {
            DataSet logisticsFound = SpringBean.get(TAppLogistics.class).searchLogisticsForCheck(handle, DataRow.of("Name_", headIn.getString("logistics_name_")));
            if (logisticsFound.isOk() && logisticsFound.size() > 0) {
                row.setValue("logistics_name_", headIn.getString("logistics_name_"));
                row.setValue("logistics_code_", logisticsFound.getString("FastCode_"));
            }
        }

        // Saving comes before the remote call, so a save failure returns early and setLogistics is
        // never reached.
        dataOut = saveLoginsics(handle, row);
        if (dataOut.isFail()) {
            return dataOut;
        }

        // 请求BC设置物流信息
        DataRow tranBCHeadIn = new DataRow();
        tranBCHeadIn.setValue("TBNo_", row.getString("tb_no_"));
        tranBCHeadIn.setValue("FastMail_", row.getString("arrange_no_"));
        tranBCHeadIn.setValue("Logistics_", row.getString("logistics_name_"));
        tranBCHeadIn.setValue("FreightWay_", row.getString("carry_type_"));
        // Strips the backslash separators from destination_ and appends the detail: "A\B\C" plus
        // "No.5" becomes "ABCNo.5". carry_type_ is not set anywhere in this method.
        tranBCHeadIn.setValue("Address_", String.format("%s%s", row.getString("destination_").replaceAll("\\\\", ""), row.getString("receive_detail_")));
        tranBCHeadIn.setValue("Contact_", row.getString("receive_name_"));
        tranBCHeadIn.setValue("Tel_", row.getString("receive_phone_"));
        var svr = TradeServices.TAppTranBC.setLogistics.callLocal(handle, tranBCHeadIn);
        // The options are already posted at this point; the remote message is attached to the
        // saved output.
        if (svr.isFail()) {
            return dataOut.setMessage(svr.message());
        }
        return dataOut.setOk();
    }

    /**
     * 根据单号获取信息
     */
    @DataValidates({
            // Both values are required because CusCode_ selects the customer's Mongo receiving
            // list.
            @DataValidate(value = "tb_no_", name = "单号不允许为空"),
            @DataValidate(value = "CusCode_", name = "客户代码不允许为空"),
    })
    public DataSet odInitInfo(IHandle handle, DataRow headIn) {
        // Initialises options for an order. When options already exist it refreshes only the
        // sender block, and only if the order's template number differs from the stored one.
        DataSet dataOut = new DataSet();
        // 物流信息存检
        var tbNo = headIn.getString("tb_no_");

        var logistics = EntityMany.open(handle, LogisticsOptionsEntity.class,
                sql -> sql.eq("tb_no_", tbNo)
        );
        // 订货单数据
        EntityOne<OrdHeadEntity> entityOne = EntityOne.open(handle, OrdHeadEntity.class, tbNo);
        if (entityOne.isEmpty()) {
            return dataOut.setOk();
        }
        OrdHeadEntity ordh = entityOne.get();

        var row = new DataRow();
        row.setValue("tb_no_", headIn.getString("tb_no_"));
        // Loading every stored value into row first means saveLoginsics sees unchanged values as
        // equal and posts only the changed template and sender fields.
        if (logistics.isPresent()) {
            // 物流信息
            logistics.forEach(item -> row.setValue(item.getCode_(), item.getValue_()));
            // 发货表模版编号对比
            if (Utils.isNotEmpty(ordh.getTemplateNo_()) && !ordh.getTemplateNo_().equals(row.getString("template_no_"))) {
                // The new template number is taken from the order head that triggered the
                // comparison.
                row.setValue("template_no_", ordh.getTemplateNo_());
                // When the template or its supplier cannot be resolved, initDepart adds nothing
                // and only template_no_ changes.
                initDepart(handle, ordh.getTemplateNo_(), row);
                dataOut = saveLoginsics(handle, row);
                if (dataOut.isFail()) {
                    return dataOut;
                }
            }
            // Also reached when the template matches, so repeat calls with an unchanged template
            // write nothing.
            return dataOut.setOk();
        }

        // First-time path: the sender comes from the template's supplier before the receiver and
        // weight data are gathered.
        if (Utils.isNotEmpty(ordh.getTemplateNo_())) {
            initDepart(handle, ordh.getTemplateNo_(), row);
        }
        // 获取客户收货地址
        TAppCusInfo asses = SpringBean.get(TAppCusInfo.class);
        asses.downloadReceiving(handle, DataRow.of("CusCode_", headIn.getString("CusCode_")));

        // 总吨数、货物单价
        EntityMany<OrdBodyEntity> bodyEntity = EntityMany.open(handle, OrdBodyEntity.class, tbNo);
        if (bodyEntity.isPresent()) {
            BatchCache<PartinfoEntity> batch = EntityQuery.findBatch(handle, PartinfoEntity.class);

            double totalWeight = 0;
            for (var ordBodyEntity : bodyEntity) {
                var part = batch.get(ordBodyEntity.getPartCode_());
                if (part.isPresent() && part.get().getWeight_() != null) {
                    totalWeight += part.get().getWeight_() * ordBodyEntity.getNum_();
                }
            }
            if (totalWeight > 0) {
                row.setValue("total_", Utils.roundTo((double) totalWeight / 1000, -2));
            }

            // 第一条数据金额
            OrdBodyEntity tran0 = bodyEntity.get(0);
            var part = batch.get(tran0.getPartCode_());
            if (part.isPresent() && part.get().getWeight_() != null) {
                double cargoUnitPrice = Utils.roundTo(part.get().getWeight_() * tran0.getNum_() * tran0.getGoodUP_() / 1000, -2);
                row.setValue("cargo_unit_price_", cargoUnitPrice);
            } else {
                row.setValue("cargo_unit_price_", tran0.getGoodUP_());
            }
        }

        // 收货人、手机号、收货地址
        MongoQuery mongo = new MongoQuery(handle);
        mongo.add("select * from %s", MongoTable.getCusInfo());
        mongo.add("where corpNo_='%s'", handle.getCorpNo());
        mongo.add("and cusCode_='%s'", Utils.safeString(headIn.getString("CusCode_")));
        mongo.open();

        DataSet dataSet = new DataSet();
        if (mongo.size() > 0) {
            if (mongo.current().hasValue("receiving_")) {
                dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
            }
        }

        // With no address code on the order the first receiving_ entry is used; otherwise the
        // entry whose code_ matches is located, and no match leaves the receiver fields unset.
        if (Utils.isEmpty(ordh.getAddressCode_()) && dataSet.size() > 0) {
            dataSet.first();
            row.setValue("receive_name_", dataSet.getString("contact_"));
            row.setValue("receive_phone_", dataSet.getString("mobile_"));
            row.setValue("destination_", dataSet.getString("destination_"));
            row.setValue("receive_detail_", dataSet.getString("receive_detail_"));
            row.setValue("receive_lonlat_", dataSet.getString("receive_lonlat_"));
            row.setValue("receive_address_code_", dataSet.getString("code_"));
        } else {
            if (dataSet.size() > 0 && dataSet.locate("code_", ordh.getAddressCode_())) {
                row.setValue("receive_name_", dataSet.getString("contact_"));
                row.setValue("receive_phone_", dataSet.getString("mobile_"));
                row.setValue("destination_", dataSet.getString("destination_"));
                row.setValue("receive_detail_", dataSet.getString("receive_detail_"));
                row.setValue("receive_lonlat_", dataSet.getString("receive_lonlat_"));
                row.setValue("receive_address_code_", dataSet.getString("code_"));
            }
        }

        // The order's FastMail_ becomes the waybill number only when it is non-empty.
        if (Utils.isNotEmpty(ordh.getFastMail_())) {
            row.setValue("arrange_no_", ordh.getFastMail_());
        }

        if (Utils.isNotEmpty(ordh.getLogistics_())) {
            // Unlike bcInitInfo, this lookup and the stored name both use the order's own
            // Logistics_.
            DataSet logisticsFound = SpringBean.get(TAppLogistics.class).searchLogisticsForCheck(handle, DataRow.of("Name_", ordh.getLogistics_()));
            if (logisticsFound.isOk() && logisticsFound.size() > 0) {
                row.setValue("logistics_name_", ordh.getLogistics_());
                row.setValue("logistics_code_", logisticsFound.getString("FastCode_"));
            }
        }

        dataOut = saveLoginsics(handle, row);
        if (dataOut.isFail()) {
            return dataOut;
        }

        // 同步单据信息
        entityOne.update(item -> {
            item.setLogistics_(row.getString("logistics_name_"));
            item.setAddressCode_(row.getString("receive_address_code_"));
        });

        return dataOut.setOk();
    }


    /**
     * 根据单号获取信息
     */
    @DataValidate(value = "tb_no_", name = "单号不允许为空")
    public DataSet daInitInfo(IHandle handle, DataRow headIn) {
        // Initialises options for a purchase document. It has the same existing-options and
        // template handling as odInitInfo, but the receiver is the company's own address and the
        // head is not updated afterwards.
        DataSet dataOut = new DataSet();
        // 物流信息存检
        var tbNo = headIn.getString("tb_no_");

        var logistics = EntityMany.open(handle, LogisticsOptionsEntity.class,
                sql -> sql.eq("tb_no_", tbNo)
        );
        // 采购单数据
        EntityOne<PurHeadEntity> entityOne = EntityOne.open(handle, PurHeadEntity.class, tbNo);
        if (entityOne.isEmpty()) {
            return dataOut.setOk();
        }
        PurHeadEntity purEntity = entityOne.get();

        var row = new DataRow();
        row.setValue("tb_no_", headIn.getString("tb_no_"));
        if (logistics.isPresent()) {
            // 物流信息
            logistics.forEach(item -> row.setValue(item.getCode_(), item.getValue_()));
            // 发货表模版编号对比
            if (Utils.isNotEmpty(purEntity.getTemplateNo_()) && !purEntity.getTemplateNo_().equals(row.getString("template_no_"))) {
                row.setValue("template_no_", purEntity.getTemplateNo_());
                initDepart(handle, purEntity.getTemplateNo_(), row);
                dataOut = saveLoginsics(handle, row);
                if (dataOut.isFail()) {
                    return dataOut;
                }
            }
            return dataOut.setOk();
        }

        if (Utils.isNotEmpty(purEntity.getTemplateNo_())) {
            initDepart(handle, purEntity.getTemplateNo_(), row);
        }

        // 总吨数、货物单价
        EntityMany<PurBodyEntity> bodyEntity = EntityMany.open(handle, PurBodyEntity.class, tbNo);
        if (bodyEntity.isPresent()) {
            BatchCache<PartinfoEntity> batch = EntityQuery.findBatch(handle, PartinfoEntity.class);

            double totalWeight = 0;
            for (var ordBodyEntity : bodyEntity) {
                var part = batch.get(ordBodyEntity.getPartCode_());
                if (part.isPresent() && part.get().getWeight_() != null) {
                    totalWeight += part.get().getWeight_() * ordBodyEntity.getNum_();
                }
            }
            if (totalWeight > 0) {
                row.setValue("total_", Utils.roundTo((double) totalWeight / 1000, -2));
            }

            // 第一条数据金额
            PurBodyEntity tran0 = bodyEntity.get(0);
            var part = batch.get(tran0.getPartCode_());
            if (part.isPresent() && part.get().getWeight_() != null) {
                double cargoUnitPrice = Utils.roundTo(part.get().getWeight_() * tran0.getNum_() * tran0.getGoodUP_() / 1000, -2);
                row.setValue("cargo_unit_price_", cargoUnitPrice);
            } else {
                row.setValue("cargo_unit_price_", tran0.getGoodUP_());
            }
        }

        // 收货信息取本公司物流地址
        SvrCorpLoginsics svrDepart = SpringBean.get(SvrCorpLoginsics.class);
        // Reads the company address with an empty filter and uses the result's current record; an
        // empty result leaves the receiver fields unset.
        DataSet download = svrDepart.downloadDepart(handle, DataRow.of());
        if (download.size() > 0) {
            row.setValue("receive_name_", download.getString("name_"));
            row.setValue("receive_phone_", download.getString("phone_"));
            row.setValue("destination_", download.getString("depart_"));
            row.setValue("receive_detail_", download.getString("detail_"));
            row.setValue("receive_lonlat_", download.getString("lonlat_"));
            row.setValue("receive_address_code_", download.getString("code_"));
        }

        dataOut = saveLoginsics(handle, row);
        if (dataOut.isFail()) {
            return dataOut;
        }
        return dataOut.setOk();
    }

    /**
     * Fills the send_ fields from the supplier linked to a business template; a missing template,
     * empty supplier code or missing supplier each return without changing row.
     */
    private void initDepart(IHandle handle, String templateNo, DataRow row) {
        // 获取供应商编码
        BatchCache<BusinessTemplateHeadEntity> findBatch = EntityQuery.findBatch(handle, BusinessTemplateHeadEntity.class);
        Optional<BusinessTemplateHeadEntity> optional = findBatch.get(templateNo);
        if (optional.isEmpty()) return;
        String supCode = optional.get().getSup_code_();
        if (Utils.isEmpty(supCode)) return;

        Optional<SupInfoEntity> supEntity = EntityQuery.findOne(handle, SupInfoEntity.class, supCode);
        if (supEntity.isEmpty()) return;
        var supInfo = supEntity.get();
        // A missing contact becomes an empty string.
        String name = supInfo.getContact_().orElse("");
        String phone = supInfo.getMobile_();
        String depart = "";
        // Joins the non-empty Area1_ to Area4_ with backslashes: "P", empty, "C", "D" gives
        // "P\C\D". An empty Area1_ with Area2_ "X" gives "\X".
        if (Utils.isNotEmpty(supInfo.getArea1_())) {
            depart = supInfo.getArea1_();
        }
        if (Utils.isNotEmpty(supInfo.getArea2_())) {
            depart = depart + "\\" + supInfo.getArea2_();
        }
        if (Utils.isNotEmpty(supInfo.getArea3_())) {
            depart = depart + "\\" + supInfo.getArea3_();
        }
        if (Utils.isNotEmpty(supInfo.getArea4_())) {
            depart = depart + "\\" + supInfo.getArea4_();
        }
        String detail = supInfo.getArea5_();
        // Stored as "longitude,latitude" in a single string.
        String lonlat = String.format("%s,%s", supInfo.getLongitude_(), supInfo.getLatitude_());

        row.setValue("send_name_", name);
        row.setValue("send_phone_", phone);
        row.setValue("depart_", depart);
        row.setValue("send_detail_", detail);
        row.setValue("send_lonlat_", lonlat);
    }

    /**
     * 存储物流信息
     */
    @Override
    @DataValidate(value = "tb_no_", name = "单号不允许为空")
    public DataSet saveLoginsics(IHandle handle, DataRow headIn) {
        // Upserts one option row per LoginsicsEntity field for the document. Existing rows change
        // only when headIn carries the code with a different value; missing codes are always
        // inserted, using headIn's value for that code.
        var tbNo = headIn.getString("tb_no_");
        var logistics = EntityMany.open(handle, LogisticsOptionsEntity.class,
                sql -> sql.eq("tb_no_", tbNo)
        );

        // 货物卸货后自动通知
        boolean msgNotification = false;
        // code_ 与实体映射
        var map = logistics.map(LogisticsOptionsEntity::getCode_);
        // 物流信息默认传值
        var loginsicsMap = LoginsicsEntity.getMap();
        // The set of codes comes from the declared fields, so a new field in LoginsicsEntity
        // creates a new option row on each document's next save.
        for (String code : loginsicsMap.keySet()) {
            // code:字段，name:描述
            String name = LoginsicsEntity.getMap().get(code);
            // 判断物流信息是否存在
            if (map.containsKey(code)) {
                // 存在取得实体
                var entity = map.get(code);
                // 实体对比
                if (headIn.exists(code) && !map.get(code).getValue_().equals(headIn.getString(code))) {
                    entity.setValue_(headIn.getString(code));
                    // The flag only ever goes from false to true within one call, so a later code
                    // cannot clear it.
                    if (!msgNotification && "status_".equals(code)) {
                        var value = headIn.getString(code);
                        if (value.equals("已卸货")) msgNotification = true;
                    }
                    logistics.post(entity);
                }
                // Existing codes never fall through to the insert path below.
                continue;
            }
            // 不存在走新增流程
            var entity = (LogisticsOptionsEntity) logistics.newEntity();
            entity.setTb_no_(tbNo);
            entity.setCode_(code);
            entity.setValue_(headIn.getString(code));
            entity.setName_(name);
            logistics.post(entity);
            // Registers the new row so the notice below can read depart_ and destination_ even on
            // the first save.
            map.put(code, entity);

            if (!msgNotification && "status_".equals(code)) {
                var value = headIn.getString(code);
                if (value.equals("已卸货")) msgNotification = true;
            }
        }

        // 发货地址新增到公司物流表
        if (headIn.getBoolean("add_send_table_")) {
            addSendTable(handle, headIn);
        }
        // 收货地址新增到mongo.receiving[]
        if (headIn.getBoolean("add_receive_table_")) {
            addReceiveTable(handle, headIn);
        }

        DataSet dataOut = new DataSet();
        // Builds the reply from the option collection after all inserts and updates.
        logistics.forEach(item -> dataOut.head().setValue(item.getCode_(), item.getValue_()));

        // 推送通知
        if (msgNotification) {
            // The document type is read from tb_ of the first option row; TBType.valueOf throws
            // IllegalArgumentException when the text names no constant.
            var optionsEntity = logistics.get(0);
            String salesCode = "";
            TBType tbType = TBType.valueOf(optionsEntity.getTb_());
            // Only OD, BC and DA look up a sales code; any other type leaves it empty, and no
            // notice is sent.
            switch (tbType) {
                case OD -> {
                    var ordh = EntityOne.open(handle, OrdHeadEntity.class, tbNo);
                    if (ordh.isPresent()) {
                        salesCode = ordh.get().getSalesCode_();
                    }
                }
                case BC -> {
                    var entityOne = EntityOne.open(handle, Tranb1hEntity.class, tbNo);
                    if (entityOne.isPresent()) {
                        salesCode = entityOne.get().getSalesCode_();
                    }
                }
                case DA -> {
                    var entityOne = EntityOne.open(handle, PurHeadEntity.class, tbNo);
                    if (entityOne.isPresent()) {
                        salesCode = entityOne.get().getSalesCode_();
                    }
                }
            }
            if (Utils.isNotEmpty(salesCode)) {
                // The message shows the route depart_ -> destination_ and links to the type's
                // detail URL with tbNo appended as a query parameter.
                new MVNoticeSender(salesCode, tbType.title() + "物流卸货通知",
                        String.format("运输地点 %s->%s，货物已卸货，单据信息点击 <a href=\"%s?tbNo=%s\">%s</a> 查看",
                                map.get("depart_").getValue_(),
                                map.get("destination_").getValue_(),
                                tbType.detailUrl(), tbNo, tbNo)).send(handle);
            }
        }
        return dataOut.setOk();
    }

    // 物流信息默认传值
    public class LoginsicsEntity extends CustomEntity {
        // 单号
        @Column(name = "单号")
        public String tb_no_;

        // 物流名称
        @Column(name = "物流名称")
        public String logistics_name_;

        // 物流代码
        @Column(name = "物流代码")
        public String logistics_code_;

        // 物流公司别
        @Column(name = "物流公司别")
        public String logistics_corp_no_;

        // 货源单号
        @Column(name = "货源单号")
        public String cargo_no_;

        // 运单号
        @Column(name = "运单号")
        public String arrange_no_;

        // 总吨数
        @Column(name = "总吨数")
        public String total_;

        // 货物单价
        @Column(name = "货物单价")
        public String cargo_unit_price_;

        // 发货人
        @Column(name = "发货人")
        public String send_name_;

        // 发货人手机
        @Column(name = "发货人手机")
        public String send_phone_;

        // 收货人
        @Column(name = "收货人")
        public String receive_name_;

        // 收货人手机
        @Column(name = "收货人手机")
        public String receive_phone_;

        // 发货省市县
        @Column(name = "发货省市县")
        public String depart_;

        // 发货明细
        @Column(name = "发货明细")
        public String send_detail_;

        // 发货经纬度
        @Column(name = "发货经纬度")
        public String send_lonlat_;

        // 收货省市县
        @Column(name = "收货省市县")
        public String destination_;

        // 收货明细
        @Column(name = "收货明细")
        public String receive_detail_;

        // 收货经纬度
        @Column(name = "收货经纬度")
        public String receive_lonlat_;

        // 运单状态
        @Column(name = "运单状态")
        public String status_;

        // 司机账号
        @Column(name = "司机账号")
        public String driver_user_code_;

        // 司机名称
        @Column(name = "司机名称")
        public String driver_name_;

        // 车牌号
        @Column(name = "车牌号")
        public String car_num_;

        // 货运类型
        @Column(name = "货运类型")
        public String carry_type_;

        // 添加至发货表
        @Column(name = "添加至发货表")
        public String add_send_table_;

        // 添加至收货表
        @Column(name = "添加至收货表")
        public String add_receive_table_;

        // 收货地址代码（Mongo）
        @Column(name = "收货地址代码")
        public String receive_address_code_;

        // 抛单模版编号
        @Column(name = "抛单模版编号")
        public String template_no_;

        public static Map<String, String> getMap() {
            Map<String, String> map = new LinkedHashMap<>();
            var fields = EntityHelper.get(LoginsicsEntity.class).fields();
            for (String fieldCode : fields.keySet()) {
                Field field = fields.get(fieldCode);
                Column annotation = field.getAnnotation(Column.class);
                map.put(fieldCode, annotation.name());
            }
            return map;
        }
    }

    // 新增至公司发货表
    private void addSendTable(IHandle handle, DataRow headIn) {
        // Nothing is added without a sender name; no duplicate check is made here before append.
        if (!headIn.hasValue("send_name_")) return;
        var svr = SpringBean.get(SvrCorpLoginsics.class);
        svr.append(handle, DataRow.of("name_", headIn.getString("send_name_"),
                "phone_", headIn.getString("send_phone_"),
                "depart_", headIn.getString("depart_"),
                "detail_", headIn.getString("send_detail_"),
                "lonlat_", headIn.getString("send_lonlat_")));
    }

    // 新增至收货表（mongodb），查有未有保存信息，没有在添
    private void addReceiveTable(IHandle handle, DataRow headIn) {
        // Needs both the customer code to find the Mongo document and a receiver name; either one
        // missing skips the whole step.
        if (!headIn.hasValue("CusCode_")) return;
        if (!headIn.hasValue("receive_name_")) return;
        var cusCode = headIn.getString("CusCode_");

        MongoQuery mongo = new MongoQuery(handle);
        mongo.add("select * from %s", MongoTable.getCusInfo());
        mongo.add("where corpNo_='%s'", handle.getCorpNo());
        mongo.add("and cusCode_='%s'", Utils.safeString(cusCode));
        mongo.open();

        DataSet dataSet = new DataSet();
        // A customer without a Mongo document gets a new one holding corpNo_ and cusCode_; an
        // existing document is put in edit mode and its receiving_ entries are copied.
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", handle.getCorpNo());
            mongo.setValue("cusCode_", cusCode);
        } else {
            mongo.edit();
            if (mongo.current().hasValue("receiving_")) {
                dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
            }
        }

        // These columns are added so locate can search them even when receiving_ is empty or lacks
        // them.
        if (!dataSet.fields().exists("contact_")) {
            dataSet.fields().add("contact_");
        }
        if (!dataSet.fields().exists("mobile_")) {
            dataSet.fields().add("mobile_");
        }
        if (!dataSet.fields().exists("receive_lonlat_")) {
            dataSet.fields().add("receive_lonlat_");
        }

        // 判断信息有木有保存过
        var contact = headIn.getString("receive_name_");
        var mobile = headIn.getString("receive_phone_");
        var lonlat = headIn.getString("receive_lonlat_");
        // An entry with the same contact, mobile and coordinates counts as already saved.
        if (dataSet.locate("contact_;mobile_;receive_lonlat_", contact, mobile, lonlat)) {
            return;
        }
        // locate stops on the first entry with this contact and mobile, and only that entry's
        // coordinates are compared.
        if (dataSet.locate("contact_;mobile_", contact, mobile)) {
            if (lonlat.equals(dataSet.getString("receive_lonlat_"))) {
                return;
            }
        }
        dataSet.append();
        // index_ records the new record's position in the list.
        dataSet.setValue("index_", dataSet.recNo());
        // Address code is the customer code followed by five random characters.
        dataSet.setValue("code_", cusCode + Utils.getStrRandom(5));
        // address_ is the destination with its backslash separators removed, plus the receive
        // detail.
        dataSet.setValue("address_", String.format("%s%s", headIn.getString("destination_").replaceAll("\\\\", ""), headIn.getString("receive_detail_")));
        dataSet.setValue("contact_", contact);
        dataSet.setValue("mobile_", mobile);
        dataSet.setValue("destination_", headIn.getString("destination_"));
        dataSet.setValue("receive_detail_", headIn.getString("receive_detail_"));
        dataSet.setValue("receive_lonlat_", lonlat);

        // Replaces the whole receiving_ array with the extended list before posting.
        mongo.setChildDataSet("receiving_", dataSet);
        mongo.post();
    }
}
