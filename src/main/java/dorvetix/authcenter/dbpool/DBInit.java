package dorvetix.authcenter.dbpool;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import dorvetix.authcenter.util.SysConf;

/**
 * sets up the connection pools "ac" (commands) and "dxs" (sessions) on the database of the settings
 */
public class DBInit {
    public static void init() throws Exception {
        // Free connections are swept every 10 seconds. Both pools use the same database, each up
        // to db_max_connections, so up to twice that many can be open.
        ConnectionPoolManager manager = new ConnectionPoolManager(10);
        Properties props = new Properties();
        props.put("user", SysConf.db_user);
        props.put("password", SysConf.db_password);
        // Free connections close after 30 idle seconds, a request waits up to 600 seconds, and a
        // connection retires after 10 hand-outs.
        manager.addAlias("ac", SysConf.db_driver, SysConf.db_url, props, SysConf.db_max_connections, 30, 600, 10);
        manager.addAlias("dxs", SysConf.db_driver, SysConf.db_url, props, SysConf.db_max_connections, 30, 600, 10);
    }

    /**
     * takes a connection and gives it back: throws SQLException when the database can't be reached
     */
    public static void test() throws SQLException {
        // This needs init() first; without the "ac" pool DriverManager finds no driver and throws
        // SQLException.
        DriverManager.getConnection(ConnectionPoolManager.URL_PREFIX + "ac").close();
    }
}
