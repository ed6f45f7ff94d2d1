package site.diteng.dpl.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.dpl.api.camera.ApiWatermarkCamera;

/** The drivers' watermark-camera photos (src_), kept in this program (table dpl_watermark_camera). */
@Component
public class SvrWatermarkCamera implements ApiWatermarkCamera {

    @Override
    public DataSet search(IHandle handle, DataRow headIn) {
        return search(handle, headIn.toDataSet());
    }

    /** The photos of driver_user_code_ taken from start_time_ to end_time_, newest first, at most MaxRecord_. */
    @Override
    public DataSet search(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "dpl_watermark_camera");
        query.addWhere().eq("driver_user_code_", headIn.getString("driver_user_code_"))
                .between("create_time_", headIn.getDatetime("start_time_"), headIn.getDatetime("end_time_")).build();
        query.add("order by create_time_ desc");
        if (headIn.getInt("MaxRecord_") > 0)
            query.setMaximum(headIn.getInt("MaxRecord_"));
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
