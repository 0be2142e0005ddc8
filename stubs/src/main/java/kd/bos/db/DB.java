// Stand-in for the platform's database: one in-memory H2 database. At first use it runs the
// host's schema (host-schema.sql, from stubs/) and then the module's (bos-wf-task-schema.sql).
// Entity a_b is table t_a_b and field x is column fx.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class DB {

    public static final String[] SCHEMAS = {"host-schema.sql", "bos-wf-task-schema.sql"};

    private static Connection connection;
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() % 1_000_000_000L * 1000L);

    public static synchronized Connection getConnection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:platform;DB_CLOSE_DELAY=-1", "sa", "");
                for (String schema : SCHEMAS) {
                    runScript(connection, schema);
                }
            } catch (SQLException e) {
                throw new IllegalStateException("cannot open the platform database", e);
            }
        }
        return connection;
    }

    public static void runScript(Connection conn, String resource) throws SQLException {
        InputStream in = DB.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            return;
        }
        String script = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        try (Statement st = conn.createStatement()) {
            for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
                String body = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
                if (!body.isEmpty()) {
                    st.execute(body);
                }
            }
        }
    }

    /** A new primary key, unique in the database. */
    public static long genLongId(String table) {
        return IDS.incrementAndGet();
    }

    public static synchronized DynamicObjectCollection query(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            DynamicObjectCollection rows = new DynamicObjectCollection();
            while (rs.next()) {
                DynamicObject row = new DynamicObject();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    if (value instanceof java.sql.Clob) {
                        value = rs.getString(i);
                    }
                    row.set(meta.getColumnLabel(i), value);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static synchronized int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /**
     * The route is not used here: the statement runs on the one H2 database, whereas the
     * platform's DB.execute runs it on the database that the route names.
     */
    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        update(sql, params == null ? new Object[0] : params);
        return true;
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, toJdbc(params[i]));
        }
        return ps;
    }

    public static Object toJdbc(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }
}
