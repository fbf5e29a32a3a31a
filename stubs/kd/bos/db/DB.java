// Stand-in for the platform's SQL access: hands the SQL on to one in-memory H2 database whose
// schema (schema.sql beside this file) holds the platform tables and columns the project's SQL names.
package kd.bos.db;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

import kd.bos.dataentity.SqlParameter;

public class DB {
    private static Connection connection;

    /** The connection, opened on first use with the schema created. */
    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:platform;DB_CLOSE_DELAY=-1");
                createSchema();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every table and creates the schema again. */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            st.execute("drop all objects");
            createSchema();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createSchema() throws SQLException {
        try (InputStream in = DB.class.getResourceAsStream("schema.sql");
                Scanner sc = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter(";");
                Statement st = connection.createStatement()) {
            while (sc.hasNext()) {
                String sql = sc.next().trim();
                if (!sql.isEmpty()) {
                    st.execute(sql);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            ps.setObject(i + 1, v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v);
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /** Runs a query with its parameters (values or SqlParameters, bound in order) and hands the rows on. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(byLabel(rs));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, SqlBuilder builder, ResultSetHandler<T> handler) {
        return query(route, builder.getSql(), builder.getParams(), handler);
    }

    /** A new long id for a row of the table, from the data store's id sequence. */
    public static long genLongId(String table) {
        return kd.bos.orm.MemoryStore.get().newId();
    }

    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int execute(DBRoute route, SqlBuilder builder) {
        return execute(route, builder.getSql(), builder.getParams());
    }

    /** A new id unique in the whole data center. */
    public static long genGlobalLongId() {
        return kd.bos.id.ID.genLongId();
    }

    /** The primary key columns of a table, upper case, in key order; empty when it has none or does not exist. */
    public static List<String> getPrimaryKeys(DBRoute route, String table) {
        return query(route, "select c.column_name from information_schema.index_columns c join information_schema.indexes i"
                + " on c.index_name = i.index_name and c.table_name = i.table_name where i.index_type_name = 'PRIMARY KEY'"
                + " and upper(c.table_name) = upper(?) order by c.ordinal_position", new Object[] { table }, rs -> {
                    List<String> keys = new ArrayList<>();
                    while (rs.next()) {
                        keys.add(rs.getString(1));
                    }
                    return keys;
                });
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return query(route, "select 1 from information_schema.tables where upper(table_name) = upper(?)",
                new Object[] { table }, ResultSet::next);
    }

    /**
     * The rows, where a label that names no column finds the unnamed aggregate column of that
     * function ("sum" finds "SUM(...)"), as the platform's database names such columns.
     */
    private static ResultSet byLabel(ResultSet rs) {
        return (ResultSet) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[] { ResultSet.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("findColumn")) {
                        return column(rs.getMetaData(), (String) args[0]);
                    }
                    if (args != null && args.length > 0 && args[0] instanceof String && method.getName().startsWith("get")) {
                        args[0] = column(rs.getMetaData(), (String) args[0]);
                        method = ResultSet.class.getMethod(method.getName(), withInt(method.getParameterTypes()));
                    }
                    try {
                        return method.invoke(rs, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static Class<?>[] withInt(Class<?>[] types) {
        Class<?>[] t = types.clone();
        t[0] = int.class;
        return t;
    }

    private static int column(ResultSetMetaData md, String label) throws SQLException {
        for (int i = 1; i <= md.getColumnCount(); i++) {
            if (md.getColumnLabel(i).equalsIgnoreCase(label)) {
                return i;
            }
        }
        for (int i = 1; i <= md.getColumnCount(); i++) {
            if (md.getColumnLabel(i).toLowerCase().startsWith(label.toLowerCase() + "(")) {
                return i;
            }
        }
        throw new SQLException("Column " + label + " not found");
    }

    /** A new string id of a sequence (the prefix names it). */
    public static String genStringId(String sequence) {
        return kd.bos.servicehelper.DBServiceHelper.genStringId();
    }
}
