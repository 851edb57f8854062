/*
 * Runs a load check of the pooled JDBC alias "testdb". main registers the alias with a
 * ConnectionPoolManager and then starts 30 threads. Each thread opens a connection through
 * DriverManager with the alias URL, prints column x of every testtab row and closes it. It then
 * takes a second connection, holds it 30 seconds and releases it, so many threads keep connections
 * checked out at once.
 */
package dorvetix.authcenter.dbpool.test;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import dorvetix.authcenter.dbpool.ConnectionPoolManager;

public class Test extends Thread {
  /**
   * Number passed by main, printed to stderr once this thread has released its held connection.
   */
  int i_num = 0;

  public Test(int num) {
    this.i_num = num;
  }

  public void run() {
    try {
      // The URL names the alias that main registers before any thread starts, so getConnection
      // resolves to that pool.
      Connection conn =
          DriverManager.getConnection("jdbc:dorvetix:dbpool:testdb"); 
      Statement stm = conn.createStatement();

      ResultSet rs = stm.executeQuery("select * from testtab");
      String str_cn = "";
      while (rs.next()) {
        str_cn = rs.getString("x");
        System.out.println("x:" + str_cn);
      }
      conn.close();
      // Runs exactly once; the 30-second sleep keeps this connection out of the pool while the
      // other threads ask for theirs.
      for (int i = 0; i < 1; i++) { 
        conn =
            DriverManager.getConnection("jdbc:dorvetix:dbpool:testdb"); 

        sleep(30000); 
        conn.close();
        System.err.println("xxx thread num:" + i_num);
      }
      // Blocks this thread on console input so it stays alive after the test steps.
      System.in.read();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
    try {
      FileOutputStream fos_out = new FileOutputStream("e:\\temp\\log\\std_out.log");
      PrintStream ps = new PrintStream(fos_out);
      fos_out = new FileOutputStream("e:\\temp\\log\\std_err.log");
      ps = new PrintStream(fos_out);
      ConnectionPoolManager mgr = new ConnectionPoolManager(10);
      Properties db_prop = new Properties();
                   db_prop.put("user", "root");
                   db_prop.put("password", "");
                   db_prop.put("autoReconnect", "true");
                   // Must finish before the loop below starts threads, since each thread looks up
                   // "testdb" at once.
                   mgr.addAlias("testdb", "org.gjt.mm.mysql.Driver",
                   "jdbc:mysql://localhost/des",
                             db_prop, 10, 30, 600, 10);

        for (int i = 0; i < 30; i++) { 
          Test test = new Test(i);
          test.start();
        }

    }
    catch (Exception e) {
      e.printStackTrace();
    }
    try {
      // Keeps main waiting for a keystroke after all threads are started.
      System.in.read(); 
    }
    catch (Exception e1) {}
  }
}
