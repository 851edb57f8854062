package dorvetix.authcenter.http;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Manage the server sockets. A SocketManager holds one SocketServer per port and starts them all when run.
 * 
 *  
 */
public class SocketManager extends Thread {
    // store SocketServer elements, keyed by port
    private Hashtable hs_socketserver = new Hashtable();

    private ServerManager servermanager = null;

    public SocketManager(ServerManager servermanager) {
        this.servermanager = servermanager;
    }

    /**
     * add a serversocket into manager
     * 
     * @param port
     * @throws Exception
     */
    public void addSocketServer(int port) throws Exception {
        // Non-positive ports are ignored. Ports are keyed by their string form, so a second add of
        // the same port does nothing.
        if (port <= 0) {
            return;
        }
        String str_port = String.valueOf(port);
        if (this.hs_socketserver.containsKey(str_port)) {
            return;
        }

        // SocketServer binds the port in its constructor, so a port in use makes this throw and
        // nothing is stored.
        SocketServer ss = new SocketServer(this.servermanager, port);
        this.hs_socketserver.put(str_port, ss);
    }

    public void subSocketServer(int port) {
        // do not finish
    }

    /**
     * start every SocketServer.
     */
    public void run() {
        // Starts each server once. Servers added after run are not started here, and Hashtable
        // order is unspecified.
        try {
            Enumeration xenum = this.hs_socketserver.elements();
            SocketServer socketserver = null;
            while (xenum.hasMoreElements()) {
                socketserver = (SocketServer) xenum.nextElement();
                socketserver.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
