/*
 * Starts the auth server. It loads the configuration and opens the logs, which redirects standard
 * output and error. For database authentication it initialises and tests the database. It then
 * creates a SocketManager on the shared ServerManager, listens on the configured port, and starts
 * the session manager and socket manager threads. b_end is the shared stop flag that Connection
 * workers check between connections.
 */
package dorvetix.authcenter.http;

import java.io.PrintStream;
import java.sql.SQLException;

import dorvetix.authcenter.dbpool.DBInit;
import dorvetix.authcenter.session.SessionManager;
import dorvetix.authcenter.util.SysConf;

/**
 * 主程序
 */
public class MainServer {
  public static boolean b_end = false; // 结束执行标志
  public static ServerManager servermanager = new ServerManager();
  public static SocketManager socketmanager = null;
  public static SessionManager sessionmanager = new SessionManager();

  public static void main(String[] args) {
    // Captured before Log.init redirects System.out, so the startup results below still reach the
    // console.
    PrintStream ps_out = System.out;
    try {
      ps_out.println("B:200605191310");
      SysConf.init(); // 初始化配置文件
      Log.init(); // 初始化各种日志
      // auth_type is read only after SysConf.init has loaded it.
      if (SysConf.auth_type == SysConf.AUTHTYPE_DATABASE) {
        DBInit.init(); // 初始化数据库
        DBInit.test();
      }
      socketmanager = new SocketManager(servermanager); // 创建SocketManager
      socketmanager.addSocketServer(SysConf.port); // 监听配置的端口
      sessionmanager.start();
      socketmanager.start();
      ps_out.println("AuthCenter start successfully!");
    }
    catch (SQLException sqle) {
      // A database failure during DBInit aborts startup before any socket is opened.
      sqle.printStackTrace(ps_out);
      ps_out.println("Can't connect to database.");
      ps_out.println("AuthCenter start unsuccessfully!");
      ps_out.println("Please check the error.log.");
    }
    catch (Exception e) {
      e.printStackTrace(ps_out);
      e.printStackTrace();
      ps_out.println("AuthCenter start unsuccessfully!");
      ps_out.println("Please check the error.log.");
    }
  }
}
