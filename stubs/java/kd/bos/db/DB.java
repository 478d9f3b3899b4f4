// Stand-in of the host platform (kd.bos): SQL on one in-memory H2 database, whatever the route.
// The app's tables are created, on first use, from the schema it ships (db/schema.sql).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DB {

    private static final String URL = "jdbc:h2:mem:irew;DB_CLOSE_DELAY=-1";
    private static boolean created;

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = connect();
             PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /**
     * Each call opens its own connection, which JDBC leaves in auto-commit, so every update is
     * committed when it runs, whatever TX scope surrounds it; on the platform, statements run
     * inside a TX.required() scope commit or roll back together.
     */
    public static int execute(DBRoute route, String sql, Object... params) {
        try (Connection connection = connect();
             PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static synchronized Connection connect() throws SQLException {
        Connection connection = DriverManager.getConnection(URL);
        if (!created) {
            created = true;
            java.io.InputStream in = DB.class.getResourceAsStream("/db/schema.sql");
            String schema = in == null ? "" : new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
            try (java.sql.Statement statement = connection.createStatement()) {
                for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
                    if (!sql.trim().isEmpty()) {
                        statement.execute(sql);
                    }
                }
            }
        }
        return connection;
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object param = params[i] instanceof java.util.Date && !(params[i] instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) params[i]).getTime()) : params[i];
            statement.setObject(i + 1, param);
        }
        return statement;
    }
}
