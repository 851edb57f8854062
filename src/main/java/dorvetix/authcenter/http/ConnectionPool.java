/*
 * Keeps a fixed set of Connection worker threads, all created and started when the pool is built.
 * getConnection takes the first idle one and blocks while none is idle; each worker adds itself
 * back through returnConnection when it finishes, which wakes the waiting callers.
 */
package dorvetix.authcenter.http;

import java.util.LinkedList;
import java.util.List;

/**
 * 连接池,线程池
 */
public class ConnectionPool {
  private List pool = new LinkedList(); // 连接(工作线程)池
  private int size = 0; // 池大小

  public ConnectionPool(int size, ServerManager servermanager) {
    this.size = size;
    initPool(servermanager);
  }

  /**
   * 初始化连接池
   */
  public void initPool(ServerManager servermanager) {
    // Called from the constructor, so the list is filled without the lock before any other thread
    // can reach the pool.
    Connection conn = null;
    for (int i = 0; i < size; i++) {
      conn = new Connection(servermanager, this);
      conn.start();
      pool.add(conn);
    }
  }

  public void returnConnection(Connection conn) {
    synchronized (pool) {
      pool.add(conn);
      // notifyAll wakes every caller blocked in getConnection; each one rechecks isEmpty, and only
      // as many as there are idle workers get one.
      pool.notifyAll();
    }
  }

  /**
   * 获取可用连接
   * 如果没有可用连接,则wait(),直到有连接返回
   * 返回list的第一个元素,并从list中去除
   */
  public Connection getConnection() {
    Connection conn = null;
    synchronized (pool) {
      while (pool.isEmpty()) {
        try {
          pool.wait();
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      conn = (Connection)pool.remove(0);
    }
    return conn;
  }
}
