package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import com.sytenix.ord.entity.CargoAppendHeadEntity;
import com.sytenix.ord.services.SvrPlatformLoginsics;
import java.util.List;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.other.UIImageList;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.ui.SelectAddressField;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.CspServer;
import site.diteng.dpl.api.DplServer;
import site.diteng.dpl.api.camera.ApiWatermarkCamera;
import site.diteng.dpl.api.enclosure.ApiEnclosure;
import site.diteng.fpl.api.cargo.ApiFplCargoAppendDraft;
import site.diteng.fpl.api.cargo.ApiFplCargoOrder;
import site.diteng.trade.api.ApiCusInfo;

@Permission("sell.stock.out.wholesale")
@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    public IPage getLogisticsNumber() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmCusLinePrice.js");
        page.addScriptFile("js/ord/bc/TFrmTranBC.js");
        // 标题
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("物流单号"));
        UIToolbar toolbar = page.getToolBar(this);
        new UISheetHelp(toolbar).addLine(Lang.as("请填写物流信息"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmTranBC.getLogisticsNumber")) {
            String cusCode = page.getValue(buff, "cusCode");
            if (Utils.isEmpty(cusCode)) {
                return page.setMessage(Lang.as("客户代码不能为空"));
            }
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return page.setMessage(Lang.as("销售单号不能为空"));
            }
            SvrPlatformLoginsics svrPlatformLoginsics = SpringBean.get(SvrPlatformLoginsics.class);
            svrPlatformLoginsics.bcInitInfo(this, DataRow.of("tb_no_", tbNo, "CusCode_", cusCode));
            // 左边菜单
            UrlRecord leftMenu = new UrlRecord();
            leftMenu.setSite("TFrmTranBC.modify");
            header.addLeftMenu(leftMenu.getUrl(), Lang.as("销售单"));
            UIFormVertical form = page.createForm();
            DataRow row = new DataRow();
            row.setValue("CusCode_", cusCode);
            svrPlatformLoginsics = SpringBean.get(SvrPlatformLoginsics.class);
            DataSet dataOut = svrPlatformLoginsics.download(this, DataRow.of("tb_no_", tbNo));
            if (dataOut.isOk() && dataOut.head().hasValue("tb_no_")) {
                row.copyValues(dataOut.head());
                if (!row.hasValue("arrange_no_") && row.hasValue("cargo_no_")) {
                    row.setValue("arrange_no_", row.getString("cargo_no_"));
                }
            } else {
                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getCusInfo());
                mongo.add("where corpNo_='%s'", getCorpNo());
                mongo.add("and cusCode_='%s'", cusCode);
                mongo.open();
                DataSet dataSet = new DataSet();
                if (mongo.size() > 0 && mongo.current().hasValue("receiving_")) {
                    dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                    row.setValue("receive_name_", dataSet.getString("contact_"));
                    row.setValue("receive_phone_", dataSet.getString("mobile_"));
                    row.setValue("destination_", dataSet.getString("destination_"));
                    row.setValue("receive_detail_", dataSet.getString("receive_detail_"));
                    row.setValue("receive_lonlat_", dataSet.getString("receive_lonlat_"));
                }
                // 本公司联系人作为默认发货人
                OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);
                Optional<OurInfoEntity> ourInfo = ourInfoList.get(getCorpNo());
                if (ourInfo.isPresent()) {
                    row.setValue("send_name_", ourInfo.get().getContact_());
                    row.setValue("send_phone_", ourInfo.get().getTel_());
                }
            }
            if (!row.hasValue("add_send_table_")) {
                row.setValue("add_send_table_", true);
            }
            if (!row.hasValue("add_receive_table_")) {
                row.setValue("add_receive_table_", true);
            }
            // 获取当前物流公司对应的云端企业编号
            DataSet supDs = new DataSet();
            if (row.hasValue("logistics_code_")) {
                supDs = ScmServices.TAppSupInfo.Download.callLocal(this, DataRow.of("Code_", row.getString("logistics_code_"))).dataOut();
                if (supDs.size() > 0) {
                    row.setValue("logistics_corp_no_", supDs.getString("VineCorp_"));
                }
            }
            form.setRecord(row);

            form.setId("append");
            form.setCssClass("modify");
            // 物流公司有云端企业时可取号，已有运单号时只读
            boolean needTakeNumber = supDs.size() > 0 && row.hasValue("logistics_corp_no_");
            boolean readonly = row.hasValue("arrange_no_") && row.hasValue("logistics_corp_no_");
            page.addScriptCode((html) -> {
                // 页面加载完毕调用函数
                html.println("initGoodsListener();");
                html.println("initEnableLossEvent();");
                html.println("initLineDefaultEvent();");
                // 只能查看时隐藏组件下拉框
                if (readonly) {
                    html.println("$('span[role=suffix-icon]').remove();");
                }
            });

            // 运单信息
            form.addGroup(Lang.as("运单信息")).setId("arrange_info_");
            new StringField(form, Lang.as("物流编号"), "logistics_code_").setHidden(true);
            new StringField(form, Lang.as("客户代码"), "CusCode_").setHidden(true);
            AbstractField invalidMessage = new StringField(form, Lang.as("取消原因"), "invalid_message_").setHidden(true);
            new StringField(form, Lang.as("物流公司别"), "logistics_corp_no_").setHidden(true);
            StringField col1 = new StringField(form, Lang.as("物流公司"), "logistics_name_");
            col1.setDialog("bcLogisticsDialog");
            col1.setPlaceholder(Lang.as("请选择合适的物流公司"));
            col1.setReadonly(readonly);
            // 可取号时运单号由取号生成，不可编辑
            new StringField(form, Lang.as("运单号"), "arrange_no_").setShowStar(true).setReadonly(needTakeNumber);
            new StringField(form, Lang.as("总吨数"), "total_").setShowStar(needTakeNumber).setReadonly(readonly);
            new StringField(form, Lang.as("货物单价"), "cargo_unit_price_").setShowStar(needTakeNumber).setReadonly(readonly);

            // 发货信息
            form.addGroup(Lang.as("发货信息")).setId("send_info_");
            new StringField(form, Lang.as("发货人"), "send_name_").setShowStar(true).setReadonly(readonly);
            new StringField(form, Lang.as("发货人手机"), "send_phone_").setShowStar(true).setReadonly(readonly);
            new BooleanField(form, Lang.as("添加至发货表"), "add_send_table_").setReadonly(readonly);
            new SelectAddressField(form, Lang.as("发货地"), "depart_", "send_detail_", "send_lonlat_")
                    .setFirstDialog("showshowCorpAddressGDDialog", Lang.as("选择"), new String[]{"send_name_", "send_phone_", "send_detail_", "send_lonlat_"})
                    .setDialog("showQuickSite2Dialog", new String[]{"send_detail_", "", "send_lonlat_", null, "true", ""}).setReadonly(readonly);

            // 收货信息
            form.addGroup(Lang.as("收货信息")).setId("receive_info_");
            new StringField(form, Lang.as("收货人"), "receive_name_").setShowStar(true).setReadonly(readonly);
            new StringField(form, Lang.as("收货人手机"), "receive_phone_").setShowStar(true).setReadonly(readonly);
            new BooleanField(form, Lang.as("添加至收货表"), "add_receive_table_").setReadonly(readonly);
            new SelectAddressField(form, Lang.as("收货地"), "destination_", "receive_detail_", "receive_lonlat_")
                    .setFirstDialog("showCusAddressGDDialog", Lang.as("选择"), new String[]{"receive_name_", "receive_phone_", "receive_detail_", "receive_lonlat_", cusCode})
                    .setDialog("showQuickSite2Dialog", new String[]{"receive_detail_", "", "receive_lonlat_", null, "true", ""}).setReadonly(readonly);

            // 取号后，显示物流信息，图片显示，上传信息
            if (row.hasValue("car_num_")) {
                // 物流信息
                form.addGroup(Lang.as("物流信息")).setId("receive_info_");
                new StringField(form, Lang.as("车牌号"), "car_num_").setReadonly(true);
                new StringField(form, Lang.as("司机名称"), "driver_name_").setReadonly(true);
                new StringField(form, Lang.as("运单状态"), "status_").setReadonly(true);
                // 获取司机最近30天的水印相机图片
                ApiWatermarkCamera api = DplServer.target(ApiWatermarkCamera.class);
                DataSet driverCamera = api.search(this, DataRow.of(
                        "driver_user_code_", row.getString("driver_user_code_"),
                        "start_time_", new Datetime().inc(Datetime.DateType.Day, -30),
                        "end_time_", new Datetime(),
                        "MaxRecord_", 15
                ).toDataSet());
                // 图片查看器
                page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
                page.addSummerCssFile("css/viewer/viewer.min.css");
                page.addScriptCode((html) -> {
                    html.println("$('ul[role=imageBox]').viewer({");
                    html.println("  url: 'data-original',");
                    html.println("  rotatable: true,");//旋转
                    html.println("  scalable: false,");//改变尺寸
                    html.println("  fullscreen: false,");//全屏
                    html.println("  title: false,");
                    html.println("});");
                });
                // 物流信息盒子
                UIGroupBox group = new UIGroupBox(page.getContent());
                group.setCssClass("scrollArea image_block");
                // 获取运单附件
                ApiEnclosure apiEnclosure = DplServer.target(ApiEnclosure.class);
                DataSet accessorys = apiEnclosure
                        .authSearch(this, DataRow.of("obj_code_", row.getString("arrange_no_")).toDataSet());
                // 运单附件
                UIImageList contractImg = new UIImageList(group, Lang.as("运单附件"));
                // 未发货时允许删除附件
                boolean isDelete = "未发货".equals(row.getString("status_"));
                accessorys.first();
                while (accessorys.fetch()) {
                    if (accessorys.getInt("obj_type_") == 13 && (accessorys.getString("path_").endsWith(".png") || accessorys.getString("path_").endsWith(".jpg"))) {
                        UrlRecord deleteUrl = new UrlRecord();
                        deleteUrl.setSite("TFrmTranBC.logisticsDelete");
                        deleteUrl.putParam("uid", accessorys.getString("UID_"));
                        deleteUrl.putParam("objCode", accessorys.getString("obj_code_"));
                        contractImg.add(accessorys.getString("path_"), deleteUrl.getUrl(), isDelete);
                    }
                }
                // 运单图片
                accessorys.first();
                UIImageList arrangeImg = new UIImageList(group, Lang.as("运单图片"));
                while (accessorys.fetch()) {
                    if ((accessorys.getInt("type_") == 2 || accessorys.getInt("type_") == 3)
                            && accessorys.getInt("obj_type_") != 21 && accessorys.getInt("obj_type_") != 13
                            && (accessorys.getString("path_").endsWith(".png") || accessorys.getString("path_").endsWith(".jpg"))) {
                        arrangeImg.add(accessorys.getString("path_"), "", false);
                    }
                }
                // 历史图片
                UIImageList historyImg = new UIImageList(group, Lang.as("历史图片"));
                driverCamera.first();
                while (driverCamera.fetch()) {
                    historyImg.add(driverCamera.getString("src_"), "", false);
                }
            }

            String readAll = form.readAll();
            page.getFooter().addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','save')", form.getId()));
            // 存在请选择物流公司才能取号
            if (needTakeNumber) {
                // 已有运单号且未发货时可取消物流，没有运单号时可取号
                if (row.hasValue("arrange_no_") && ("未发货".equals(row.getString("status_"))
                        || "".equals(row.getString("status_")))) {
                    page.getFooter().addButton(Lang.as("取消物流"),
                            String.format("javascript:cancelArrange('%s','cancelArrange','%s')", form.getId(), invalidMessage.getId()));
                } else if (!row.hasValue("arrange_no_")) {
                    page.getFooter().addButton(Lang.as("保存并取号"), String.format("javascript:submitForm('%s','takeNumber')", form.getId()));
                }
            }
            // 获取过取号信息，且未发货时
            if (row.hasValue("car_num_") && "未发货".equals(row.getString("status_"))) {
                page.getFooter().addButton(Lang.as("上传附件"), String.format("javascript:arrangeUpLoadImg('%s')", row.getString("arrange_no_")));
            }
            DataRow dataRow = form.current();
            dataRow.setValue("tb_no_", tbNo);
            dataRow.setValue("add_send_table_", dataRow.getBoolean("add_send_table_"));
            dataRow.setValue("add_receive_table_", dataRow.getBoolean("add_receive_table_"));
            // 操作 save takeNumber cancelArrange
            if ("save".equals(readAll)) {
                svrPlatformLoginsics = SpringBean.get(SvrPlatformLoginsics.class);
                DataSet saveLoginsics = svrPlatformLoginsics.saveLoginsics(this, dataRow);
                if (saveLoginsics.isFail()) {
                    buff.setValue("msg", saveLoginsics.message());
                } else {
                    DataSet ds = this.updateTranBCLogisticsInfo(saveLoginsics.head());
                    if (ds.isFail()) {
                        buff.setValue("msg", ds.message());
                    } else {
                        buff.setValue("msg", Lang.as("保存成功"));
                    }
                }
                return new RedirectPage(this, "TFrmTranBC.getLogisticsNumber")
                        .put("cusCode", cusCode).put("tbNo", tbNo);
            } else if ("takeNumber".equals(readAll)) {
                svrPlatformLoginsics = SpringBean.get(SvrPlatformLoginsics.class);
                DataSet saveLoginsics = svrPlatformLoginsics.saveLoginsics(this, dataRow);
                if (saveLoginsics.isFail()) {
                    buff.setValue("msg", saveLoginsics.message());
                    return new RedirectPage(this, "TFrmTranBC.getLogisticsNumber")
                            .put("cusCode", cusCode).put("tbNo", tbNo);
                }

                StringBuffer sb = new StringBuffer();
                List<String> list = List.of("total_", "cargo_unit_price_", "send_name_", "send_phone_", "receive_name_", "receive_phone_");
                // 取号判断一下信息是否都填写了
                form.getComponents().forEach(item -> {
                    if (item instanceof AbstractField) {
                        AbstractField field20 = (AbstractField) item;
                        if (list.contains(field20.getField()) && !dataRow.hasValue(field20.getField())) {
                            sb.append(field20.getName()).append(Lang.as("不允许为空")).append("<br/>");
                        }
                    } else if (item instanceof UIGroupBox) {
                        UIGroupBox group1 = (UIGroupBox) item;
                        group1.getComponents().forEach(i -> {
                            if (i instanceof AbstractField) {
                                AbstractField field21 = (AbstractField) i;
                                if (list.contains(field21.getField()) && !dataRow.hasValue(field21.getField())) {
                                    sb.append(field21.getName()).append(Lang.as("不允许为空")).append("<br/>");
                                }
                            }
                        });
                    }
                });
                if (!dataRow.hasValue("depart_")) {
                    sb.append(Lang.as("请选择发货地址")).append("<br/>");
                }
                if (!dataRow.hasValue("send_lonlat_")) {
                    sb.append(Lang.as("发货地址没有经纬度，请使用地图重新选择发货地址")).append("<br/>");
                }
                if (!dataRow.hasValue("destination_")) {
                    sb.append(Lang.as("请选择收货地址")).append("<br/>");
                }
                if (!dataRow.hasValue("receive_lonlat_")) {
                    sb.append(Lang.as("收货地址没有经纬度，请使用地图重新选择收货地址")).append("<br/>");
                }
                if (sb.length() > 0) {
                    buff.setValue("msg", sb.toString());
                    return new RedirectPage(this, "TFrmTranBC.getLogisticsNumber")
                            .put("cusCode", cusCode).put("tbNo", tbNo);
                }
                // 组织装货与收货地址
                DataSet addressInfo = new DataSet();
                addressInfo.append()
                        .setValue("address_no_", "")//地址id
                        .setValue("lonlat_", dataRow.getString("send_lonlat_"))//经纬度
                        .setValue("address_type_", 0)//为0装货地址，非0收货地址
                        .setValue("detail_", dataRow.getString("send_detail_"))//详细地址
                        .setValue("contact_", dataRow.getString("send_name_"))
                        .setValue("mobile_", dataRow.getString("send_phone_"))
                        .setValue("it_", 1)//运单顺序
                        .setValue("expected_arrival_time_", new Datetime().getDate())//预计到达日期
                        .setValue("expected_num_", 40) // 预计收货数量
                        .setValue("address_", dataRow.getString("depart_"));
                String[] depart = dataRow.getString("depart_").split("\\\\");
                switch (depart.length) {
                    case 4:
                        addressInfo.setValue("township_", depart[3]);
                    case 3:
                        addressInfo.setValue("county_", depart[2]);
                    case 2:
                        addressInfo.setValue("city_", depart[1]);
                    case 1:
                        addressInfo.setValue("province_", depart[0]);
                        break;
                    default:
                        break;
                }

                addressInfo.append()
                        .setValue("address_no_", "")//地址id
                        .setValue("lonlat_", dataRow.getString("receive_lonlat_"))//经纬度
                        .setValue("address_type_", 1)//为0装货地址，非0收货地址
                        .setValue("detail_", dataRow.getString("receive_detail_"))//详细地址
                        .setValue("contact_", dataRow.getString("receive_name_"))
                        .setValue("mobile_", dataRow.getString("receive_phone_"))
                        .setValue("it_", 2)//运单顺序
                        .setValue("expected_arrival_time_", new Datetime().inc(Datetime.DateType.Day, 1).getDate())//预计到达日期
                        .setValue("expected_num_", 40) // 预计收货数量
                        .setValue("address_", dataRow.getString("destination_"));
                String[] destination = dataRow.getString("destination_").split("\\\\");
                switch (destination.length) {
                    case 4:
                        addressInfo.setValue("township_", destination[3]);
                    case 3:
                        addressInfo.setValue("county_", destination[2]);
                    case 2:
                        addressInfo.setValue("city_", destination[1]);
                    case 1:
                        addressInfo.setValue("province_", destination[0]);
                        break;
                    default:
                        break;
                }
                // 取号流程
                // 先获取云端代码
                ApiLinkCard apiLinkCard = CspServer.target(ApiLinkCard.class);
                DataSet linkCard = apiLinkCard.getLinkCard(
                        this,
                        DataRow.of("CusCorpNo_", getCorpNo(),"SupCorpNo_", supDs.getString("VineCorp_")));
                if (linkCard.isFail()) return page.setMessage(linkCard.message());
                // 云端获取客户名称
                ApiCusInfo apiCusInfo = ErpServer.target(ApiCusInfo.class, supDs.getString("VineCorp_"));
                DataSet cusInfo = apiCusInfo.getCusInfo(
                        this,
                        DataRow.of("cus_code_", linkCard.getString("DownCusCode_"))
                );
                if (cusInfo.isFail()) return page.setMessage(cusInfo.message());
                // 将所有数据组织成实体类进行运单的创建
                CargoAppendHeadEntity head = new CargoAppendHeadEntity();
                head.send_name_ = dataRow.getString("send_name_");
                head.send_phone_ = dataRow.getString("send_phone_");
                head.receive_name_ = dataRow.getString("receive_name_");
                head.receive_phone_ = dataRow.getString("receive_phone_");
                head.address_info_ = addressInfo.json();
                head.cus_code_ = linkCard.getString("DownCusCode_");
                head.cus_name_ = cusInfo.getString("ShortName_");
                head.total_ = dataRow.getDouble("total_");
                head.line_name_ = String.format("%s->%s", dataRow.getString("send_detail_"), dataRow.getString("receive_detail_"));
                head.type_goods_add_ = "其他";
                head.code_add_ = "其他";
                head.cargo_unit_price_ = dataRow.getDouble("cargo_unit_price_");
                DataSet dataIn = new DataSet();
                dataIn.head().loadFromEntity(head);
                dataIn.append().setValue("arrange_unit_price_", 0);
                ApiFplCargoAppendDraft dataApi = ErpServer.target(ApiFplCargoAppendDraft.class, supDs.getString("VineCorp_"));
                DataSet ds = dataApi.execute(this, dataIn);
                if (ds.isFail()) {
                    buff.setValue("msg", ds.message());
                } else {
                    buff.setValue("msg", Lang.as("取号成功"));
                }
                dataRow.setValue("cargo_no_", ds.head().getString("cargo_no_"));
                svrPlatformLoginsics = SpringBean.get(SvrPlatformLoginsics.class);
                saveLoginsics = svrPlatformLoginsics.saveLoginsics(this, dataRow);
                if (saveLoginsics.isFail()) {
                    buff.setValue("msg", saveLoginsics.message());
                    return new RedirectPage(this, "TFrmTranBC.getLogisticsNumber")
                            .put("cusCode", cusCode).put("tbNo", tbNo);
                }
                // 回写销售单物流信息
                DataSet logisticsDs = this.updateTranBCLogisticsInfo(saveLoginsics.head());
                if (logisticsDs.isFail()) {
                    buff.setValue("msg", logisticsDs.message());
                }
                return new RedirectPage(this, "TFrmTranBC.getLogisticsNumber")
                        .put("cusCode", cusCode).put("tbNo", tbNo);
            } else if ("cancelArrange".equals(readAll)) {
                // 取消运单
                if (!dataRow.hasValue("invalid_message_")) {
                    buff.setValue("msg", Lang.as("请输入取消原因"));
                    return new RedirectPage(this, "TFrmTranBC.getLogisticsNumber")
                            .put("cusCode", cusCode).put("tbNo", tbNo);
                }
                DataRow headIn = new DataRow();
                // 取消的运单号
                headIn.setValue("cargo_no_", dataRow.getString("cargo_no_"));
                // 取消的原因
                headIn.setValue("invalid_message_", dataRow.getString("invalid_message_"));
                ApiFplCargoOrder dataApi = ErpServer.target(ApiFplCargoOrder.class, supDs.getString("VineCorp_"));
                DataSet ds = dataApi.cargoInvalid(this, headIn.toDataSet());
                if (ds.isFail()) {
                    buff.setValue("msg", ds.message());
                } else {
                    buff.setValue("msg", Lang.as("取消成功"));
                    DataRow headIn2 = new DataRow();
                    // 清空所有取号信息
                    headIn2.setValue("tb_no_", tbNo);
                    headIn2.setValue("add_send_table_", dataRow.getBoolean("add_send_table_"));
                    headIn2.setValue("add_receive_table_", dataRow.getBoolean("add_receive_table_"));
                    headIn2.setValue("arrange_no_", "");
                    headIn2.setValue("status_", "");
                    headIn2.setValue("driver_user_code_", "");
                    headIn2.setValue("driver_name_", "");
                    headIn2.setValue("car_num_", "");
                    headIn2.setValue("cargo_no_", "");
                    headIn2.setValue("carry_type_", "");
                    svrPlatformLoginsics = SpringBean.get(SvrPlatformLoginsics.class);
                    DataSet dataSet = svrPlatformLoginsics.saveLoginsics(this, headIn2);
                    DataSet logisticsDs = this.updateTranBCLogisticsInfo(dataSet.head());
                    if (logisticsDs.isFail()) {
                        buff.setValue("msg", logisticsDs.message());
                    }
                }
                return new RedirectPage(this, "TFrmTranBC.getLogisticsNumber")
                        .put("cusCode", cusCode).put("tbNo", tbNo);
            }

            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

}
