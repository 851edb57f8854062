/*
 * Each Session is a thread that sends text commands, one line each, to a single client socket. Any
 * thread can queue a command with addOperate. The run method first calls init, which queues
 * HASMESSAGE when the database has a router row for this user and app, then writes queued commands
 * in order. If a write fails, the session removes its own SessionManager entry and closes the
 * socket. setSocket must be called before start, because run reads clientSocket straight away.
 */
package dorvetix.authcenter.session;

import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import dorvetix.authcenter.util.Util;

public class Session
        extends Thread {
    public String sUserName = "";
    public String sApp = "";
    public String sPassWord = "";
    public Socket clientSocket = null;
    public String sessionID = "";

    /**
     * Queue of pending command strings; its own lock guards adds and removals, and run waits on
     * it.
     */
    private List pool = new LinkedList();

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Builds a 32-character lowercase hex ID from 16 random bytes.
     */
    private static String newSessionID() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // OR-ing with 0x100 forces three hex digits so substring(1) keeps a leading zero: byte
            // 0x0a gives "10a", then "0a".
            sb.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
        }
        return sb.toString();
    }

    public Session(String userName, String app, String passWord) {
        sUserName = userName;
        sPassWord = passWord;
        sApp = app;

        sessionID = newSessionID();
    }

    public void setSocket(Socket sock) {
        clientSocket = sock;
    }

    public boolean cmdIsEmpty() {
        return pool.isEmpty();
    }

    /**
     * 将操作载入pool
     * @param strCmd
     */
    public void addOperate(String strCmd) {
        synchronized (pool) {
            pool.add(strCmd);
            // Wakes run when it is blocked waiting on an empty pool.
            pool.notifyAll();
        }

    }

    public void init() {
        Connection conn = null;
        PreparedStatement stm = null;
        String str_sql = "";
        long first_id = -1;

        try {
            conn = DriverManager.getConnection(
                    "jdbc:dorvetix:dbpool:dxs");

            str_sql = "select INFO_ID,INFO_TO from INFO_ROUTER where INFO_TO=? and INFO_APP=? ";
            stm = conn.prepareStatement(str_sql);
            stm.setString(1, sUserName);
            stm.setString(2, sApp);
            ResultSet rs = stm.executeQuery();
            // Only whether a matching row exists matters; the ID is only compared with -1.
            if (rs.next()) {
                first_id = rs.getLong("INFO_ID");
            }
            if (first_id != -1) {
                addOperate("HASMESSAGE");
            }

            rs.close();
            stm.close();
            conn.close();
        } catch (Exception e1) {
            Util.close(stm, conn);
        }

    }

    public void run() {
        this.init();
        try {

            OutputStream out = clientSocket.getOutputStream();
            String cmd = "";
            while (true) {
                synchronized (pool) {
                    if (pool.isEmpty()) {
                        try {
                            pool.wait();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    } //end if ..isEmpty
                    cmd = (String) (pool.remove(0));
                } //end synchronized
                // A CRLF ends each command, and flush sends it at once.
                out.write(cmd.getBytes());
                out.write("\r\n".getBytes());
                out.flush();

            } //end while

        } catch (Exception e) {
            e.printStackTrace();
            // The two-argument remove drops the entry only while it still maps to this session, so
            // a newer session under the same key stays.
            SessionManager.h_Sessions.remove(new StringBuffer().append(
                    sUserName).append("$").append(sApp).toString(), this);
            Util.close(clientSocket);
            return;
        }

    }

}
