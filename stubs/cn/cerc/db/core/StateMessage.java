// Stand-in for the framework's result of a queue job (cn.cerc.db.core.StateMessage): ok or not, with a message.
package cn.cerc.db.core;

public interface StateMessage {
    boolean isOk();

    String message();

    default boolean isFail() {
        return !isOk();
    }
}
