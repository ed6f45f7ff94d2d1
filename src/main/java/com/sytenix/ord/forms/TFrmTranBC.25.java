package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.io.File;
import java.io.IOException;
import java.util.List;
import org.apache.commons.io.FilenameUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.services.DitengOss;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.TradeServices;
import site.diteng.dpl.api.DplServer;
import site.diteng.dpl.api.enclosure.ApiEnclosure;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission(value = "sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    /**
     * Copies the logistics fields of an arrangement row into a TranBC header keyed by its TBNo_
     * and hands them to the local setLogistics service; the service's output is returned
     * unchanged.
     */
    private DataSet updateTranBCLogisticsInfo(DataRow head) {
        DataRow tranBCHeadIn = new DataRow();

        tranBCHeadIn.setValue("TBNo_", head.getString("tb_no_"));
        tranBCHeadIn.setValue("FastMail_", head.getString("arrange_no_"));
        tranBCHeadIn.setValue("Logistics_", head.getString("logistics_name_"));
        tranBCHeadIn.setValue("FreightWay_", head.getString("carry_type_"));
        // Backslashes are stripped from the destination before the receiving detail is appended,
        // so a destination of "A\B" plus detail "C" gives "ABC".
        tranBCHeadIn.setValue("Address_", String.format("%s%s",
                head.getString("destination_").replaceAll("\\\\", ""), head.getString("receive_detail_")));
        tranBCHeadIn.setValue("Contact_", head.getString("receive_name_"));
        tranBCHeadIn.setValue("Tel_", head.getString("receive_phone_"));

        ServiceSign svr = TradeServices.TAppTranBC.setLogistics.callLocal(this, tranBCHeadIn);

        return svr.dataOut();
    }

    /**
     * Stores one uploaded file for an order as an enclosure of type 2 and obj_type 13, staging it
     * in MongoOSS first and removing the staged copy after the enclosure service call.
     */
    public IPage logisticsUpload() throws IOException {
        JsonPage page = new JsonPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        List<DiskFileItem> uploadFiles = MultipartFiles.get(this);
        String path = getRequest().getServletContext().getRealPath("uploads");
        String filePath = path + "\\";
        if (!new File(filePath).isDirectory()) {
            new File(filePath).mkdirs();
        }
        DiskFileItem fileItem = null;
        int total = 0;
        // Form fields are skipped; when several files arrive, only the last one is kept, while
        // total still counts all of them.
        for (DiskFileItem item : uploadFiles) {
            if (item.isFormField()) { // 普通字段
            } else {
                total++;
                fileItem = item;
            }
        }
        if (total == 0) {
            return page.setResultMessage(false, Lang.as("请选择需要上传的文件"));
        }
        DataRow addRow = new DataRow();
        addRow.setValue("obj_code_", tbNo);
        addRow.setValue("type_", 2);
        // A selected file with zero bytes is answered with the same message as no file at all.
        if(fileItem.getSize() == 0){
            return page.setResultMessage(false, Lang.as("请选择需要上传的文件"));
        }
        // The order number becomes a path segment of the storage key, so separators, ".." and NUL
        // characters are refused.
        if (!isPathSegment(tbNo)) {
            return page.setResultMessage(false, Lang.as("单号不正确"));
        }
        String fileName = fileItem.getName().toLowerCase();
        Long size = fileItem.getSize();
        // Each call to getGuid gives its own value, so the target key and the staging key end in
        // different names.
        String ossObject = String.format("%s/%s/%s/%s/%s." + FilenameUtils.getExtension(fileName), "220701", tbNo,
                "arrangeCar", "contractEnclosure", Utils.getGuid());
        String sourcePath = String.format("%s/%s/%s/%s/%s." + FilenameUtils.getExtension(fileName), "220701", tbNo,
                "arrangeCar", "contractEnclosure", Utils.getGuid());
        addRow.setValue("path_", ossObject);
        addRow.setValue("name_", fileName);
        addRow.setValue("suffix_", "." + FilenameUtils.getExtension(fileName));
        addRow.setValue("site_", size);
        addRow.setValue("obj_type_", 13);
        // The source is the OSS host joined with the staging key, which must match the key
        // uploaded just below.
        addRow.setValue("SourcePath_", SpringBean.get(DitengOss.class).host() + "/" + sourcePath); // 上传地址
        addRow.setValue("TargetPath_", ossObject); // 资源服地址
        MongoOSS.upload(sourcePath, fileItem.getInputStream(), null);
        // 开始更新合同附件
        DataSet addSvr = DplServer.target(ApiEnclosure.class).saveBatchData(this, addRow.toDataSet());
        // 删除临时环境
        MongoOSS.delete(sourcePath);

        // The page result is always success; a failed enclosure save only shows up through its
        // message text.
        return page.setResultMessage(true, addSvr.isFail() ? addSvr.message() : Lang.as("文件上传成功"));
    }

    private static boolean isPathSegment(String value) {
        if (value == null)
            return true;
        return !value.contains("/") && !value.contains("\\") && !value.contains("..") && !value.contains("\0");
    }

    public IPage logisticsDelete() throws DataValidateException {
        // The outcome message is put in the user's form buffer under "msg" so the page reached by
        // the redirect can show it; the buffer is closed before redirecting.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.getLogisticsNumber")) {
            String uid = getRequest().getParameter("uid");
            String objCode = getRequest().getParameter("objCode");
            DataSet dataOut = DplServer.target(ApiEnclosure.class).delete(this, DataRow.of("UID_", uid, "obj_code_", objCode).toDataSet());
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
            } else {
                buff.setValue("msg", Lang.as("该图片已删除！"));
            }
        }
        return new RedirectPage(this, "TFrmTranBC.getLogisticsNumber");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
