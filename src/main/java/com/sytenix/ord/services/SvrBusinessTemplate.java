/*
 * Manages transfer templates: a header row in p_business_template_h, plus numbered body rows keyed
 * by the template code and a sequence it_. searchHead filters headers for the caller's corp and
 * adds a creator name and a supplier short name to each row. The other methods read, insert,
 * update or delete single header or body rows through entity lookups. New headers get a code from
 * getCode before insert. New body rows take the next sequence as row count plus one, which only
 * stays unique because deleteBody removes nothing but the highest sequence.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.util.Comparator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.BusinessOrderNoEntity;
import site.diteng.common.crm.entity.BusinessTemplateBodyEntity;
import site.diteng.common.crm.entity.BusinessTemplateHeadEntity;
import site.diteng.common.scm.entity.SupInfoEntity;

@Component
public class SvrBusinessTemplate implements IService {

    /**
     * Cache that searchHead uses to turn create_user_ codes into display names; when a user is not
     * found, the raw code is shown instead.
     */
    @Autowired
    private UserList userList;

    @Description("查询转单模版单头")
    public DataSet searchHead(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_business_template_h");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        // code_ wins over everything: when it is given, no disable_ filter is added, so a disabled
        // template can still be found by its code; otherwise an explicit disable_ is used, and
        // with neither only enabled templates are returned.
        if (headIn.hasValue("code_")) {
            where.eq("code_", headIn.getString("code_"));
        } else if (headIn.hasValue("disable_")) {
            where.eq("disable_", headIn.getBoolean("disable_"));
        } else {
            where.eq("disable_", false);
        }
        if (headIn.hasValue("name_")) {
            where.like("name_", headIn.getString("name_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("sup_code_")) {
            where.eq("sup_code_", headIn.getString("sup_code_"));
        }
        // Dates are widened to whole days, so the same date in date_from and date_to covers that
        // entire day.
        if (headIn.hasValue("date_from")) {
            where.gte("create_time_", headIn.getFastDate("date_from").toDayStart());
        }
        if (headIn.hasValue("date_to")) {
            where.lte("create_time_", headIn.getFastDate("date_to").toDayEnd());
        }
        // The free-text term is joined to the earlier conditions with AND, and matches on name,
        // remark or description by substring, or on supplier code exactly.
        if (headIn.hasValue("search_text_")) {
            String search = headIn.getString("search_text_");
            where.AND().like("name_", search, SqlWhere.LinkOptionEnum.All)
                    .or().eq("sup_code_", search)
                    .or().like("remark_", search, SqlWhere.LinkOptionEnum.All)
                    .or().like("template_description_", search, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // Sorts the loaded rows newest first before the loop below adds its computed columns.
        query.openReadonly().setSort(new String[]{
                "create_time_ desc"});

        // Suppliers are loaded in one batch so the loop can look up each row's sup_code_ without a
        // query per row.
        var supList = EntityQuery.findBatch(handle, SupInfoEntity.class);

        while (query.fetch()) {
            // 查询创建人名字
            var user = userList.get(query.getString("create_user_"));
            // create_user_name_ and sup_name_ are written only into the returned read-only data,
            // not back to the table.
            query.setValue("create_user_name_", user.isPresent() ? user.get().getName_() : query.getString("create_user_"));
            // 查询供应商简名
            query.setValue("sup_name_", supList.getOrDefault(SupInfoEntity::getShortName_, query.getString("sup_code_")));
        }
        return query.setOk();
    }

    @Description("查询转单模版单身")
    @DataValidate(value = "code_", name = "模版编号", message = "%s 不能为空")
    public DataSet searchBody(IHandle handle, DataRow headIn) throws DataQueryException {
        // A missing header is an error, but a template with no body rows is not: the result then
        // carries the header fields in its head and has no rows.
        var headOne = EntityOne.open(handle, BusinessTemplateHeadEntity.class, headIn.getString("code_"))
                .isEmptyThrow(() -> new DataQueryException("未查询到模版信息"));
        var bodyMany = EntityMany.open(handle, BusinessTemplateBodyEntity.class, headIn.getString("code_"));
        DataSet resultSet = new DataSet();
        resultSet.head().copyValues(headOne.current());
        if (bodyMany.isPresent()) {
            resultSet.appendDataSet(bodyMany.dataSet());
        }

        resultSet.first();
        while (resultSet.fetch()) {
            // Rows whose tb_ is OD get ratio_ blanked in the returned data only; the stored ratio
            // is left as it is.
            if (TBType.OD.name().equals(resultSet.getString("tb_"))) {
                resultSet.setValue("ratio_", ""); // 不使用比例字段
            }
        }
        return resultSet.setOk();
    }

    @Description("查询转单模版单身")
    @DataValidates({
            @DataValidate(value = "code_", name = "模版编号", message = "%s 不能为空"),
            @DataValidate(value = "it_", name = "模版序号", message = "%s 不能为空")
    })
    public DataSet downloadBody(IHandle handle, DataRow headIn) throws DataQueryException {
        // Exact lookup on code_ plus it_, so the result holds at most one body row, and an unknown
        // pair raises DataQueryException.
        var one = EntityOne.open(handle, BusinessTemplateBodyEntity.class,
                        headIn.getString("code_"),
                        headIn.getString("it_")
                ).isEmptyThrow(() -> new DataQueryException("未查询到模版信息"));

        return one.dataSet().setOk();
    }

    @Description("新增转单模版单头")
    @DataValidates({
            @DataValidate(value = "name_", name = "模版名称", message = "%s 不能为空"),
            @DataValidate(value = "sup_code_", name = "最终供应商", message = "%s 不能为空")
    })
    public DataSet appendHead(IHandle handle, DataRow headIn) throws DataQueryException, WorkingException {
        // getCode only checks that the code is unused at that moment; isPresentThrow covers the
        // case where the code is taken between that check and this insert.
        String code = getCode(handle);
        EntityOne.open(handle, BusinessTemplateHeadEntity.class, code)
                .isPresentThrow(() -> new DataQueryException("转单模版单头生成失败，请重试"))
                .orElseInsert(item -> {
                    item.setCode_(code);
                    item.setName_(headIn.getString("name_"));
                    item.setDisable_(false);
                    item.setSup_code_(headIn.getString("sup_code_"));
                    item.setRemark_(headIn.getString("remark_"));
                    // bus_type_ is read as a BusinessOrderNoEntity.BusTypeEnum value, so the
                    // stored type is limited to that enum.
                    item.setBus_type_(headIn.getEnum("bus_type_", BusinessOrderNoEntity.BusTypeEnum.class));
                    item.setTemplate_description_(headIn.getString("template_description_"));
                });
        DataSet resultSet = new DataSet();
        resultSet.createDataRow().setValue("code_", code);
        return resultSet.setOk();
    }


    @Description("新增转单模版单身")
    @DataValidate(value = "code_", name = "模版编号", message = "%s 不能为空")
    public boolean appendBody(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        // Text that is not a number is rejected only when ratio_ is given, but the negative check
        // below runs every time; for example "-1.5" passes the numeric test and then fails as
        // negative.
        if (headIn.hasValue("ratio_")) {
            if (Utils.isNotNumeric(headIn.getString("ratio_"))) {
                throw new DataValidateException("买卖比率必须输入数字");
            }
        }
        if (headIn.getDouble("ratio_") < 0) {
            throw new DataValidateException("买卖比率不允许输入负数");
        }
        // The document type is limited to four characters, so "ABCDE" is refused while an absent
        // tb_ passes.
        if (headIn.hasValue("tb_") && headIn.getString("tb_").length() > 4) {
            throw new DataValidateException("单别超过四位长度");
        }
        // The new sequence is the current row count plus one: with rows 1, 2 and 3 the new row
        // gets 4. This matches the highest number only while sequences run without gaps from 1.
        int it = 1;
        var itMany = EntityMany.open(handle, BusinessTemplateBodyEntity.class, headIn.getString("code_"));
        if (itMany.isPresent()) {
            it = itMany.size() + 1;
        }

        // Copied into a separate final local so the insert lambda can capture it, since it may
        // have been reassigned above.
        int bodyIt = it;
        // If the computed sequence is already taken, for example by a concurrent append, the
        // insert is refused with DataQueryException instead of overwriting that row.
        EntityOne.open(handle, BusinessTemplateBodyEntity.class, headIn.getString("code_"), String.valueOf(it))
                .isPresentThrow(() -> new DataQueryException("转单模版单身生成失败，请重试"))
                .orElseInsert(item -> {
                    item.setCode_(headIn.getString("code_"));
                    item.setIt_(bodyIt);
                    item.setTarget_corp_no_(headIn.getString("target_corp_no_"));
                    item.setTarget_corp_name_(headIn.getString("target_corp_name_"));
                    item.setTb_(headIn.getString("tb_"));
                    item.setCus_code_(headIn.getString("cus_code_"));
                    item.setCus_name_(headIn.getString("cus_name_"));
                    item.setSup_code_(headIn.getString("sup_code_"));
                    item.setSup_name_(headIn.getString("sup_name_"));
                    item.setDept_code_(headIn.getString("dept_code_"));
                    item.setDept_name_(headIn.getString("dept_name_"));
                    item.setRatio_(headIn.getDouble("ratio_"));
                    item.setRemark_(headIn.getString("remark_"));
                    item.setAuto_confirm_(headIn.getBoolean("auto_confirm_"));
                });

        return true;
    }

    @Description("修改转单模版单头")
    @DataValidate(value = "code_", name = "模版编号", message = "%s 不能为空")
    public boolean modifyHead(IHandle handle, DataRow headIn) throws DataQueryException {
        EntityOne.open(handle, BusinessTemplateHeadEntity.class, headIn.getString("code_"))
                .isEmptyThrow(() -> new DataQueryException("未查询到模版信息"))
                .update(item -> {
                    // disable_, remark_, bus_type_ and template_description_ are overwritten on
                    // every call, while name_ and sup_code_ change only when a value is given.
                    item.setDisable_(headIn.getBoolean("disable_"));
                    if (headIn.hasValue("name_")) {
                        item.setName_(headIn.getString("name_"));
                    }
                    if (headIn.hasValue("sup_code_")) {
                        item.setSup_code_(headIn.getString("sup_code_"));
                    }
                    item.setRemark_(headIn.getString("remark_"));
                    item.setBus_type_(headIn.getEnum("bus_type_", BusinessOrderNoEntity.BusTypeEnum.class));
                    item.setTemplate_description_(headIn.getString("template_description_"));
                });
        return true;
    }

    @Description("修改转单模版单身")
    @DataValidates({
            @DataValidate(value = "code_", name = "模版编号", message = "%s 不能为空"),
            @DataValidate(value = "it_", name = "模版单序", message = "%s 不能为空")
    })
    public boolean modifyBody(IHandle handle, DataRow headIn) throws DataQueryException, DataValidateException {
        // Same ratio_ and tb_ checks as appendBody, applied before the row is looked up.
        if (headIn.hasValue("ratio_")) {
            if (Utils.isNotNumeric(headIn.getString("ratio_"))) {
                throw new DataValidateException("买卖比率必须输入数字");
            }
        }
        if (headIn.getDouble("ratio_") < 0) {
            throw new DataValidateException("买卖比率不允许输入负数");
        }

        if (headIn.hasValue("tb_") && headIn.getString("tb_").length() > 4) {
            throw new DataValidateException("单别超过四位长度");
        }

        EntityOne.open(handle, BusinessTemplateBodyEntity.class,
                        headIn.getString("code_"),
                        headIn.getString("it_"))
                .isEmptyThrow(() -> new DataQueryException("未查询到模版信息"))
                .update(item -> {
                    // Every editable body field is overwritten from the input, so callers must
                    // send the whole row; code_ and it_ stay unchanged.
                    item.setTarget_corp_no_(headIn.getString("target_corp_no_"));
                    item.setTarget_corp_name_(headIn.getString("target_corp_name_"));
                    item.setTb_(headIn.getString("tb_"));
                    item.setCus_code_(headIn.getString("cus_code_"));
                    item.setCus_name_(headIn.getString("cus_name_"));
                    item.setSup_code_(headIn.getString("sup_code_"));
                    item.setSup_name_(headIn.getString("sup_name_"));
                    item.setDept_code_(headIn.getString("dept_code_"));
                    item.setDept_name_(headIn.getString("dept_name_"));
                    item.setRatio_(headIn.getDouble("ratio_"));
                    item.setRemark_(headIn.getString("remark_"));
                    item.setAuto_confirm_(headIn.getBoolean("auto_confirm_"));
                });
        return true;
    }

    @Description("删除转单模版单身")
    @DataValidates({
            @DataValidate(value = "code_", name = "模版编号", message = "%s 不能为空"),
            @DataValidate(value = "it_", name = "模版单序", message = "%s 不能为空")
    })
    public boolean deleteBody(IHandle handle, DataRow headIn) throws DataValidateException {
        // A template with no body rows fails here, before the sequence check.
        var many = EntityMany.open(handle, BusinessTemplateBodyEntity.class, headIn.getString("code_"))
                .isEmptyThrow(() -> new DataValidateException("未查询到模版单身内容"));
        // 判断要删除的笔序是否为最后一笔
        Integer maxIt = many.stream().max(Comparator.comparingInt(BusinessTemplateBodyEntity::getIt_)).get().getIt_();
        if (headIn.getInt("it_") != maxIt) {
            throw new DataValidateException("请从最后一笔单身开始删除");
        }
        // A second lookup on the exact code_ and it_ pair loads the single row that is then
        // deleted.
        EntityOne.open(handle, BusinessTemplateBodyEntity.class,
                        headIn.getString("code_"),
                        headIn.getString("it_"))
                .isEmptyThrow(() -> new DataValidateException("未查询到模版单身内容"))
                .delete();
        return true;
    }

    private String getCode(IHandle handle) throws WorkingException {
        // Builds codes as "T", then the current date with its dashes removed, then three random
        // digits, trying up to ten candidates against the header table.
        String date = new FastDate().toString().replaceAll("-", "");
        for (int i = 0; i < 10; i++) {
            String code = "T" + date + Utils.getNumRandom(3);
            EntityOne<BusinessTemplateHeadEntity> one = EntityOne.open(handle, BusinessTemplateHeadEntity.class, code);
            if (one.isEmpty()) {
                return code;
            }
        }
        // Reached only when all ten random candidates already exist for today's date.
        throw new WorkingException("转单模版编号生成失败，请重试");
    }

    public static void main(String[] args) {
        // Runs ServiceSign.buildSourceCode on this class; none of the service methods call it.
        ServiceSign.buildSourceCode(SvrBusinessTemplate.class);
    }
}
