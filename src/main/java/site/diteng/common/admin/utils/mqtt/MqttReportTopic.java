package site.diteng.common.admin.utils.mqtt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Topics of the devices at a till (customer display, cash box) of a user's machine, and the messages sent to
 * them. There is no message broker in this program: a published message is only logged.
 */
public class MqttReportTopic {
    private static final Logger log = LoggerFactory.getLogger(MqttReportTopic.class);

    /** What the customer display shows: each kind of figure is a light code followed by the value. */
    public enum Display {
        灭灯,
        单价,
        总计;

        public String payload(double value) {
            // The light code is the constant's position, so reordering the constants changes what
            // the display gets; 总计 with 12.5 gives "2,12.5".
            return ordinal() + "," + value;
        }
    }

    public static String display(String corpNo, String userCode, String machineCode) {
        // The parts go in as given; a "/" inside one of them adds a topic level.
        return String.format("%s/%s/%s/display", corpNo, userCode, machineCode);
    }

    public static String cash_box(String corpNo, String userCode, String machineCode) {
        return String.format("%s/%s/%s/cash_box", corpNo, userCode, machineCode);
    }

    public static void publish(String topic, String payload) {
        log.debug("{} <- {}", topic, payload);
    }
}
