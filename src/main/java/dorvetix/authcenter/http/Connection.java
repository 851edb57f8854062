/*
 * Pooled worker thread for one accepted socket at a time. It waits on its own monitor until
 * run(Socket) stores a socket, sets shouldRun and notifies it. Then servermanager.service turns
 * the socket into a Session, or null, which closes the socket. A Session that SessionManager
 * accepts under its user name is started and queued a SESSIONID reply; a refused one gets
 * WRONGUSER and the socket closes. The worker then puts itself back in the pool and loops until
 * MainServer.b_end is set.
 */
package dorvetix.authcenter.http;

import java.io.IOException;
import java.net.Socket;

import dorvetix.authcenter.session.Session;
import dorvetix.authcenter.session.SessionManager;

public class Connection extends Thread {
  private ServerManager servermanager = null;
  private Socket socket = null;
  private ConnectionPool pool = null;
  private boolean shouldRun = false;

  public Connection(ServerManager sm, ConnectionPool pool) {
    servermanager = sm;
    this.pool = pool;
  }

  /**
   * Needs this object's monitor, so a handoff waits until the worker has left its synchronized
   * block with shouldRun cleared.
   */
  public synchronized
      void run(Socket socket) throws IOException {
    this.socket = socket;
    shouldRun = true;
    notify();
  }

  public void run() {
    Session ses = null;
    // b_end is checked only between connections; a worker parked in wait() does not see it until
    // it is handed a socket.
    while (!MainServer.b_end) { // 如果主线程已经结束,则本线程也结束
      try {
        synchronized (this) {
          if (!shouldRun) {
            wait();
          }
          ses = null;
          // 处理一次连接
          try {
            ses = servermanager.service(socket);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          // 根据ses的返回值动作
          try {
            if (ses == null) {
              socket.close();
            }
            else {
              ses.setSocket(socket);
              if (SessionManager.setSession(ses.sUserName, ses)) { // 加入SessionManager
                ses.start();
                ses.addOperate("SESSIONID:" + ses.sessionID); // 返回用户的sessionID
              }
              else {
                ses.addOperate("WRONGUSER");
                socket.close();
              }
            }
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          // The worker goes back in the pool while it still holds its own monitor. A caller that
          // takes it at once blocks in run(Socket) until shouldRun is cleared below, so the new
          // socket is not lost.
          pool.returnConnection(this);
          shouldRun = false;
        }
      }
      catch (Exception ee) {
        ee.printStackTrace();
      }
    }
  }
}
