/*
 * Queues accepted client sockets and serves them one at a time. addSocket appends to the queue and
 * wakes waiters, while run takes the oldest socket and handles it through a Connection. The queue
 * is static, so every SocketPool thread draws from the same list.
 */
package dorvetix.authcenter.http;

import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

import dorvetix.authcenter.util.SysConf;

/**
 * store client socket.
 * 
 *  
 */
public class SocketPool extends Thread {
    /**
     * store sockets
     */
    private static List pool = new LinkedList();

    private ConnectionPool connectionpool = null;

    private int socket_num = 0;

    private static int max_sockets = SysConf.max_sockets;

    public SocketPool(int size, ServerManager servermanager) {
        this.connectionpool = new ConnectionPool(SysConf.max_connections, servermanager);
    }

    /**
     * add a new socket
     * 
     * @param socket
     * @throws Exception
     */
    public void addSocket(Socket socket) throws Exception {
        synchronized (pool) {
            pool.add(socket);
            pool.notifyAll();
        }
    }

    /**
     * get a socket and handle it
     */
    public void run() {
        // b_end is checked only between sockets, so a thread blocked in wait does not stop until
        // another socket wakes it.
        while (MainServer.b_end == false) {
            Socket socket = null;
            synchronized (pool) {
                // The loop re-checks emptiness after each wake-up, because another pool thread may
                // already have taken the socket that caused notifyAll.
                while (pool.isEmpty() == true) {
                    try {
                        pool.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                socket = (Socket) pool.remove(0);
            }
            Connection conn = this.connectionpool.getConnection();
            try {
                // Exceptions are printed and swallowed, so a failure on one socket does not end
                // this thread.
                conn.run(socket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
