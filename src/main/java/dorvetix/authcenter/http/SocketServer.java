package dorvetix.authcenter.http;

import java.net.ServerSocket;
import java.net.Socket;

import dorvetix.authcenter.util.SysConf;
import dorvetix.authcenter.util.Util;

/**
 * Wait for connections of client.
 * 
 *  
 */
public class SocketServer extends Thread {
    private int port = 80;// default port is 80.

    private SocketPool socketpool = null;

    private ServerSocket serversocket;

    public SocketServer(ServerManager servermanager, int port) throws Exception {
        this.port = port;
        this.socketpool = new SocketPool(10, servermanager);
        // Binds at construction with a backlog of 10, so a port conflict shows here and not in
        // run.
        this.serversocket = new ServerSocket(port, 10);
    }

    /**
     * set port for listening
     * 
     * @param p
     */
    public void setPort(int p) {
        // The ServerSocket is already bound, so this changes only the port reported by getPort and
        // the startup message.
        if (p <= 0) {
            return;
        }
        this.port = p;
    }

    /**
     * return the socket's port
     * 
     * @return int
     */
    public int getPort() {
        return this.port;
    }

    public void run() {
        try {
            // start SocketPool,then accept client sockets and pass them to it for treating.
            this.socketpool.start();
            ServerSocket ss = this.serversocket;
            Socket sk = null;
            System.out.println(new StringBuffer("listen on:").append(this.port).toString());
            while (MainServer.b_end == false) {
                sk = null;
                try {
                    sk = ss.accept();
                    // net_timeout is in seconds; for example, 30 gives 30000 ms. ServerManager
                    // later replaces it with 20 s.
                    sk.setSoTimeout(SysConf.net_timeout * 1000);
                    this.socketpool.addSocket(sk);
                } catch (Exception e) {
                    // this socket is lost, not the port: close it and go on accepting
                    e.printStackTrace();
                    Util.close(sk);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
