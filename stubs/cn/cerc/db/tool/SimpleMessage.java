// Stand-in for the framework's plain job result (cn.cerc.db.tool.SimpleMessage).
package cn.cerc.db.tool;

import cn.cerc.db.core.StateMessage;

public class SimpleMessage implements StateMessage {
    private final boolean ok;
    private final String message;

    public SimpleMessage(boolean ok, String message) {
        this.ok = ok;
        this.message = message == null ? "" : message;
    }

    public static SimpleMessage ok() {
        return new SimpleMessage(true, "");
    }

    public static SimpleMessage ok(String message) {
        return new SimpleMessage(true, message);
    }

    public static SimpleMessage fail(String message) {
        return new SimpleMessage(false, message);
    }

    @Override
    public boolean isOk() {
        return ok;
    }

    @Override
    public String message() {
        return message;
    }

    @Override
    public String toString() {
        return (ok ? "ok" : "fail") + (message.isEmpty() ? "" : ": " + message);
    }
}
