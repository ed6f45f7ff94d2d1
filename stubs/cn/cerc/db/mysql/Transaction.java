// Stand-in for the framework's database transaction (cn.cerc.db.mysql.Transaction): begins a JDBC
// transaction on a connection bound to the current thread, which every query of the thread then
// uses; commit() commits it, close() rolls it back when it was not committed. A Transaction opened
// while another is open on the thread joins it: only the outermost one commits or rolls back.
package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.SQLException;

import cn.cerc.db.core.IHandle;

public class Transaction implements AutoCloseable {
    private final Connection connection;
    private final boolean outer;
    private boolean committed;
    private boolean closed;

    public Transaction(IHandle handle) {
        Connection current = MysqlServer.bound();
        if (current != null) {
            this.connection = current;
            this.outer = false;
            return;
        }
        try {
            this.connection = MysqlServer.borrow();
            this.connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        this.outer = true;
        MysqlServer.bind(connection);
    }

    public Transaction() {
        this(null);
    }

    public boolean commit() {
        if (committed)
            return false;
        if (outer) {
            try {
                connection.commit();
            } catch (SQLException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        committed = true;
        return true;
    }

    public boolean isActive() {
        return !closed;
    }

    @Override
    public void close() {
        if (closed)
            return;
        closed = true;
        if (!outer)
            return;
        try {
            if (!committed)
                connection.rollback();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            MysqlServer.bind(null);
            MysqlServer.giveBack(connection);
        }
    }
}
