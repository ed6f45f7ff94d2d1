package site.diteng.common.my.other.sms;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.entity.HistoryLevel;

/** Keeps a line in the log for each text message sent to a customer. */
public class NotifyHistory {

    /**
     * Only writes the history line and always reports true; no message is sent here.
     */
    public static boolean append(IHandle handle, String cusName, String mobile, String text) {
        HistoryLevel.Month3.append(handle, String.format("短信 %s(%s)：%s", cusName, mobile, text));
        return true;
    }
}
