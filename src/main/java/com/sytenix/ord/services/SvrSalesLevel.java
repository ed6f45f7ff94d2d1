/*
 * Maintains salesperson level records in sales_level_detail. Each row is keyed by corporation,
 * effective month YM_ and salesperson code, and holds a level and an optional parent account.
 * search joins user info for names. append, modify and delete each work on the single row found by
 * YM_ and SalesCode_, and download adds department, role, mobile and display names to it. append
 * and modify both reject a parent equal to the salesperson and a pair already stored in reverse.
 * append also rejects a salesperson–parent pair that exists in any month and a second row for the
 * same month and salesperson; modify rejects the pair only in other months.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.ISystemTable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.RolesList;
import site.diteng.common.admin.services.cache.UserList;

@Description("业务等级维护")
@Component
@Scope("prototype")
public class SvrSalesLevel extends CustomService {

    /**
     * Gives the role name for the salesperson in download.
     */
    @Autowired
    private RolesList rolesList;
    @Autowired
    private UserList userList;
    /**
     * Supplies the user info table name joined in search.
     */
    @Autowired
    private ISystemTable systemTable;

    /**
     * 等级记录搜索
     *
     * @return 等级记录
     */
    public boolean search() {
        var headIn = dataIn().head();
        var f = new BuildQuery(this);
        f.byField("sld.CorpNo_", getCorpNo());
        // YM_ is applied on every search, unlike the two optional filters below.
        f.byField("sld.YM_", headIn.getString("YM_"));
        if (headIn.hasValue("SalesCode_")) {
            // One input value is matched against both the code column and the joined user name, so
            // either can be typed.
            f.byLink(new String[] { "sld.SalesCode_", "a1.Name_" }, headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("ParentCode_")) {
            f.byLink(new String[] { "sld.ParentCode_", "a2.Name_" }, headIn.getString("ParentCode_"));
        }
        f.add("select sld.*,a1.Name_ as SalesName,a2.Name_ as ParentName from %s sld", "sales_level_detail");
        // The inner join drops level rows whose salesperson has no user info row; the left join
        // keeps rows with no or unknown parent, leaving ParentName empty.
        f.add("inner join %s a1 on a1.CorpNo_=sld.CorpNo_ and a1.Code_=sld.SalesCode_", systemTable.getUserInfo());
        f.add("left join %s a2 on a2.CorpNo_=sld.CorpNo_ and a2.Code_=sld.ParentCode_", systemTable.getUserInfo());
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * 等级记录添加
     *
     * @return true
     * @throws DataValidateException 数据验证错误
     * @throws WorkingException      工作错误
     */
    public boolean append() throws DataValidateException, WorkingException {
        var headIn = dataIn().head();
        // 检查是否有相同上级记录
        String salesCode = headIn.getString("SalesCode_");
        DataValidateException.stopRun(Lang.as("业务帐号不允许为空！"), Utils.isEmpty(salesCode));
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun(Lang.as("生效年月不允许为空！"), Utils.isEmpty(ym));
        String parentCode = headIn.getString("ParentCode_");
        // salesCode is known non-empty here, so equals cannot fail on null; an empty parent passes
        // this check.
        DataValidateException.stopRun(Lang.as("业务帐号不允许与上级帐号一致"), salesCode.equals(parentCode));
        var ds = new MysqlQuery(this);
        // Looks for the same salesperson–parent pair in any month, and the error names the month
        // of the existing row. Example: if 202401 holds A under B, appending A under B for 202402
        // is refused citing 202401.
        ds.add("select * from %s where CorpNo_='%s' and SalesCode_='%s' and ParentCode_='%s'",
                "sales_level_detail", getCorpNo(), salesCode, parentCode);
        ds.open();
        if (!ds.eof()) {
            throw new WorkingException(String.format(Lang.as("生效年月 [%s] 已存在业务 [%s] 上级 [%s] 的记录，不允许重复设置！"), ds.getString("YM_"),
                    salesCode, parentCode));
        }
        // 检查是否存在相同年月的业务记录
        ds.clear();
        // Keeps at most one row per month and salesperson, which is the key download, modify and
        // delete rely on.
        ds.add("select * from %s where CorpNo_='%s' and YM_='%s' and SalesCode_='%s'",
                "sales_level_detail", getCorpNo(), ym, salesCode);
        ds.open();
        if (!ds.eof()) {
            throw new WorkingException(String.format(Lang.as("生效年月 %s 已存在业务 %s 记录"), ym, salesCode));
        }
        // 检查是否已有存在对应上级帐号与下级帐号颠倒
        if (!Utils.isEmpty(parentCode)) {
            var cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s where CorpNo_='%s' and SalesCode_='%s' and ParentCode_='%s'",
                    "sales_level_detail", getCorpNo(), parentCode, salesCode);
            cdsTmp.open();
            if (!cdsTmp.eof()) {
                throw new WorkingException(String.format(Lang.as("帐号 [%s] 与帐号 [%s] 不能互为上下级！"), salesCode, parentCode));
            }
        }
        // 业务等级记录
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("YM_", ym);
        ds.setValue("SalesCode_", salesCode);
        ds.setValue("Level_", headIn.getInt("Level_"));
        ds.setValue("ParentCode_", parentCode);
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        // The applicant fields are written only here; modify changes only the update fields, so
        // they keep the original creator.
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * 等级记录下载
     *
     * @return 等级记录
     * @throws DataValidateException 数据验证错误
     * @throws UserNotFindException
     * @throws WorkingException
     */
    public boolean download() throws DataValidateException, UserNotFindException, WorkingException,
            ServiceExecuteException {
        var headIn = dataIn().head();
        //检查生效年月
        String ym = headIn.getString("YM_");
        // Month and salesperson are both required because together they locate the single row.
        DataValidateException.stopRun(Lang.as("年月不允许为空！"), Utils.isEmpty(ym));
        //检查业务代码
        String salesCode = headIn.getString("SalesCode_");
        DataValidateException.stopRun(Lang.as("帐号代码不允许为空！"), Utils.isEmpty(salesCode));

        //根据生效年月+业务帐号号获取等级记录
        var ds = new MysqlQuery(this);
        ds.add("select * from %s", "sales_level_detail");
        ds.add("where CorpNo_='%s' and YM_='%s' and SalesCode_='%s'",
                getCorpNo(), ym, salesCode);
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("生效年月 %s 业务代码 %s 不存在！"), ym, salesCode));
        }

        dataOut().head().copyValues(ds.current());
        // 获取当前业务信息
        UserInfoEntity userInfo = userList.get(salesCode).orElseThrow(() -> new UserNotFindException(salesCode));
        // 岗位名称
        String roleName = rolesList.getName(userInfo.getRoleCode_());

        // 部门名称
        var findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptCode = userInfo.getDeptCode_();
        // The department name is looked up from the salesperson's current user record, not from
        // anything stored on the level row.
        String deptName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);

        dataOut().head().setValue("DeptName", deptName);
        dataOut().head().setValue("RoleName", roleName);
        // 手机号码
        dataOut().head().setValue("Mobile_", userInfo.getMobile_());

        // 上级帐号
        String parentName = userList.getName(ds.getString("ParentCode_"));
        dataOut().head().setValue("ParentName", parentName);

        // 业务帐号
        String salesName = userList.getName(ds.getString("SalesCode_"));
        dataOut().head().setValue("SalesName", salesName);

        // 申请人
        String appName = userList.getName(ds.getString("AppUser_"));
        dataOut().head().setValue("AppName", appName);

        // 更新人
        String updateName = userList.getName(ds.getString("UpdateUser_"));
        dataOut().head().setValue("UpdateName", updateName);

        return true;
    }

    /**
     * 等级记录修改
     *
     * @return true
     * @throws DataValidateException 数据验证错误
     * @throws WorkingException      工作错误
     */
    public boolean modify() throws DataValidateException, WorkingException {
        var headIn = dataIn().head();
        //检查生效年月
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun(Lang.as("年月不允许为空！"), Utils.isEmpty(ym));
        //检查业务代码
        String salesCode = headIn.getString("SalesCode_");
        DataValidateException.stopRun(Lang.as("帐号代码不允许为空！"), Utils.isEmpty(salesCode));
        //根据生效年月+业务帐号获取等级记录
        var ds = new MysqlQuery(this);
        ds.add("select * from %s", "sales_level_detail");
        ds.add("where CorpNo_='%s' and YM_='%s' and SalesCode_='%s'",
                getCorpNo(), ym, salesCode);
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("生效年月 %s 业务代码 %s 不存在！"), ym, salesCode));
        }
        //上级帐号判断
        ds.edit();
        String parentCode = headIn.getString("ParentCode_");
        // An empty parent skips all parent checks and is written as-is below, removing the row's
        // parent.
        if (!Utils.isEmpty(parentCode)) {
            if (salesCode.equals(parentCode)) {
                throw new WorkingException(Lang.as("上级帐号不允许为当前业务帐号"));
            }
            //检查是否已有存在对应上级帐号与下级帐号颠倒
            var cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s where CorpNo_='%s' and SalesCode_='%s' and ParentCode_='%s'",
                    "sales_level_detail", getCorpNo(), parentCode, salesCode);
            cdsTmp.open();
            if (!cdsTmp.eof()) {
                throw new WorkingException(String.format(Lang.as("帐号 [%s] 与帐号 [%s] 不能互为上下级！"), salesCode, parentCode));
            }
            //检查其他生效年月是否已有相同业务帐号与上级帐号的记录
            cdsTmp.clear();
            // YM_<> excludes the row being edited, so saving the same parent again in the same
            // month passes.
            cdsTmp.add("select * from %s where CorpNo_='%s' and YM_<>'%s' and SalesCode_='%s' and ParentCode_='%s'",
                    "sales_level_detail", getCorpNo(), ym, salesCode, parentCode);

            cdsTmp.open();
            if (!cdsTmp.eof()) {
                throw new WorkingException(String.format(Lang.as("生效年月 [%s] 已存在业务 [%s] 上级 [%s] 的记录，不允许重复设置！"),
                        cdsTmp.getString("YM_"), salesCode, parentCode));
            }
        }
        // YM_ and SalesCode_ are never changed because they locate the row; moving a record to
        // another month means deleting it and appending a new one.
        ds.setValue("ParentCode_", parentCode);
        ds.setValue("Level_", headIn.getInt("Level_"));
        ds.setValue("Remark_", headIn.getString("Remark_"));

        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * 等级记录删除
     *
     * @return true
     * @throws DataValidateException 数据验证错误
     * @throws WorkingException      工作错误
     */
    public boolean delete() throws DataValidateException, WorkingException {
        var headIn = dataIn().head();
        //检查生效年月
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun(Lang.as("年月不允许为空！"), Utils.isEmpty(ym));
        //检查业务代码
        String salesCode = headIn.getString("SalesCode_");
        DataValidateException.stopRun(Lang.as("帐号代码不允许为空！"), Utils.isEmpty(salesCode));
        var ds = new MysqlQuery(this);
        ds.add("select * from %s", "sales_level_detail");
        ds.add("where CorpNo_='%s' and YM_='%s' and SalesCode_='%s'",
                getCorpNo(), ym, salesCode);
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("生效年月 %s 业务代码 %s 不存在！"), ym, salesCode));
        }
        // Removes the current row only; append's month check keeps a single row per month and
        // salesperson.
        ds.delete();
        return true;
    }
}
