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
import site.diteng.common.my.forms.ui.SearchBox;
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

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {

    public IPage getLogisticsNumber() {
        //将取号和上传附件整合一起
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmCusLinePrice.js");
        page.addScriptFile("js/ord/bc/TFrmTranBC.js");
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("物流单号"));

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("请填写物流信息"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.getLogisticsNumber")) {
            String cusCode = page.getValue(buff,"cusCode");
            if (Utils.isEmpty(cusCode)) {
                return page.setMessage(Lang.as("客户代码不能为空"));
            }
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return page.setMessage(Lang.as("销售订单号不能为空"));
            }

            // The logistics record for this order and customer is initialised before the download
            // below reads it.
            SpringBean.get(SvrPlatformLoginsics.class).odInitInfo(this, DataRow.of("tb_no_", tbNo, "CusCode_", cusCode));

            UrlRecord leftMenu = new UrlRecord();
            leftMenu.setSite("TFrmTranOD.modify");
            header.addLeftMenu(leftMenu.getUrl(), Lang.as("销售订单"));

            UIFormVertical form = page.createForm();

            DataRow row = new DataRow();
            row.setValue("CusCode_", cusCode);

            //首次需要到平台下载信息
            DataSet dataOut = SpringBean.get(SvrPlatformLoginsics.class)
                    .download(this, DataRow.of("tb_no_", tbNo));

            // The platform copy wins when it exists. Only when nothing has been downloaded for
            // this order are the receiver defaults taken from the customer archive and the sender
            // defaults from our company info.
            if (dataOut.isOk() && dataOut.head().hasValue("tb_no_")) {
                row.copyValues(dataOut.head());

                // An older record may hold only cargo_no_. It is shown as the waybill number, so
                // the form counts as already numbered.
                if (!row.hasValue("arrange_no_") && row.hasValue("cargo_no_")) {
                    row.setValue("arrange_no_", row.getString("cargo_no_"));
                }
            } else {
                // 获取客户档案地址信息
                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getCusInfo());
                mongo.add("where corpNo_='%s'", getCorpNo());
                mongo.add("and cusCode_='%s'", Utils.safeString(cusCode));
                mongo.open();

                DataSet dataSet = new DataSet();
                // The archive's receiving_ child set is appended, and its current (first) record
                // supplies the default receiver fields.
                if (mongo.size() > 0 && mongo.current().hasValue("receiving_")) {
                    dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                    row.setValue("receive_name_", dataSet.getString("contact_"));
                    row.setValue("receive_phone_", dataSet.getString("mobile_"));
                    row.setValue("destination_", dataSet.getString("destination_"));
                    row.setValue("receive_detail_", dataSet.getString("receive_detail_"));
                    row.setValue("receive_lonlat_", dataSet.getString("receive_lonlat_"));
                    row.setValue("receive_address_code_", dataSet.getString("code_"));
                }

                // 发货人
                OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);
                Optional<OurInfoEntity> ourInfo = ourInfoList.get(getCorpNo());
                if (ourInfo.isPresent()) {
                    row.setValue("send_name_", ourInfo.get().getContact_());
                    row.setValue("send_phone_", ourInfo.get().getTel_());
                }
            }

            // Both "add to table" flags default to true unless a stored value says otherwise.
            if (!row.hasValue("add_send_table_")) {
                row.setValue("add_send_table_", true);
            }
            if (!row.hasValue("add_receive_table_")) {
                row.setValue("add_receive_table_", true);
            }

            DataSet supDs = new DataSet();
            // supDs stays empty when there is no logistics code. The takeNumber and cancel
            // branches then pass an empty VineCorp_ to the platform calls.
            if (row.hasValue("logistics_code_")) {
                supDs = ScmServices.TAppSupInfo.Download
                        .callLocal(this, DataRow.of("Code_", row.getString("logistics_code_"))).dataOut();
                if (supDs.size() > 0) {
                    row.setValue("logistics_corp_no_", supDs.getString("VineCorp_"));
                }
            }

            form.setRecord(row);
            form.setId("append");
            form.setCssClass("modify");

            // Taking a number needs a supplier record found for logistics_code_ with a linked
            // corporation. Without both, the waybill number stays editable for manual entry, and
            // neither the take-number button nor the cancel button is offered.
            boolean needTakeNumber = supDs.size() > 0 && row.hasValue("logistics_corp_no_");
            // 已经取号无法修改，除非取消物流
            boolean readonly = row.hasValue("arrange_no_") && row.hasValue("logistics_corp_no_");

            page.addScriptCode(html -> {
                html.println("initGoodsListener();");
                html.println("initEnableLossEvent();");
                html.println("initLineDefaultEvent();");
                if (readonly) {
                    html.println("$('span[role=suffix-icon]').remove();");
                }
            });

            // 运单信息
            form.addGroup(Lang.as("运单信息")).setId("arrange_info_");
            new StringField(form, Lang.as("物流编号"), "logistics_code_").setHidden(true);
            new StringField(form, Lang.as("客户代码"), "CusCode_").setHidden(true);
            new StringField(form, Lang.as("收货地址代码"), "receive_address_code_").setHidden(true);
            new StringField(form, Lang.as("抛单模版编号"), "template_no_").setHidden(true);
            StringField invalidMessage = new StringField(form, Lang.as("取消原因"), "invalid_message_");
            invalidMessage.setHidden(true);
            new StringField(form, Lang.as("物流公司别"), "logistics_corp_no_").setHidden(true);
            StringField col12 = new StringField(form, Lang.as("物流公司"), "logistics_name_");
            col12.setDialog("bcLogisticsDialog");
            col12.setPlaceholder(Lang.as("请选择合适的物流公司"));
            col12.setReadonly(readonly);
            new StringField(form, Lang.as("运单号"), "arrange_no_").setShowStar(true)
                    .setReadonly(needTakeNumber);
            new StringField(form, Lang.as("总吨数"), "total_").setShowStar(needTakeNumber)
                    .setReadonly(readonly);
            new StringField(form, Lang.as("货物单价"), "cargo_unit_price_").setShowStar(needTakeNumber)
                    .setReadonly(readonly);

            // 发货信息
            form.addGroup(Lang.as("发货信息")).setId("send_info_");
            new StringField(form, Lang.as("发货人"), "send_name_").setShowStar(true).setReadonly(readonly);
            new StringField(form, Lang.as("发货人手机"), "send_phone_").setShowStar(true).setReadonly(readonly);
            new BooleanField(form, Lang.as("添加至发货表"), "add_send_table_").setReadonly(readonly);
            new SelectAddressField(form, Lang.as("发货地"), "depart_", "send_detail_", "send_lonlat_")
                    .setFirstDialog("showshowCorpAddressGDDialog", Lang.as("选择"), new String[]{"send_name_", "send_phone_", "send_detail_", "send_lonlat_"})
                    .setDialog("showQuickSite2Dialog", new String[]{"send_detail_", "", "send_lonlat_", null, "true", ""})
                    .setReadonly(readonly);

            // 收货信息
            form.addGroup(Lang.as("收货信息")).setId("receive_info_");
            new StringField(form, Lang.as("收货人"), "receive_name_").setShowStar(true).setReadonly(readonly);
            new StringField(form, Lang.as("收货人手机"), "receive_phone_").setShowStar(true).setReadonly(readonly);
            new BooleanField(form, Lang.as("添加至收货表"), "add_receive_table_").setReadonly(readonly);
            new SelectAddressField(form, Lang.as("收货地"), "destination_", "receive_detail_", "receive_lonlat_")
                    .setFirstDialog("showCusAddressGDDialog", Lang.as("选择"), new String[]{"receive_name_", "receive_phone_", "receive_detail_", "receive_lonlat_", cusCode, "receive_address_code_"})
                    .setDialog("showQuickSite2Dialog", new String[]{"receive_detail_", "", "receive_lonlat_", null, "true", ""})
                    .setReadonly(readonly);

            if (row.hasValue("car_num_")) {
                // 物流信息
                form.addGroup(Lang.as("物流信息")).setId("receive_info_");
                new StringField(form, Lang.as("车牌号"), "car_num_").setReadonly(true);
                new StringField(form, Lang.as("司机名称"), "driver_name_").setReadonly(true);
                new StringField(form, Lang.as("运单状态"), "status_").setReadonly(true);

                // The driver's watermark-camera photos cover the last 30 days up to now, capped at
                // 15 records. They are listed as history images.
                DataSet driverCamera = DplServer.target(ApiWatermarkCamera.class).search(this,
                        DataRow.of("driver_user_code_", row.getString("driver_user_code_"), "start_time_", new Datetime().inc(Datetime.DateType.Day, -30), "end_time_", new Datetime(), "MaxRecord_", 15).toDataSet());

                // 显示附件图片
                page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
                page.addSummerCssFile("css/viewer/viewer.min.css");

                page.addScriptCode(html -> {
                    html.println("$('ul[role=imageBox]').viewer({");
                    html.println("  url: 'data-original',");
                    html.println("  rotatable: true,");
                    html.println("  scalable: false,");
                    html.println("  fullscreen: false,");
                    html.println("  title: false,");
                    html.println("});");
                });

                UIGroupBox group = new UIGroupBox(page.getContent());
                group.setCssClass("scrollArea image_block");

                DataSet accessorys = DplServer.target(ApiEnclosure.class)
                        .authSearch(this, DataRow.of("obj_code_", row.getString("arrange_no_")).toDataSet());
                UIImageList contractImg = new UIImageList(group, Lang.as("运单附件"));
                boolean isDelete = "未发货".equals(row.getString("status_"));
                accessorys.first();
                while (accessorys.fetch()) {
                    // Waybill attachments are obj_type_ 13 png/jpg files, and these can be
                    // deleted. The next loop shows type_ 2 or 3 images that are neither 13 nor 21
                    // as read-only.
                    if (accessorys.getInt("obj_type_") == 13
                            && (accessorys.getString("path_").endsWith(".png") || accessorys.getString("path_").endsWith(".jpg"))) {
                        UrlRecord deleteUrl = new UrlRecord();
                        deleteUrl.setSite("TFrmTranOD.logisticsDelete");
                        deleteUrl.putParam("uid", accessorys.getString("UID_"));
                        deleteUrl.putParam("objCode", accessorys.getString("obj_code_"));
                        contractImg.add(accessorys.getString("path_"), deleteUrl.getUrl(), isDelete);
                    }
                }

                // The same dataset is scanned twice, so the cursor is rewound before each pass.
                accessorys.first();
                UIImageList arrangeImg = new UIImageList(group, Lang.as("运单图片"));
                while (accessorys.fetch()) {
                    if ((accessorys.getInt("type_") == 2 || accessorys.getInt("type_") == 3) && accessorys.getInt("obj_type_") != 21 && accessorys.getInt("obj_type_") != 13
                            && (accessorys.getString("path_").endsWith(".png") || accessorys.getString("path_").endsWith(".jpg"))) {
                        arrangeImg.add(accessorys.getString("path_"), "", false);
                    }
                }

                UIImageList historyImg = new UIImageList(group, Lang.as("历史图片"));
                driverCamera.first();
                while (driverCamera.fetch()) {
                    historyImg.add(driverCamera.getString("src_"), "", false);
                }
            }

            // readAll binds the posted values into row and returns the submitted action name. The
            // buttons added below post "save", "takeNumber" or "cancelArrange".
            String readAll = form.readAll();
            page.getFooter().addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','save')", form.getId()));
            if (needTakeNumber) {
                // Cancelling is offered only while the waybill is unshipped or has no status yet.
                // A number that has not been taken yet offers "save and take number" instead.
                if (row.hasValue("arrange_no_") && ("未发货".equals(row.getString("status_")) || "".equals(row.getString("status_")))) {
                    page.getFooter().addButton(Lang.as("取消物流"), String.format("javascript:cancelArrange('%s','cancelArrange','%s')", form.getId(), invalidMessage.getId()));
                } else if (!row.hasValue("arrange_no_")) {
                    page.getFooter().addButton(Lang.as("保存并取号"), String.format("javascript:submitForm('%s','takeNumber')", form.getId()));
                }
            }
            // Attachments can be uploaded only after a vehicle is assigned and before shipping.
            // The same "未发货" status decides whether existing attachments show a delete link.
            if (row.hasValue("car_num_") && "未发货".equals(row.getString("status_"))) {
                page.getFooter().addButton(Lang.as("上传附件"), String.format("javascript:arrangeUpLoadImg('%s')", row.getString("arrange_no_")));
            }

            DataRow dataRow = form.current();
            dataRow.setValue("tb_no_", tbNo);
            // Both flags are rewritten through getBoolean so that an unchecked or missing checkbox
            // is stored as an explicit false.
            dataRow.setValue("add_send_table_", dataRow.getBoolean("add_send_table_"));
            dataRow.setValue("add_receive_table_", dataRow.getBoolean("add_receive_table_"));

            if ("save".equals(readAll)) { // 保存
                DataSet saveLoginsics = SpringBean.get(SvrPlatformLoginsics.class).saveLoginsics(this, dataRow);
                if (saveLoginsics.isFail()) {
                    buff.setValue("msg", saveLoginsics.message());
                } else {
                    DataSet logisticsDs = updateTranODLogisticsInfo(saveLoginsics.head());
                    if (logisticsDs.isFail()) {
                        buff.setValue("msg", logisticsDs.message());
                    } else {
                        buff.setValue("msg", Lang.as("保存成功"));
                    }
                }
                // Every action ends with a redirect back to this same page. The outcome travels
                // through buff's "msg" and is shown once by the final else branch, which then
                // clears it.
                return new RedirectPage(this, "TFrmTranOD.getLogisticsNumber").put("cusCode", cusCode).put("tbNo", tbNo);
            } else if ("takeNumber".equals(readAll)) { // 取号
                // 先保存入库
                DataSet saveLoginsics = SpringBean.get(SvrPlatformLoginsics.class).saveLoginsics(this, dataRow);
                if (saveLoginsics.isFail()) {
                    buff.setValue("msg", saveLoginsics.message());
                    return new RedirectPage(this, "TFrmTranOD.getLogisticsNumber").put("cusCode", cusCode).put("tbNo", tbNo);
                }

                // Each required field is checked both at the form's top level and inside group
                // boxes, because fields added after addGroup may sit in a group component.
                StringBuffer sb = new StringBuffer();
                List<String> list = List.of("total_", "cargo_unit_price_", "send_name_", "send_phone_", "receive_name_", "receive_phone_");
                form.getComponents().forEach(item -> {
                    if (item instanceof AbstractField) {
                        AbstractField field = (AbstractField) item;
                        if (list.contains(field.getField()) && !dataRow.hasValue(field.getField())) {
                            sb.append(field.getName()).append(Lang.as("不允许为空")).append("<br/>");
                        }
                    } else if (item instanceof UIGroupBox) {
                        UIGroupBox group = (UIGroupBox) item;
                        group.getComponents().forEach(i -> {
                            if (i instanceof AbstractField) {
                                AbstractField field = (AbstractField) i;
                                if (list.contains(field.getField()) && !dataRow.hasValue(field.getField())) {
                                    sb.append(field.getName()).append(Lang.as("不允许为空")).append("<br/>");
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

                // All missing-field messages are collected and returned together in one redirect.
                // Nothing is sent to the logistics platform while any field is missing.
                if (sb.length() > 0) {
                    buff.setValue("msg", sb.toString());
                    return new RedirectPage(this, "TFrmTranOD.getLogisticsNumber").put("cusCode", cusCode).put("tbNo", tbNo);
                }

                DataSet addressInfo = new DataSet();
                // Row order matters. The sender row is appended first (it_ 1, arrival today) and
                // the receiver row second (it_ 2, arrival tomorrow). Each region switch below
                // writes into whichever row was appended last.
                addressInfo.append().setValue("address_no_", "")
                        .setValue("lonlat_", dataRow.getString("send_lonlat_"))
                        .setValue("address_type_", 0) // 0：发货地址  1：收货地址
                        .setValue("detail_", dataRow.getString("send_detail_"))
                        .setValue("contact_", dataRow.getString("send_name_"))
                        .setValue("mobile_", dataRow.getString("send_phone_"))
                        .setValue("it_", 1)
                        .setValue("expected_arrival_time_", new Datetime().getDate())
                        .setValue("expected_num_", 40)
                        .setValue("address_", dataRow.getString("depart_"));

                // Fall-through is deliberate: with n parts (max 4, split on a backslash), each
                // case sets its own level and then drops to the coarser ones. For example, "A\B\C"
                // sets county_, city_ and province_ but no township_. More than 4 parts matches no
                // case and sets none of them.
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
                }

                addressInfo.append().setValue("address_no_", "")
                        .setValue("lonlat_", dataRow.getString("receive_lonlat_"))
                        .setValue("address_type_", 1) // 0：发货地址  1：收货地址
                        .setValue("detail_", dataRow.getString("receive_detail_"))
                        .setValue("contact_", dataRow.getString("receive_name_"))
                        .setValue("mobile_", dataRow.getString("receive_phone_"))
                        .setValue("it_", 2)
                        .setValue("expected_arrival_time_", new Datetime().inc(Datetime.DateType.Day, 1).getDate())
                        .setValue("expected_num_", 40)
                        .setValue("address_", dataRow.getString("destination_"));

                // Same deliberate fall-through as the sender address. Here the values go onto the
                // second appended row, because setValue writes to the current record of
                // addressInfo.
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
                }

                // 获取对方客户代码
                DataSet linkCard = CspServer.target(ApiLinkCard.class).getLinkCard(this,
                        DataRow.of("CusCorpNo_", getCorpNo(), "SupCorpNo_", supDs.getString("VineCorp_")));
                // These failures render the message on the page directly instead of redirecting,
                // even though the form was already saved.
                if (linkCard.isFail()) {
                    return page.setMessage(linkCard.message());
                }

                // 获取客户名称
                DataSet cusInfo = ErpServer.target(ApiCusInfo.class, supDs.getString("VineCorp_"))
                        .getCusInfo(this, DataRow.of("cus_code_", linkCard.getString("DownCusCode_")));
                if (cusInfo.isFail()) {
                    return page.setMessage(cusInfo.message());
                }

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
                // The draft is sent with one body row whose arrange_unit_price_ is 0.
                dataIn.append().setValue("arrange_unit_price_", 0);

                DataSet ds = ErpServer.target(ApiFplCargoAppendDraft.class, supDs.getString("VineCorp_"))
                        .execute(this, dataIn);

                if (ds.isFail()) {
                    buff.setValue("msg", ds.message());
                } else {
                    buff.setValue("msg", Lang.as("取号成功"));
                }
                // This runs even when the draft call failed, so cargo_no_ may be saved as whatever
                // the failed result's head holds. Only the message differs between the two
                // outcomes.
                dataRow.setValue("cargo_no_", ds.head().getString("cargo_no_"));

                // This is the second save. The first one stored the form before any platform call,
                // and this one records the cargo_no_ that was just obtained.
                saveLoginsics = SpringBean.get(SvrPlatformLoginsics.class).saveLoginsics(this, dataRow);
                if (saveLoginsics.isFail()) {
                    buff.setValue("msg", saveLoginsics.message());
                    return new RedirectPage(this, "TFrmTranOD.getLogisticsNumber").put("cusCode", cusCode).put("tbNo", tbNo);
                } else {
                    //更新物流信息
                    DataSet logisticsDs = this.updateTranODLogisticsInfo(saveLoginsics.head());
                    if (logisticsDs.isFail()) {
                        buff.setValue("msg", logisticsDs.message());
                    }
                }
                return new RedirectPage(this, "TFrmTranOD.getLogisticsNumber").put("cusCode", cusCode).put("tbNo", tbNo);
            } else if ("cancelArrange".equals(readAll)) { // 取消物流
                if (!dataRow.hasValue("invalid_message_")) {
                    buff.setValue("msg", Lang.as("请输入取消原因"));
                    return new RedirectPage(this, "TFrmTranOD.getLogisticsNumber").put("cusCode", cusCode).put("tbNo", tbNo);
                }

                DataRow headIn = new DataRow();
                // cargo_no_ comes from the posted form, so it depends on the field values bound by
                // readAll.
                headIn.setValue("cargo_no_", dataRow.getString("cargo_no_"));
                headIn.setValue("invalid_message_", dataRow.getString("invalid_message_"));

                DataSet ds = ErpServer.target(ApiFplCargoOrder.class, supDs.getString("VineCorp_"))
                        .cargoInvalid(this, headIn.toDataSet());

                if (ds.isFail()) {
                    buff.setValue("msg", ds.message());
                } else {
                    buff.setValue("msg", Lang.as("取消成功"));
                    //发货表和收货表取消关联运单号
                    // 刷新物流信息内容
                    DataRow headIn2 = new DataRow();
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

                    // This save's result is not checked for failure before its head is used.
                    DataSet saveLoginsics = SpringBean.get(SvrPlatformLoginsics.class).saveLoginsics(this, headIn2);

                    DataSet logisticsDs = this.updateTranODLogisticsInfo(saveLoginsics.head());
                    if (logisticsDs.isFail()) {
                        buff.setValue("msg", logisticsDs.message());
                    }
                }
                return new RedirectPage(this, "TFrmTranOD.getLogisticsNumber").put("cusCode", cusCode).put("tbNo", tbNo);
            } else {
                // This is the display pass, reached when no action was submitted. A message left
                // by the previous redirect is shown and reset to empty, so a reload does not show
                // it again.
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return page;
    }
}
