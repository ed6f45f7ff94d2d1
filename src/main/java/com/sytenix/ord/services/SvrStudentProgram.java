/*
 * Keeps student files keyed by retail order number (BENo_) for the current account. download reads
 * the matching row into the head. save validates the fields, then inserts or updates one
 * StudentFileEntity, and check confirms that an upstream account is configured and that
 * attachments have been uploaded. Only the insert path of save calls getCusCode, which reads
 * SCMNetAccredit for the customer code that the upstream account assigned to this account. Both
 * save and check read the upstream account number from the StudentFileSupCorpNo option, and each
 * returns a DataSet whose state 1 marks success.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.StudentFileSupCorpNo;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.ImageGather;
import site.diteng.common.person.entity.StudentFileEntity;

@Description("有成助学计划,档案管理")
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SvrStudentProgram implements IService {
    // 查询
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        String beNo = headIn.getString("BENo_");
        // stopRun throws when its condition is true, so an empty order number ends the call before
        // any query runs.
        DataValidateException.stopRun(Lang.as("零售单号不允许空！"), "".equals(beNo));

        BuildQuery f = new BuildQuery(handle);
        // Filtering on CusCorpNo_ limits results to files where this account is the customer, not
        // files it owns upstream.
        f.byField("CusCorpNo_", handle.getCorpNo());
        f.byField("BENo_", beNo);
        f.add("select * from %s", "studentfile");
        DataSet dataOut = f.open();
        // Copies the first matching row into the head so callers can read fields from it; with no
        // match the head stays empty but state is still 1.
        if (!dataOut.eof())
            dataOut.head().copyValues(dataOut.current());
        return dataOut.setState(1).disableStorage();
    }

    // 更新
    @DataValidates({@DataValidate(value = "BENo_", message = "零售单号不允许空！"),
            @DataValidate(value = "StudentName_", message = "学生姓名不允许空！"),
            @DataValidate(value = "BirthDay_", message = "学生生日不允许空！"),
            @DataValidate(value = "School_", message = "就读学校不允许空！"),
            @DataValidate(value = "IDNumber_", message = "身份证号不允许空！"),
            @DataValidate(value = "ParentName_", message = "家长姓名不允许空！"),
            @DataValidate(value = "Mobile_", message = "联系方式不允许空！")})
    public DataSet save(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        String beNo = headIn.getString("BENo_");
        String studentName = headIn.getString("StudentName_");
        Datetime birthDay = headIn.getFastTime("BirthDay_");
        String school = headIn.getString("School_");
        String idNumber = headIn.getString("IDNumber_");
        String parentName = headIn.getString("ParentName_");
        String mobile = headIn.getString("Mobile_");
        String supCorpNo = Application.getBean(StudentFileSupCorpNo.class).getValue(handle);
        // An empty upstream option stops the save before any lookup or write happens.
        DataValidateException.stopRun(Lang.as("互联上游帐套为空，无法保存，请先点击左下方设置按钮进行设置"), "".equals(supCorpNo));

        // The record is found by this account as customer plus order number, which is the same key
        // download uses.
        EntityOne<StudentFileEntity> entityOne = EntityOne.open(handle, StudentFileEntity.class,
                where -> where.eq("CusCorpNo_", handle.getCorpNo()).eq("BENo_", beNo));
        if (entityOne.isEmpty()) {
            // The customer code is fetched before inserting, so a missing, unfinished or
            // wrong-type link throws WorkingException and nothing is written.
            String cusCode = getCusCode(handle, supCorpNo);
            entityOne.orElseInsert(item -> {
                // The owning account (CorpNo_) is the upstream one, while CusCorpNo_ records this
                // account.
                item.setCorpNo_(supCorpNo);
                item.setCusCode_(cusCode);
                item.setBENo_(beNo);
                item.setCusCorpNo_(handle.getCorpNo()); // 零售下单客户，也是本帐套
                item.setFinal_(false);  // 从零售点过来都是未审核
                item.setStudentName_(studentName);
                item.setSex_(headIn.getInt("Sex_"));
                item.setBirthDay_(birthDay);
                item.setSchool_(school);
                int grade = headIn.getInt("Grade_");
                // Expected grade is current year minus birth year minus 3. For example, a child
                // born 10 years before the current year gets 7, and an entered Grade_ of 6 stores
                // GradeDiff_ = -1.
                int actualGrade = Integer.parseInt(new Datetime().getYear()) - Integer.parseInt(headIn.getFastDate("BirthDay_").getYear()) - 3; // 实际应就读年级
                item.setGrade_(grade);
                item.setGradeDiff_(grade - actualGrade);
                item.setIDNumber_(idNumber);
                item.setParentName_(parentName);
                item.setMobile_(mobile);

                // Address_ is the concatenation, without separators, of area levels 1–4 that are
                // not blank, "请选择" or "(无)", followed by Area5_ whether or not it is empty. For
                // example, Area1_ "X", Area2_ "请选择" and Area5_ "Y" give "XY", and Area2_ is left
                // unset.
                String address = "";
                String area1 = headIn.getString("Area1_").trim();
                if (!("".equals(area1)) && !Lang.as("请选择").equals(area1) && !Lang.as("(无)").equals(area1)) {
                    address += area1;
                    item.setArea1_(area1);
                }
                String area2 = headIn.getString("Area2_").trim();
                if (!("".equals(area2)) && !Lang.as("请选择").equals(area2) && !Lang.as("(无)").equals(area2)) {
                    address += area2;
                    item.setArea2_(area2);
                }
                String area3 = headIn.getString("Area3_").trim();
                if (!("".equals(area3)) && !Lang.as("请选择").equals(area3) && !Lang.as("(无)").equals(area3)) {
                    address += area3;
                    item.setArea3_(area3);
                }
                String area4 = headIn.getString("Area4_").trim();
                if (!("".equals(area4)) && !Lang.as("请选择").equals(area4) && !Lang.as("(无)").equals(area4)) {
                    address += area4;
                    item.setArea4_(area4);
                }
                String area5 = headIn.getString("Area5_").trim();
                address += area5;
                item.setArea5_(area5);
                item.setAddress_(address);
            });
        } else {
            // The update path leaves CorpNo_, CusCode_, BENo_ and Final_ untouched and rewrites
            // only the student details. An area level that is skipped here keeps its previous
            // stored value, while Address_ is rebuilt from the levels that are accepted.
            entityOne.update(item -> {
                item.setStudentName_(studentName);
                item.setSex_(headIn.getInt("Sex_"));
                item.setBirthDay_(birthDay);
                item.setSchool_(school);
                int grade = headIn.getInt("Grade_");
                int actualGrade = Integer.parseInt(new Datetime().getYear()) - Integer.parseInt(headIn.getFastDate("BirthDay_").getYear()) - 3; // 实际应就读年级
                item.setGrade_(grade);
                item.setGradeDiff_(grade - actualGrade);
                item.setIDNumber_(idNumber);
                item.setParentName_(parentName);
                item.setMobile_(mobile);

                String address = "";
                String area1 = headIn.getString("Area1_").trim();
                if (!("".equals(area1)) && !Lang.as("请选择").equals(area1) && !Lang.as("(无)").equals(area1)) {
                    address += area1;
                    item.setArea1_(area1);
                }
                String area2 = headIn.getString("Area2_").trim();
                if (!("".equals(area2)) && !Lang.as("请选择").equals(area2) && !Lang.as("(无)").equals(area2)) {
                    address += area2;
                    item.setArea2_(area2);
                }
                String area3 = headIn.getString("Area3_").trim();
                if (!("".equals(area3)) && !Lang.as("请选择").equals(area3) && !Lang.as("(无)").equals(area3)) {
                    address += area3;
                    item.setArea3_(area3);
                }
                String area4 = headIn.getString("Area4_").trim();
                if (!("".equals(area4)) && !Lang.as("请选择").equals(area4) && !Lang.as("(无)").equals(area4)) {
                    address += area4;
                    item.setArea4_(area4);
                }
                String area5 = headIn.getString("Area5_").trim();
                address += area5;
                item.setArea5_(area5);
                item.setAddress_(address);
            });
        }
        // Returns an empty DataSet with state 1; callers get no saved data back.
        return new DataSet().setState(1).disableStorage();
    }

    // 校验
    @DataValidate(value = "BENo_", message = "零售单号不允许为空！")
    public DataSet check(IHandle handle, DataRow headIn) {
        String beNo = headIn.getString("BENo_");
        String supCorpNo = Application.getBean(StudentFileSupCorpNo.class).getValue(handle);
        // Unlike save, a missing upstream option returns state 0 with a message instead of
        // throwing.
        if ("".equals(supCorpNo)) {
            return new DataSet().setState(0).setMessage(Lang.as("您还未设置互联上游帐套，请先点击左下方设置按钮进行设置！")).disableStorage();
        } else {
            MyOss myOss = new MyOss(handle);
            String srcType = ImageGather.folders.get(3);
            // Attachments are looked up for this account under the key formed as folder type, "-"
            // and order number, where the folder type is entry 3 of ImageGather.folders.
            DataSet query = myOss.getFileLinkList(null, handle.getCorpNo(), null, srcType + "-" + beNo);
            // Having no attached file at all fails the check; one or more files pass.
            if (query.eof()) {
                return new DataSet().setState(0).setMessage(Lang.as("您还未上传学生附件，请您点击左下方附件按钮进行上传！")).disableStorage();
            } else {
                return new DataSet().setState(1).disableStorage();
            }
        }
    }

    // 获取互联上游帐套的客户代码
    private String getCusCode(IHandle handle, String curCorpNo) throws WorkingException {
        // Finds the link record in which SupCode_ is the upstream account and CusCode_ is this
        // account.
        BuildQuery f = new BuildQuery(handle);
        f.byField("SupCode_", curCorpNo);
        f.byField("CusCode_", handle.getCorpNo());
        f.add("select * from %s", "SCMNetAccredit");
        MysqlQuery dsAuthorize = f.open();
        // The checks run in order (link exists, Type_ is 2, DownCusCode_ is set, Final_ is true),
        // and the first one that fails throws. Only the first row returned is examined.
        if (dsAuthorize.eof()) {
            throw new WorkingException(String.format(Lang.as("您还未与该上游 %s 进行互联，无法执行！"), curCorpNo));
        } else if (dsAuthorize.getInt("Type_") != 2) {
            throw new WorkingException(String.format(Lang.as("您与该上游 %s 建立的互联卡不是红卡，无法执行！"), curCorpNo));
        } else if ("".equals(dsAuthorize.getString("DownCusCode_"))) {
            throw new WorkingException(String.format(Lang.as("该上游 %s 还未设置互联客户，无法执行！"), curCorpNo));
        } else if (!dsAuthorize.getBoolean("Final_")) {
            throw new WorkingException(String.format(Lang.as("您与该上游 %s 建立的互联卡还未生效，无法执行！"), curCorpNo));
        } else {
            return dsAuthorize.getString("DownCusCode_");
        }
    }
}
