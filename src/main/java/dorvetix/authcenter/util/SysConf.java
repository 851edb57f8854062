/*
 * Holds the server's settings in static fields, which init fills from the properties file under
 * ServerInfo.base_path; until then the fields keep their defaults. Each key is read and trimmed in
 * turn, and numeric ones are parsed.
 */
package dorvetix.authcenter.util;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * settings of the server, read by init() from conf/authcenter.properties under the install folder
 */
public class SysConf {
    public static final int AUTHTYPE_DATABASE = 0;
    public static final int AUTHTYPE_LDAP = 1;

    public static int auth_type = AUTHTYPE_DATABASE; // database or ldap
    public static int port = 0; // port to listen on
    public static int max_sockets = 0; // accepted sockets waiting for a worker
    public static int max_connections = 0; // worker threads
    public static int net_timeout = 0; // seconds
    public static String login_username = ""; // the account that callers log in with
    public static String login_password = "";
    public static String ldap_server = "";
    public static int ldap_port = 389;
    public static String ldap_base_dn = "";
    public static String db_driver = "";
    public static String db_url = "";
    public static String db_user = "";
    public static String db_password = "";
    public static int db_max_connections = 0; // size of each database pool

    public static void init() throws Exception {
        Properties p = new Properties();
        // The path follows base_path, so changing it before init reads another folder, as
        // ServerTest does to make the start fail.
        FileInputStream fis = new FileInputStream(ServerInfo.base_path + "conf" + OS.FILE_SEPARATOR
                + "authcenter.properties");
        try {
            p.load(fis);
        } finally {
            // The stream is closed even when loading fails.
            fis.close();
        }
        // auth_type becomes AUTHTYPE_LDAP only for the value ldap in any case; every other value
        // selects the database.
        auth_type = p.getProperty("auth_type").trim().equalsIgnoreCase("ldap") ? AUTHTYPE_LDAP : AUTHTYPE_DATABASE;
        // Each key is required: a missing one makes getProperty return null and trim throw, and a
        // non-number throws from parseInt, leaving the fields read so far set.
        port = Integer.parseInt(p.getProperty("port").trim());
        max_sockets = Integer.parseInt(p.getProperty("max_sockets").trim());
        max_connections = Integer.parseInt(p.getProperty("max_connections").trim());
        net_timeout = Integer.parseInt(p.getProperty("net_timeout").trim());
        login_username = p.getProperty("login_username").trim();
        login_password = p.getProperty("login_password").trim();
        ldap_server = p.getProperty("ldap_server").trim();
        ldap_port = Integer.parseInt(p.getProperty("ldap_port").trim());
        ldap_base_dn = p.getProperty("ldap_base_dn").trim();
        db_driver = p.getProperty("db_driver").trim();
        db_url = p.getProperty("db_url").trim();
        db_user = p.getProperty("db_user").trim();
        db_password = p.getProperty("db_password").trim();
        db_max_connections = Integer.parseInt(p.getProperty("db_max_connections").trim());
    }
}
