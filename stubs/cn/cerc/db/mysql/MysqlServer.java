// Stand-in for the framework's MySQL connection source (cn.cerc.db.mysql.MysqlServer): JDBC
// connections to the database named in the settings (db.url, db.user, db.password), kept in a small
// pool. A Transaction binds one connection to its thread; while it is open every query of that
// thread runs on it, otherwise each statement borrows a pooled connection and gives it back.
package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentLinkedDeque;

import cn.cerc.db.core.ServerConfig;

public class MysqlServer {
    private static final int MAX_IDLE = 16;
    private static final ConcurrentLinkedDeque<Connection> idle = new ConcurrentLinkedDeque<>();
    private static final ThreadLocal<Connection> bound = new ThreadLocal<>();

    @FunctionalInterface
    public interface SqlFunction<T> {
        T apply(Connection connection) throws SQLException;
    }

    public static String url() {
        return ServerConfig.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/sytenix");
    }

    /** A new connection (not pooled). */
    public static Connection createConnection() throws SQLException {
        Connection conn = DriverManager.getConnection(url(), ServerConfig.getProperty("db.user", "root"),
                ServerConfig.getProperty("db.password", ""));
        // The program's SQL relies on the permissive defaults of older MySQL servers (implicit
        // defaults for NOT NULL columns an insert leaves out, loose GROUP BY).
        try (Statement st = conn.createStatement()) {
            st.execute("set session sql_mode='NO_ENGINE_SUBSTITUTION'");
        }
        return conn;
    }

    static Connection borrow() throws SQLException {
        Connection conn;
        while ((conn = idle.pollFirst()) != null) {
            if (conn.isValid(2))
                return conn;
            close(conn);
        }
        return createConnection();
    }

    static void giveBack(Connection conn) {
        try {
            if (!conn.isClosed() && conn.getAutoCommit() && idle.size() < MAX_IDLE) {
                idle.offerFirst(conn);
                return;
            }
        } catch (SQLException e) {
            // fall through and close it
        }
        close(conn);
    }

    private static void close(Connection conn) {
        try {
            conn.close();
        } catch (SQLException e) {
            // already gone
        }
    }

    /** The connection a Transaction bound to this thread, or null. */
    static Connection bound() {
        return bound.get();
    }

    static void bind(Connection conn) {
        if (conn == null)
            bound.remove();
        else
            bound.set(conn);
    }

    /** Runs the function on this thread's transaction connection, or on a pooled one. */
    public static <T> T call(SqlFunction<T> function) {
        Connection conn = bound.get();
        if (conn != null) {
            try {
                return function.apply(conn);
            } catch (SQLException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        try {
            conn = borrow();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        try {
            return function.apply(conn);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            giveBack(conn);
        }
    }

    /** Runs one statement (insert/update/delete/ddl) and returns the affected row count. */
    public static int execute(String sql) {
        return call(conn -> {
            try (Statement st = conn.createStatement()) {
                return st.executeUpdate(sql);
            }
        });
    }

    /** Runs one statement with ? parameters and returns the affected row count. */
    public static int execute(String sql, Object... params) {
        return call(conn -> {
            try (var ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++)
                    ps.setObject(i + 1, params[i]);
                return ps.executeUpdate();
            }
        });
    }
}
