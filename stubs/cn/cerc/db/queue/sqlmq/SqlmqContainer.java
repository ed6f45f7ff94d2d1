// Stand-in for the framework's SqlmqContainer.
package cn.cerc.db.queue.sqlmq;

public class SqlmqContainer {
}
