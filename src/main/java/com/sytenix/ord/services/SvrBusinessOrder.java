/*
 * Manages business order numbers that tie a sales order, purchase order or change document to a
 * chain of companies described by a business template. appendHead creates the number row, and
 * appendBody and appendReverseBody copy the template's body lines into record rows keyed by number
 * and sequence it_. createBusinessNo runs these steps in one transaction and writes the number
 * back onto the source document. sendQueue and sendQueueAll find each row's neighbouring company
 * by it_ and queue messages that create the next document. checkParent and checkOtherBus check
 * upstream documents through local or remote APIs, and the search methods read the record rows
 * joined to their number rows.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.ord.queue.QueueCreateDAToAB;
import com.sytenix.ord.queue.QueueCreateDAToOD;
import com.sytenix.ord.queue.QueueCreateODToBC;
import com.sytenix.ord.queue.QueueCreateODToDA;
import com.sytenix.ord.queue.QueueCreateUDToUO;
import com.sytenix.ord.queue.QueueCreateUOToUD;
import com.sytenix.ord.queue.data.BusinessOrderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.crm.entity.BusinessOrderNoEntity;
import site.diteng.common.crm.entity.BusinessOrderNoEntity.BusTypeEnum;
import site.diteng.common.crm.entity.BusinessOrderNoEntity.TypeEnum;
import site.diteng.common.crm.entity.BusinessOrderRecordEntity;
import site.diteng.common.crm.entity.BusinessTemplateBodyEntity;
import site.diteng.common.crm.entity.BusinessTemplateHeadEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.utils.BuildBusinessNO;
import site.diteng.common.make.entity.OrderChangeH;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pur.entity.PurChangeHEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.trade.api.ApiTranDA;
import site.diteng.trade.api.ApiTranOD;
import site.diteng.trade.api.ApiTranUD;
import site.diteng.trade.api.ApiTranUO;

/**
 * Has no fields, so every call depends only on its arguments. The handle's corp number decides
 * which record rows count as the caller's own.
 */
@Component
public class SvrBusinessOrder implements IService {

    /**
     * Generates a number with BuildBusinessNO and requires the template head named by
     * business_code_, or it throws DataQueryException. Writes the number row with the caller's
     * corp, the template's bus_type_ and the input's type_. Returns a DataSet with an order_no_
     * row; callers check eof() on it and then read order_no_.
     */
    @Description("创建业务单号使用单头")
    public DataSet appendHead(IHandle handle, DataRow headIn) throws DataQueryException {
        // The number is generated before the template lookup, so a missing template throws before
        // anything is written and the number is dropped.
        String orderNo = new BuildBusinessNO().getNo();
        String templateNo = headIn.getString("business_code_"); // 模版编号
        // 查询是否有模板单头信息
        EntityOne<BusinessTemplateHeadEntity> templateH = EntityOne
                .open(handle, BusinessTemplateHeadEntity.class, templateNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("未查询到模版单头信息")));
        // 业务类型取自模板单头
        BusTypeEnum busTypeEnum = templateH.get().getBus_type_();
        // orElseInsert inserts only when no row with this number exists yet. type_ is read from
        // headIn as a TypeEnum, so callers set it first: createBusinessNo sets 转单 or 转单变更, and
        // appendReverseBody sets 回单.
        EntityOne.open(handle, BusinessOrderNoEntity.class, orderNo)
                .orElseInsert(item -> {
                    item.setOrder_no_(orderNo);
                    item.setCreate_corp_no_(handle.getCorpNo());
                    item.setBus_type_(busTypeEnum);
                    item.setType_(headIn.getEnum("type_", TypeEnum.class));
                });
        DataSet dataSet = new DataSet();
        DataRow head = dataSet.createDataRow();
        head.setValue("order_no_", orderNo);
        return dataSet.setOk();
    }

    /**
     * Writes one record row per template body line, reading the lines in it_ order, under the
     * given number and parent number. Every row gets final_ true and copies target corp, tb_,
     * customer, supplier, department, ratio and auto_confirm_ from the template. All rows are
     * inserted together in one insert call at the end.
     */
    @Description("正向创建业务单号使用单身")
    @DataValidates({
            @DataValidate(value = "order_no_", name = "业务单号", message = "%s 不能为空"),
            @DataValidate(value = "business_code_", name = "模版代码", message = "%s 不能为空"),
            @DataValidate(value = "tb_no_", name = "单号", message = "%s 不能为空") })
    public DataSet appendBody(IHandle handle, DataRow headIn) throws DataQueryException {
        // 查询是否有模板单身信息
        EntityMany<BusinessTemplateBodyEntity> find = EntityMany
                .open(handle, BusinessTemplateBodyEntity.class, headIn.getString("business_code_"))
                .isEmptyThrow(() -> new DataQueryException(Lang.as("未查询到模版单身信息")))
                .setSort("it_");
        // 将模板单身内容写入记录单表
        List<BusinessOrderRecordEntity> list = new ArrayList<>();
        for (BusinessTemplateBodyEntity item : find) {
            BusinessOrderRecordEntity entity = new BusinessOrderRecordEntity();
            entity.setOrder_no_(headIn.getString("order_no_"));
            entity.setParent_order_no_(headIn.getString("parent_order_no_"));
            entity.setBusiness_code_(headIn.getString("business_code_"));
            entity.setIt_(item.getIt_());
            entity.setTarget_corp_no_(item.getTarget_corp_no_());
            entity.setTarget_corp_name_(item.getTarget_corp_name_());
            entity.setTb_(item.getTb_());
            entity.setCus_code_(item.getCus_code_());
            entity.setCus_name_(item.getCus_name_());
            entity.setSup_code_(item.getSup_code_());
            entity.setSup_name_(item.getSup_name_());
            entity.setDept_code_(item.getDept_code_());
            entity.setDept_name_(item.getDept_name_());
            entity.setRatio_(item.getRatio_());
            // final_ true makes the new rows visible to searchRecordList, which only lists rows
            // with final_ true. updateFinal can change the flag later.
            entity.setFinal_(true);
            entity.setAuto_confirm_(item.getAuto_confirm_());
            // 当专有云号等于目标公司，且为第一笔数据时
            if (handle.getCorpNo().equals(item.getTarget_corp_no_()) && item.getIt_() == 1) {
                String tbNo = headIn.getString("tb_no_"); // 订单或者采购单号
                String tb = headIn.getString("tb_");
                entity.setTb_no_(tbNo);
                // 明确表头
                if (TBType.OD.name().equals(tb)) {
                    EntityOne<OrdHeadEntity> entityOD = EntityOne.open(handle, OrdHeadEntity.class, tbNo);
                    if (entityOD.isPresent()) {
                        String cusCode = entityOD.get().getCusCode_();
                        entity.setCus_code_(cusCode);
                        Optional<CusInfoEntity> cus = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode);
                        if (cus.isPresent())
                            entity.setCus_name_(cus.get().getShortName_());
                    }
                } else if (TBType.DA.name().equals(tb)) {
                    EntityOne<PurHeadEntity> entityDA = EntityOne.open(handle, PurHeadEntity.class, tbNo);
                    if (entityDA.isPresent()) {
                        String supCode = entityDA.get().getSupCode_();
                        entity.setSup_code_(supCode);
                        Optional<SupInfoEntity> sup = EntityQuery.findOne(handle, SupInfoEntity.class, supCode);
                        if (sup.isPresent())
                            entity.setSup_name_(sup.get().getShortName_());
                    }
                } else if (TBType.UO.name().equals(tb)) {
                    EntityOne<OrderChangeH> entityUO = EntityOne.open(handle, OrderChangeH.class, tbNo);
                    if (entityUO.isPresent()) {
                        String cusCode = entityUO.get().getCus_code_();
                        entity.setCus_code_(cusCode);
                        Optional<CusInfoEntity> cus = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode);
                        if (cus.isPresent())
                            entity.setCus_name_(cus.get().getShortName_());
                    }
                } else if (TBType.UD.name().equals(tb)) {
                    EntityOne<PurChangeHEntity> entityUD = EntityOne.open(handle, PurChangeHEntity.class, tbNo);
                    if (entityUD.isPresent()) {
                        String supCode = entityUD.get().getSup_code_();
                        entity.setSup_code_(supCode);
                        Optional<SupInfoEntity> sup = EntityQuery.findOne(handle, SupInfoEntity.class, supCode);
                        if (sup.isPresent())
                            entity.setSup_name_(sup.get().getShortName_());
                    }
                }
            }
            list.add(entity);
        }
        // Inserts all rows in one call, opened on the number taken from headIn.
        EntityMany.open(handle, BusinessOrderRecordEntity.class, headIn.getString("order_no_"))
                .insert(list);
        return new DataSet().setOk();
    }

    @Description("反向创建业务单号使用单身")
    @DataValidates({
            @DataValidate(value = "order_no_", name = "正向业务单号", message = "%s 不能为空"),
            @DataValidate(value = "business_code_", name = "模版代码", message = "%s 不能为空") })
    public DataSet appendReverseBody(IHandle handle, DataRow headIn) throws DataQueryException {
        // 查询是否有模板单身信息
        EntityMany<BusinessTemplateBodyEntity> find = EntityMany
                .open(handle, BusinessTemplateBodyEntity.class, headIn.getString("business_code_"))
                .isEmptyThrow(() -> new DataQueryException("未查询到模版单身信息"))
                .setSort("it_ desc");
        // 插入反向业务单号单头并获取其单号
        DataSet dataSet = appendHead(handle, headIn.setValue("business_code_", headIn.getString("business_code_"))
                .setValue("type_", TypeEnum.回单));
        // Failing to produce an order_no_ row ends the call before any record rows are written.
        if (dataSet.eof())
            throw new RuntimeException("反向创建业务单号错误，生成业务单号失败");
        String orderNo = dataSet.getString("order_no_");
        // 将模板单身内容写入记录单表
        List<BusinessOrderRecordEntity> list = new ArrayList<>();
        // Numbering comes from this counter, not from the template's it_, so reverse rows always
        // run 1..n in the reversed order.
        int it = 1;
        for (BusinessTemplateBodyEntity item : find) {
            BusinessOrderRecordEntity entity = new BusinessOrderRecordEntity();
            entity.setOrder_no_(orderNo);
            entity.setParent_order_no_(headIn.getString("order_no_"));
            entity.setBusiness_code_(headIn.getString("business_code_"));
            entity.setIt_(it);
            entity.setTarget_corp_no_(item.getTarget_corp_no_());
            entity.setTarget_corp_name_(item.getTarget_corp_name_());
            entity.setTb_(item.getTb_());
            entity.setCus_code_(item.getCus_code_());
            entity.setCus_name_(item.getCus_name_());
            entity.setSup_code_(item.getSup_code_());
            entity.setSup_name_(item.getSup_name_());
            entity.setDept_code_(item.getDept_code_());
            entity.setDept_name_(item.getDept_name_());
            entity.setRatio_(item.getRatio_());
            entity.setFinal_(true);
            entity.setAuto_confirm_(item.getAuto_confirm_());
            list.add(entity);
            it++;
        }
        EntityMany.open(handle, BusinessOrderRecordEntity.class, orderNo)
                .insert(list);
        return new DataSet().setOk();
    }

    /**
     * Lists top-level numbers: rows for the caller's corp with final_ true whose parent number is
     * empty or null. Optional filters are search_text_ on the number, date_from and date_to on
     * create_time_, and bus_type_ from the number row. Each number yields one result row taken
     * from its highest-it_ record and completed with template and type data.
     */
    @Description("查询转单进度列表")
    public DataSet searchRecordList(IHandle handle, DataRow headIn) {
        DataSet result = new DataSet();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select bor.order_no_,bor.business_code_,bon.bus_type_ from %s bor", "p_business_order_record");
        query.add("inner join %s bon on bor.order_no_=bon.order_no_", "p_business_order_no");
        SqlWhere where = query.addWhere();
        where.eq("bor.target_corp_no_", handle.getCorpNo()).eq("bor.final_", true)
                .AND().eq("bor.parent_order_no_", "").or().isNull("bor.parent_order_no_", true);
        if (headIn.hasValue("search_text_"))
            where.like("bor.order_no_", headIn.getString("search_text_"),
                    SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("date_from"))
            where.gte("bor.create_time_", new FastDate(headIn.getString("date_from")).toDayStart());
        if (headIn.hasValue("date_to"))
            where.lte("bor.create_time_", new FastDate(headIn.getString("date_to")).toDayEnd());
        if (headIn.hasValue("bus_type_"))
            where.eq("bon.bus_type_", headIn.getString("bus_type_"));
        where.build();
        // Grouping yields one row per number. Its business_code_ and bus_type_ are used to build
        // the lookup map and the template code list below.
        query.add("group by bor.order_no_");
        query.openReadonly();
        if (query.eof()) {
            return result.setOk();
        }
        // The merge function keeps the first value, so a repeated number cannot make toMap throw.
        Map<String, String> orderMap = query.records().stream()
                .collect(Collectors.toMap(item -> item.getString("order_no_"),
                        item -> item.getString("bus_type_"), (k1, k2) -> k1)); // 生成业务单号Map
        List<String> businessList = query.records().stream()
                .map(item -> item.getString("business_code_")).distinct().toList(); // 模版代码列表
        if (Utils.isEmpty(orderMap) || Utils.isEmpty(businessList))
            return result.setOk();

        // Loads every record row of the listed numbers, not only the caller's rows, so the newest
        // step of each chain can be shown.
        MysqlQuery recordQuery = new MysqlQuery(handle);
        recordQuery.add("select order_no_,business_code_,create_time_,sup_name_ from %s", "p_business_order_record");
        recordQuery.addWhere().in("order_no_", orderMap.keySet()).build();
        // Highest it_ first, so the first row met for each number in the loop below is its last
        // step.
        recordQuery.add("order by it_ desc");
        recordQuery.openReadonly();
        if (recordQuery.eof()) {
            return result.setOk();
        }
        MysqlQuery templateQuery = new MysqlQuery(handle);
        templateQuery.add("select code_,name_,sup_code_ from %s", "p_business_template_h");
        templateQuery.addWhere().in("code_", businessList).build();
        templateQuery.openReadonly();
        // Holds numbers already emitted. For example, number X with rows it_ 3, 2, 1 keeps row 3
        // and skips 2 and 1, even when rows of other numbers come in between.
        Set<String> set = new HashSet<>();
        while (recordQuery.fetch()) {
            String orderNo = recordQuery.getString("order_no_");
            if (set.contains(orderNo))
                continue;
            // 给最新的一条数据赋值
            DataRow row = result.createDataRow();
            row.copyValues(recordQuery.current());
            // The eof() check keeps locate from running on an empty template set. name_ and
            // sup_code_ come only from the matching template head.
            if (!templateQuery.eof()
                    && templateQuery.locate("code_", recordQuery.getString("business_code_"))) {
                row.setValue("name_", templateQuery.getString("name_"))
                        .setValue("sup_code_", templateQuery.getString("sup_code_"));
            }
            if (orderMap.containsKey(orderNo))
                row.setValue("bus_type_", orderMap.get(orderNo));
            // 当供应商中文简称不存在时，将供应商代码赋值给简称
            if (!row.hasValue("sup_name_"))
                row.setValue("sup_name_", row.getString("sup_code_"));
            set.add(orderNo);
        }
        // Newest first, with order_no_ breaking ties between equal creation times.
        result.setSort("create_time_ desc", "order_no_");
        return result.setOk();
    }

    /**
     * Requires both the number row and its record rows, or it throws DataQueryException. Returns
     * all record rows. The head gets the template head columns plus order_no_, parent_order_no_
     * and bus_type_, and its sup_name_ starts as the template's sup_code_.
     */
    @Description("查询转单进度详情")
    @DataValidate(value = "order_no_", name = "业务单号", message = "%s 不能为空")
    public DataSet searchRecordDetail(IHandle handle, DataRow headIn) throws DataQueryException {
        EntityOne<BusinessOrderNoEntity> one = EntityOne
                .open(handle, BusinessOrderNoEntity.class, headIn.getString("order_no_"))
                .isEmptyThrow(() -> new DataQueryException("未查询到业务单号使用记录"));
        EntityMany<BusinessOrderRecordEntity> many = EntityMany
                .open(handle, BusinessOrderRecordEntity.class, headIn.getString("order_no_"))
                .isEmptyThrow(() -> new DataQueryException("未查询到业务单号使用记录"));
        DataSet resultSet = new DataSet();
        resultSet.appendDataSet(many.dataSet());
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_business_template_h");
        // Reads business_code_ from the current record row. appendBody and appendReverseBody give
        // every row of a number the same business_code_.
        query.addWhere().eq("code_", resultSet.getString("business_code_")).build();
        query.openReadonly();
        if (!query.eof()) {
            DataRow dataRow = query.current()
                    .setValue("order_no_", headIn.getString("order_no_"))
                    .setValue("parent_order_no_", resultSet.getString("parent_order_no_"))
                    .setValue("sup_name_", query.getString("sup_code_"))
                    .setValue("bus_type_", one.get().getBus_type_());
            resultSet.head().copyValues(dataRow);
        }
        // The loop tracks maxIt, the highest it_, and supIt, the highest it_ whose row has a
        // sup_name_. For example, rows 1 (S1) and 2 (empty) give maxIt 2 and supIt 1, so the head
        // keeps the template code. If row 2 holds S2, supIt is 2 and the head shows S2.
        int maxIt = 0;
        int supIt = 0;
        String supName = "";
        // Rewinds the cursor so the fetch loop visits every record row from the start.
        resultSet.first();
        while (resultSet.fetch()) {
            if (TBType.OD.name().equals(resultSet.getString("tb_")))
                resultSet.setValue("ratio_", ""); // 销售单不显示权重
            if (resultSet.getInt("it_") > maxIt)
                maxIt = resultSet.getInt("it_");
            if (resultSet.getInt("it_") > supIt && !Utils.isEmpty(resultSet.getString("sup_name_"))) {
                supName = resultSet.getString("sup_name_");
                supIt = resultSet.getInt("it_");
            }
        }

        // 最后一笔有供应商简称时，将其作为单头的供应商简称
        if (supIt == maxIt)
            resultSet.head().setValue("sup_name_", supName);
        return resultSet.setOk();
    }

    /**
     * Queues the creation step for one record row, chosen by order_no_ and it_. The first switch
     * picks the neighbouring company from the other rows. The second picks the queue class from
     * the number's type and the row's tb_. 回单变更, and tb_ values other than OD or DA, send nothing
     * but still return ok.
     */
    @Description("发送转单队列")
    public DataSet sendQueue(IHandle handle, DataRow headIn) {
        String orderNo = headIn.getString("order_no_");
        int it = headIn.getInt("it_");
        if (Utils.isEmpty(orderNo)) {
            return new DataSet().setMessage(Lang.as("业务单号不允许为空！"));
        }
        // it_ is checked with hasValue because the value has already been read as an int above.
        if (!headIn.hasValue("it_"))
            return new DataSet().setMessage(Lang.as("序不允许为空！"));
        // The record key is the number plus it_ as text.
        EntityOne<BusinessOrderRecordEntity> entity1 = EntityOne.open(handle, BusinessOrderRecordEntity.class,
                orderNo, String.valueOf(it));
        if (entity1.isEmpty())
            return new DataSet().setMessage(String.format(Lang.as("业务单号 %s-%s 不存在！"), orderNo, it));
        BusinessOrderRecordEntity busItem = entity1.get();
        EntityOne<BusinessOrderNoEntity> entity2 = EntityOne.open(handle, BusinessOrderNoEntity.class, orderNo);
        BusinessOrderNoEntity busNoItem = entity2.get();
        String tb = busItem.getTb_(), targetCorpNo = busItem.getTarget_corp_no_();
        // 初始化业务参数
        BusinessOrderData busunessOrderData = new BusinessOrderData();
        busunessOrderData.setTbNo(orderNo);
        busunessOrderData.setTargetCorpNo(targetCorpNo);
        // For 转单 and 转单变更, the customer corp is the target of the highest earlier it_ with a
        // different corp. For example, with rows 1=A, 2=A, 3=B, sending row 3 finds rows 1 and 2,
        // picks 2, and sets customer corp A.
        switch (busNoItem.getType_()) {
            case 转单:
            case 转单变更: {
                // Rows of the same corp are excluded, so consecutive steps inside one company are
                // passed over when looking for the customer side.
                EntityMany<BusinessOrderRecordEntity> entity3 = EntityMany.open(handle,
                        BusinessOrderRecordEntity.class, where -> {
                            where.eq("order_no_", orderNo);
                            where.lt("it_", it);
                            where.neq("target_corp_no_", busItem.getTarget_corp_no_()); // 排除自己
                        });
                Optional<BusinessOrderRecordEntity> maxBus = entity3.stream()
                        .max(Comparator.comparing(BusinessOrderRecordEntity::getIt_));// 查询小于当前序的业务数据的最大序
                if (maxBus.isPresent()) {
                    busunessOrderData.setCusTargetCorpNo(maxBus.get().getTarget_corp_no_());
                }
                break;
            }
            // For 回单 types, the nearest later row with a different corp becomes the customer side.
            // If there is none, the nearest earlier such row becomes the supplier side. For
            // example, with rows 1=C, 2=B, 3=A, row 1 gets customer B, while row 3 has nothing
            // after it and gets supplier B from row 2.
            case 回单变更:
            case 回单: {
                EntityMany<BusinessOrderRecordEntity> entity4 = EntityMany.open(handle, BusinessOrderRecordEntity.class,
                        orderNo);
                Optional<BusinessOrderRecordEntity> minBus = entity4.stream()
                        .filter(f -> f.getIt_() > it
                                && !f.getTarget_corp_no_().equals(busItem.getTarget_corp_no_()))
                        .min(Comparator.comparing(BusinessOrderRecordEntity::getIt_));// 查询大于当前序的业务数据的最小序
                if (minBus.isPresent()) {
                    busunessOrderData.setCusTargetCorpNo(minBus.get().getTarget_corp_no_());
                } else {
                    Optional<BusinessOrderRecordEntity> maxBus = entity4.stream()
                            .filter(f -> f.getIt_() < it
                                    && !f.getTarget_corp_no_().equals(busItem.getTarget_corp_no_()))
                            .max(Comparator.comparing(BusinessOrderRecordEntity::getIt_));// 查询小于当前序的业务数据的最大序
                    if (maxBus.isPresent()) {
                        busunessOrderData.setSupTargetCorpNo(maxBus.get().getTarget_corp_no_());
                    }
                }
                break;
            }
            default:
                return new DataSet().setMessage(Lang.as("类型错误！"));
        }
        switch (busNoItem.getType_()) {
            case 转单:
                if (tb.equals(TBType.DA.name())) {// 转单为采购单
                    // Each send builds its own titled MessageGroup with a single message from
                    // getToLocal, then starts it.
                    MessageGroup group = new MessageGroup(handle,
                            String.format(Lang.as("业务单号【%s】转单"), orderNo));
                    QueueCreateODToDA queue = SpringBean.get(QueueCreateODToDA.class);
                    group.addItem(queue.getToLocal(handle, busunessOrderData));
                    group.start();
                } else if (tb.equals(TBType.OD.name())) {// 转单为订单
                    MessageGroup group = new MessageGroup(handle,
                            String.format(Lang.as("业务单号【%s】转单"), orderNo));
                    QueueCreateDAToOD queue = SpringBean.get(QueueCreateDAToOD.class);
                    group.addItem(queue.getToLocal(handle, busunessOrderData));
                    group.start();
                }
                break;
            case 转单变更:
                try {
                    // Before a change or reverse step, checkOtherBus must find any sibling 转单变更
                    // under the same parent fully created and in force. Its exception becomes a
                    // message result instead of propagating.
                    checkOtherBus(handle, busItem.getParent_order_no_(), orderNo);
                } catch (DataException e) {
                    return new DataSet().setMessage(e.getMessage());
                }
                if (tb.equals(TBType.DA.name())) {
                    MessageGroup group = new MessageGroup(handle,
                            String.format(Lang.as("业务单号【%s】变更单转单"), orderNo));
                    QueueCreateUOToUD queue = SpringBean.get(QueueCreateUOToUD.class);
                    group.addItem(queue.getToLocal(handle, busunessOrderData));
                    group.start();
                } else if (tb.equals(TBType.OD.name())) {
                    MessageGroup group = new MessageGroup(handle,
                            String.format(Lang.as("业务单号【%s】变更单转单"), orderNo));
                    QueueCreateUDToUO queue = SpringBean.get(QueueCreateUDToUO.class);
                    group.addItem(queue.getToLocal(handle, busunessOrderData));
                    group.start();
                }
                break;
            case 回单变更:
                break;
            case 回单:
                try {
                    checkOtherBus(handle, busItem.getParent_order_no_(), orderNo);
                } catch (DataException e) {
                    return new DataSet().setMessage(e.getMessage());
                }
                if (tb.equals(TBType.DA.name())) {
                    MessageGroup group = new MessageGroup(handle,
                            String.format(Lang.as("业务单号【%s】回单"), orderNo));
                    QueueCreateDAToAB queue = SpringBean.get(QueueCreateDAToAB.class);
                    group.addItem(queue.getToLocal(handle, busunessOrderData));
                    group.start();
                } else if (tb.equals(TBType.OD.name())) {
                    MessageGroup group = new MessageGroup(handle,
                            String.format(Lang.as("业务单号【%s】回单"), orderNo));
                    QueueCreateODToBC queue = SpringBean.get(QueueCreateODToBC.class);
                    group.addItem(queue.getToLocal(handle, busunessOrderData));
                    group.start();
                }
                break;
            default:
                return new DataSet().setMessage(Lang.as("类型错误！"));
        }
        return new DataSet().setOk();
    }

    /**
     * Queues every pending row of a number in one group, choosing the helper by the number's type.
     * 回单变更 leaves data as an empty DataSet, which ends up marked ok. Calls to the helpers follow
     * checkOtherBus where the helper runs it.
     */
    public DataSet sendQueueAll(IHandle handle, DataRow headIn) {
        String orderNo = headIn.getString("order_no_");
        if (Utils.isEmpty(orderNo)) {
            return new DataSet().setMessage(Lang.as("业务单号不允许为空！"));
        }
        EntityMany<BusinessOrderRecordEntity> entity = EntityMany.open(handle,
                BusinessOrderRecordEntity.class, orderNo);
        EntityOne<BusinessOrderNoEntity> entityOne = EntityOne.open(handle, BusinessOrderNoEntity.class,
                orderNo);
        BusinessOrderNoEntity busItem = entityOne.get();
        DataSet data = new DataSet();
        switch (busItem.getType_()) {
            case 转单:
                data = sendQueueOD_DA(handle, orderNo, entity);
                break;
            case 转单变更:
                data = sendQueueUO_UD(handle, orderNo, entity);
                break;
            case 回单变更:
                break;
            case 回单:
                data = sendQueueBC_AB(handle, orderNo, entity);
                break;
            default:
                return new DataSet().setMessage(Lang.as("类型错误！"));
        }
        // A helper's failure message, such as one from checkOtherBus, is returned unchanged.
        if (data.isFail()) {
            return data;
        } else {
            return data.setOk();
        }
    }

    /**
     * Walks the rows in it_ order and queues a message only for rows without a tb_no_. Row it_ 1
     * gets no customer corp. For any other row, the customer corp is the nearest earlier row with
     * a different corp. For example, with rows 1=A (created), 2=B, 3=B, row 1 is skipped and rows
     * 2 and 3 both get customer A.
     */
    private DataSet sendQueueOD_DA(IHandle handle, String orderNo, EntityMany<BusinessOrderRecordEntity> entity) {
        List<BusinessOrderRecordEntity> busList = entity.stream()
                .sorted(Comparator.comparing(BusinessOrderRecordEntity::getIt_)).toList();
        MessageGroup group = new MessageGroup(handle,
                String.format(Lang.as("业务单号【%s】转单"), orderNo));
        for (BusinessOrderRecordEntity item : busList) {
            String targetCorpNo = item.getTarget_corp_no_();
            // A filled tb_no_ means the document for this step already exists, either the source
            // document or one created earlier.
            if (Utils.isNotEmpty(item.getTb_no_()))
                continue;
            BusinessOrderData busunessOrderData = new BusinessOrderData();
            busunessOrderData.setTbNo(orderNo);
            busunessOrderData.setTargetCorpNo(targetCorpNo);
            if (item.getIt_() != 1) {
                Optional<BusinessOrderRecordEntity> maxBus = busList.stream()
                        .filter(f -> f.getIt_() < item.getIt_()
                                && !targetCorpNo.equals(f.getTarget_corp_no_()))
                        .max(Comparator.comparing(BusinessOrderRecordEntity::getIt_));// 查询小于当前序的业务数据的最大序
                if (maxBus.isPresent()) {
                    busunessOrderData.setCusTargetCorpNo(maxBus.get().getTarget_corp_no_());
                }
            }
            if (item.getTb_().equals(TBType.DA.name())) {
                QueueCreateODToDA queue = SpringBean.get(QueueCreateODToDA.class);
                group.addItem(queue.getToLocal(handle, busunessOrderData));
            } else if (item.getTb_().equals(TBType.OD.name())) {
                QueueCreateDAToOD queue = SpringBean.get(QueueCreateDAToOD.class);
                group.addItem(queue.getToLocal(handle, busunessOrderData));
            }
            // next() is reached only for rows that passed the tb_no_ check, so skipped rows add
            // nothing to the group.
            group.next();
        }
        // start() runs once after the loop, even when every row was skipped.
        group.start();
        return new DataSet().setOk();
    }

    /**
     * Queues reverse messages for pending rows in it_ order, after checkOtherBus passes for the
     * parent number of the lowest-it_ row. The customer side is the nearest later row with a
     * different corp, and if there is none, the supplier side is the nearest earlier one. The same
     * rule applies in sendQueue's 回单 branch.
     */
    private DataSet sendQueueBC_AB(IHandle handle, String orderNo, EntityMany<BusinessOrderRecordEntity> entity) {
        List<BusinessOrderRecordEntity> busList = entity.stream()
                .sorted(Comparator.comparing(BusinessOrderRecordEntity::getIt_)).toList();
        try {
            checkOtherBus(handle, busList.get(0).getParent_order_no_(), orderNo);
        } catch (DataException e) {
            return new DataSet().setMessage(e.getMessage());
        }
        MessageGroup group = new MessageGroup(handle,
                String.format(Lang.as("业务单号【%s】回单"), orderNo));
        for (BusinessOrderRecordEntity item : busList) {
            String targetCorpNo = item.getTarget_corp_no_();
            if (Utils.isNotEmpty(item.getTb_no_()))
                continue;
            BusinessOrderData busunessOrderData = new BusinessOrderData();
            busunessOrderData.setTbNo(orderNo);
            busunessOrderData.setTargetCorpNo(targetCorpNo);
            Optional<BusinessOrderRecordEntity> minBus = busList.stream()
                    .filter(f -> f.getIt_() > item.getIt_()
                            && !targetCorpNo.equals(f.getTarget_corp_no_()))
                    .min(Comparator.comparing(BusinessOrderRecordEntity::getIt_));// 查询大于当前序的业务数据的最小序
            if (minBus.isPresent()) {
                busunessOrderData.setCusTargetCorpNo(minBus.get().getTarget_corp_no_());
            } else {
                Optional<BusinessOrderRecordEntity> maxBus = busList.stream()
                        .filter(f -> f.getIt_() < item.getIt_()
                                && !targetCorpNo.equals(f.getTarget_corp_no_()))
                        .max(Comparator.comparing(BusinessOrderRecordEntity::getIt_));// 查询小于当前序的业务数据的最大序
                if (maxBus.isPresent()) {
                    busunessOrderData.setSupTargetCorpNo(maxBus.get().getTarget_corp_no_());
                }
            }
            // The tb_ test runs in the opposite order to the forward helpers, but the mapping is
            // still fixed: OD goes to ODToBC and DA goes to DAToAB.
            if (item.getTb_().equals(TBType.OD.name())) {
                QueueCreateODToBC queue = SpringBean.get(QueueCreateODToBC.class);
                group.addItem(queue.getToLocal(handle, busunessOrderData));
            } else if (item.getTb_().equals(TBType.DA.name())) {
                QueueCreateDAToAB queue = SpringBean.get(QueueCreateDAToAB.class);
                group.addItem(queue.getToLocal(handle, busunessOrderData));
            }
            group.next();
        }
        group.start();
        return new DataSet().setOk();
    }

    /**
     * Works like sendQueueOD_DA for change numbers, using the UO/UD queue classes, after
     * checkOtherBus passes for the lowest-it_ row's parent number. Row it_ 1 gets no customer
     * corp, and every other pending row gets the nearest earlier different corp.
     */
    private DataSet sendQueueUO_UD(IHandle handle, String orderNo, EntityMany<BusinessOrderRecordEntity> entity) {
        List<BusinessOrderRecordEntity> busList = entity.stream()
                .sorted(Comparator.comparing(BusinessOrderRecordEntity::getIt_)).toList();
        try {
            checkOtherBus(handle, busList.get(0).getParent_order_no_(), orderNo);
        } catch (DataException e) {
            return new DataSet().setMessage(e.getMessage());
        }
        MessageGroup group = new MessageGroup(handle,
                String.format(Lang.as("业务单号【%s】变更单转单"), orderNo));
        for (BusinessOrderRecordEntity item : busList) {
            String targetCorpNo = item.getTarget_corp_no_();
            if (Utils.isNotEmpty(item.getTb_no_()))
                continue;
            BusinessOrderData busunessOrderData = new BusinessOrderData();
            busunessOrderData.setTbNo(orderNo);
            busunessOrderData.setTargetCorpNo(targetCorpNo);
            if (item.getIt_() != 1) {
                Optional<BusinessOrderRecordEntity> maxBus = busList.stream()
                        .filter(f -> f.getIt_() < item.getIt_()
                                && !targetCorpNo.equals(f.getTarget_corp_no_()))
                        .max(Comparator.comparing(BusinessOrderRecordEntity::getIt_));// 查询小于当前序的业务数据的最大序
                if (maxBus.isPresent()) {
                    busunessOrderData.setCusTargetCorpNo(maxBus.get().getTarget_corp_no_());
                }
            }
            if (item.getTb_().equals(TBType.DA.name())) {
                QueueCreateUOToUD queue = SpringBean.get(QueueCreateUOToUD.class);
                group.addItem(queue.getToLocal(handle, busunessOrderData));
            } else if (item.getTb_().equals(TBType.OD.name())) {
                QueueCreateUDToUO queue = SpringBean.get(QueueCreateUDToUO.class);
                group.addItem(queue.getToLocal(handle, busunessOrderData));
            }
            group.next();
        }
        group.start();
        return new DataSet().setOk();
    }

    /**
     * Takes tb, tbNo, templateNo and an optional parentOrderNo, and runs all steps in one
     * transaction. The steps are: the head, the body rows with tbNo on the caller's first row, the
     * number written onto the source document, and for OD or DA also the reverse number. Any
     * exception before commit() leaves the transaction uncommitted when try closes it.
     */
    @Description("创建业务单号")
    @DataValidates({
            @DataValidate(value = "tbNo", name = "单号", message = "%s 不能为空"),
            @DataValidate(value = "templateNo", name = "模版编号", message = "%s 不能为空") })
    public DataSet createBusinessNo(IHandle handle, DataRow headIn) throws DataQueryException {
        try (Transaction tx = new Transaction(handle)) {
            TBType tb = TBType.of(headIn.getString("tb"));
            String tbNo = headIn.getString("tbNo");// 单号
            String templateNo = headIn.getString("templateNo");// 模版代码
            // 创建业务单头
            DataRow data = new DataRow();
            data.setValue("business_code_", templateNo);
            // OD and DA start a 转单 number, while UO and UD start a 转单变更 number. Any other tb gets
            // no type_ here and reaches the default branch of the switch below, which throws.
            if (tb == TBType.OD || tb == TBType.DA)
                data.setValue("type_", TypeEnum.转单);
            else if (tb == TBType.UO || tb == TBType.UD)
                data.setValue("type_", TypeEnum.转单变更);
            DataSet headSet = appendHead(handle, data);
            if (headSet.eof())
                throw new DataQueryException(Lang.as("业务单号创建失败"));
            // 创建业务单身
            String orderNo = headSet.getString("order_no_");
            // The tb_ passed here lets appendBody fill the first row's customer or supplier from
            // this same document.
            appendBody(handle,
                    DataRow.of("order_no_", orderNo,
                            "business_code_", templateNo,
                            "tb_no_", tbNo,
                            "parent_order_no_", headIn.getString("parentOrderNo"),
                            "tb_", tb.name()));
            // 将单号更新为业务单号
            switch (tb) {
                case OD: // 订单
                    // Sales orders get the number through TAppTranOD.updateOrderNo with TBNo_ and
                    // OrderNo_. The other three kinds set the order number field on their header
                    // entity directly.
                    SpringBean.get(TAppTranOD.class)
                            .updateOrderNo(handle, DataRow.of("TBNo_", tbNo, "OrderNo_", orderNo));
                    break;
                case DA: // 采购
                    EntityOne<PurHeadEntity> entityPur = EntityOne.open(handle, PurHeadEntity.class, tbNo);
                    entityPur.update(item -> item.setOrderNo_(orderNo));
                    break;
                case UD: // 采购变更单
                    EntityOne<PurChangeHEntity> entityUD = EntityOne.open(handle, PurChangeHEntity.class, tbNo);
                    entityUD.update(item -> item.setOrder_no_(orderNo));
                    break;
                case UO: // 订单变更单
                    EntityOne<OrderChangeH> entityUO = EntityOne.open(handle, OrderChangeH.class, tbNo);
                    entityUO.update(item -> item.setOrder_no_(orderNo));
                    break;
                default:
                    throw new DataQueryException(Lang.as("错误的单别！"));
            }
            // Only original orders and purchases get a reverse number, and change documents never
            // do. appendReverseBody links it to orderNo through parent_order_no_.
            if (tb == TBType.OD || tb == TBType.DA) {
                // 创建反向业务单身
                appendReverseBody(handle, DataRow.of("order_no_", orderNo, "business_code_", templateNo));
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Sets final_ from the input on every row of the number and on every row whose parent is that
     * number, such as its reverse rows. This keeps searchRecordList's final_ filter in step for
     * the whole chain.
     */
    @DataValidate(value = "orderNo", name = "业务单号", message = "%s 不能为空")
    public DataSet updateFinal(IHandle handle, DataRow headIn) {
        String orderNo = headIn.getString("orderNo");
        EntityMany<BusinessOrderRecordEntity> entityBus1 = EntityMany
                .open(handle, BusinessOrderRecordEntity.class, orderNo);
        entityBus1.updateAll(item -> item.setFinal_(headIn.getBoolean("final")));
        EntityMany<BusinessOrderRecordEntity> entityBus2 = EntityMany.open(handle,
                BusinessOrderRecordEntity.class, where -> {
                    where.eq("parent_order_no_", orderNo);
                });
        entityBus2.updateAll(item -> item.setFinal_(headIn.getBoolean("final")));
        return new DataSet().setOk();
    }

    /**
     * Returns the record rows whose parent is the given number and whose number row has the
     * requested type_. An empty result is an error only for 回单. For other types it returns an
     * empty ok result.
     */
    @Description("查询业务单")
    public DataSet searchReverseDetail(IHandle handle, DataRow headIn) {
        if (!headIn.hasValue("order_no_"))
            return new DataSet().setMessage(Lang.as("业务单号不能为空！"));
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select * from %s bor", "p_business_order_record");
        mq.add("inner join %s bon on bor.order_no_=bon.order_no_", "p_business_order_no");
        SqlWhere where = mq.addWhere();
        where.eq("parent_order_no_", headIn.getString("order_no_"));
        where.eq("type_", headIn.getEnum("type_", TypeEnum.class));
        where.build();
        mq.openReadonly();
        if (mq.eof() && headIn.getEnum("type_", TypeEnum.class) == TypeEnum.回单) { // 回单状态下查询不到数据时返回错误
            return new DataSet().setMessage(
                    String.format(Lang.as("未查询到业务单号 %s 的记录！"), headIn.getString("order_no_")));
        }
        // Only the returned rows are changed. The query was opened read-only and nothing is
        // written back.
        while (mq.fetch()) {
            if (TBType.OD.name().equals(mq.getString("tb_")))
                mq.setValue("ratio_", ""); // 销售单不显示权重
        }
        return mq.setOk();
    }

    /**
     * Returns a one-row result holding the root number of the chain that contains the given
     * number.
     */
    public DataSet searchParentOrderNo(IHandle handle, DataRow headIn) {
        if (!headIn.hasValue("order_no_"))
            return new DataSet().setMessage(Lang.as("业务单号不能为空！"));
        DataSet dataSet = getRecordOne(handle, headIn.getString("order_no_"));
        return dataSet.setOk();
    }

    /**
     * Loads one record row of the number and follows parent_order_no_ upward until it finds a
     * number with no parent. For example, reverse number R with parent F, where F has no parent,
     * returns F. A number without record rows ends with a message result.
     */
    private DataSet getRecordOne(IHandle handle, String orderNo) {
        EntityOne<BusinessOrderRecordEntity> entity = EntityOne.open(handle, BusinessOrderRecordEntity.class,
                where -> where.eq("order_no_", orderNo).sqlText().setMaximum(1));
        if (entity.isEmpty()) {
            return new DataSet().setMessage(Lang.as("未查到业务单号的使用记录！"));
        }
        String parentOrderNo = entity.get().getParent_order_no_();
        if (Utils.isEmpty(parentOrderNo)) {
            return new DataSet().append().setValue("order_no_", orderNo);
        } else {
            return getRecordOne(handle, parentOrderNo);
        }
    }

    /**
     * Checks that the last step of a parent chain, the highest it_ row, is done. It needs a
     * tb_no_, and its OD or DA head must exist in the target corp with Status_ 1. Other tb_ values
     * pass after the tb_no_ check. An empty set of rows passes at once.
     */
    public static void checkParent(IHandle handle, EntityMany<BusinessOrderRecordEntity> entityParent)
            throws DataValidateException {
        Optional<BusinessOrderRecordEntity> max = entityParent.stream()
                .max(Comparator.comparing(BusinessOrderRecordEntity::getIt_));
        if (max.isEmpty())
            return;
        BusinessOrderRecordEntity entity = max.get();
        String tbNo = entity.getTb_no_();
        String orderNo = entity.getOrder_no_();
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException(
                    String.format(Lang.as("业务单号 %s 还未全部转单！"), orderNo));
        String targetCorpNo = entity.getTarget_corp_no_();

        if (TBType.OD.name().equals(entity.getTb_())) {
            DataSet dsOD = new DataSet();
            // The target corp's own service is used when it is the caller's corp. Otherwise
            // ErpServer.target reaches the other corp's API for the same call.
            if (targetCorpNo.equals(handle.getCorpNo())) {
                dsOD = SpringBean.get(ApiTranOD.class).getOrdH(handle,
                        DataRow.of(new Object[] { "TBNo_", tbNo }));
            } else {
                dsOD = ((ApiTranOD) ErpServer
                        .target(ApiTranOD.class, targetCorpNo))
                        .getOrdH(handle, DataRow.of(new Object[] { "TBNo_", tbNo }));
            }
            if (dsOD.isFail())
                throw new DataValidateException(dsOD.message());
            if (dsOD.eof())
                throw new DataValidateException(
                        String.format(Lang.as("账套 %s 的销售订单 %s 不存在！"), targetCorpNo, tbNo));
            if (dsOD.getInt("Status_") != 1)
                throw new DataValidateException(
                        String.format(Lang.as("账套 %s 的销售订单 %s 还未生效！"), targetCorpNo, tbNo));
        } else if (TBType.DA.name().equals(entity.getTb_())) {
            DataSet dsDA = new DataSet();
            if (targetCorpNo.equals(handle.getCorpNo())) {
                dsDA = SpringBean.get(ApiTranDA.class)
                        .getPurH(handle, DataRow.of(new Object[] { "TBNo_", tbNo }));
            } else {
                dsDA = ((ApiTranDA) ErpServer
                        .target(ApiTranDA.class, targetCorpNo))
                        .getPurH(handle, DataRow.of(new Object[] { "TBNo_", tbNo }));
            }
            if (dsDA.isFail())
                throw new DataValidateException(dsDA.message());
            if (dsDA.eof())
                throw new DataValidateException(
                        String.format(Lang.as("账套 %s 的采购订单 %s 不存在！"), targetCorpNo, tbNo));
            if (dsDA.getInt("Status_") != 1)
                throw new DataValidateException(
                        String.format(Lang.as("账套 %s 的采购订单 %s 还未生效！"), targetCorpNo, tbNo));
        }
    }

    /**
     * Finds the sibling 转单变更 row with the highest UID_ under the same parent, excluding orderNo
     * when it is given. If there is none, it returns at once. Otherwise that row must have a
     * tb_no_, and its change document, UO for OD and UD for DA, must have status_ 1 or 已生效's
     * ordinal. Any failure throws DataValidateException.
     */
    private void checkOtherBus(IHandle handle, String parentOrderNo, String orderNo) throws DataValidateException {
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select bor.order_no_,bor.tb_no_,bor.target_corp_no_,bor.tb_ from %s bor",
                "p_business_order_record");
        mq.add("inner join %s bon on bor.order_no_=bon.order_no_", "p_business_order_no");
        SqlWhere where = mq.addWhere();
        where.eq("bor.parent_order_no_", parentOrderNo)
                .eq("bon.type_", TypeEnum.转单变更);
        if (Utils.isNotEmpty(orderNo)) {
            where.neq("bor.order_no_", orderNo); // 排除自身
        }
        where.build();
        // Only the row with the highest UID_ is checked, so older siblings of the same parent are
        // not examined.
        mq.add("order by bor.UID_ DESC");
        mq.setMaximum(1);
        mq.openReadonly();
        if (mq.eof())
            return;
        String tbNo = mq.getString("tb_no_");
        String targetCorpNo = mq.getString("target_corp_no_");
        String tb = mq.getString("tb_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException(Lang.as("转单变更单还未全部转单，不允许回单！"));
        if (TBType.OD.name().equals(tb)) {
            DataSet dsUO = new DataSet();
            if (targetCorpNo.equals(handle.getCorpNo())) {
                dsUO = SpringBean.get(ApiTranUO.class).downloadUO(handle,
                        DataRow.of(new Object[] { "TBNo_", tbNo }));
            } else {
                dsUO = ((ApiTranUO) ErpServer.target(ApiTranUO.class, targetCorpNo)).downloadUO(handle,
                        DataRow.of(new Object[] { "TBNo_", tbNo }));
            }
            if (dsUO.isFail())
                throw new DataValidateException(dsUO.message());
            // Status is read from the downloaded document's head row, not from a body row.
            if (dsUO.head().getInt("status_") != 1)
                throw new DataValidateException(
                        String.format(Lang.as("账套 %s 的销售订单 %s 还未生效！"), targetCorpNo, tbNo));
        } else if (TBType.DA.name().equals(tb)) {
            DataSet dsUD = new DataSet();
            if (targetCorpNo.equals(handle.getCorpNo())) {
                dsUD = SpringBean.get(ApiTranUD.class).downloadUD(handle,
                        DataRow.of(new Object[] { "TBNo_", tbNo }));
            } else {
                dsUD = ((ApiTranUD) ErpServer.target(ApiTranUD.class, targetCorpNo)).downloadUD(handle,
                        DataRow.of(new Object[] { "TBNo_", tbNo }));
            }
            if (dsUD.isFail())
                throw new DataValidateException(dsUD.message());
            if (dsUD.head().getInt("status_") != TBStatusEnum.已生效.ordinal())
                throw new DataValidateException(
                        String.format(Lang.as("账套 %s 的采购订单 %s 还未生效！"), targetCorpNo, tbNo));
        }
    }

    /**
     * Runs when the caller's document is voided. It clears tb_no_ on the caller corp's record row
     * that points at tbNo under orderNo and sets its remark. The row then counts as uncreated
     * again: the sendQueue helpers will queue it, and checkParent rejects a chain whose last row
     * lacks tb_no_.
     */
    public static void backBusinessData(IHandle handle, String tbNo, String orderNo) {
        EntityOne<BusinessOrderRecordEntity> entity = EntityOne.open(handle, BusinessOrderRecordEntity.class,
                where -> {
                    where.eq("order_no_", orderNo);
                    where.eq("target_corp_no_", handle.getCorpNo());
                    where.eq("tb_no_", tbNo);
                });
        entity.update(item -> {
            item.setTb_no_("");
            item.setRemark_(Lang.as("单据作废"));
        });
    }

}
