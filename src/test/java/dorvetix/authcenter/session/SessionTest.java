/*
 * Checks the login method end to end over raw sockets. A valid login keeps its socket open and the
 * server pushes a session id, NOOP and, because a pending INFO_ROUTER row exists for joe and app
 * mail, HASMESSAGE. A second login for the same user must make the server close the first socket.
 * A login with a wrong password gets status 5 and the connection ends.
 */
package dorvetix.authcenter.session;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import dorvetix.authcenter.TestServer;
import dorvetix.authcenter.util.SysConf;

/**
 * method login: the session keeps the socket open and pushes lines to the client
 */
public class SessionTest {
    private static BufferedReader login(Socket socket, String password) throws Exception {
        // A 10 s read timeout makes a missing line fail the test instead of hanging it.
        socket.setSoTimeout(10000);
        socket.getOutputStream().write(TestServer.acRequest("/", "method: login",
                "loginusername: " + SysConf.login_username, "loginpassword: " + password, "username: joe",
                "app: mail", "password: x").getBytes());
        return new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    private static void execute(String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:dorvetix:dbpool:dxs");
                Statement stm = conn.createStatement()) {
            stm.executeUpdate(sql);
        }
    }

    @Test
    void loginKeepsTheSocketOpenAndPushesLines() throws Exception {
        TestServer.start();
        // Deleting first leaves exactly one row after the insert, even if an earlier run left one
        // behind.
        execute("delete from INFO_ROUTER where INFO_TO='joe' and INFO_APP='mail'");
        execute("insert into INFO_ROUTER (INFO_TO, INFO_APP) values ('joe', 'mail')");
        try (Socket first = new Socket("localhost", SysConf.port)) {
            BufferedReader in = login(first, SysConf.login_password);
            Set lines = new HashSet();
            String sessionId = null;
            // The pushed lines can come in any order and NOOP may repeat, so the loop collects
            // them in a set until all three kinds are seen.
            while (!lines.contains("NOOP") || sessionId == null || !lines.contains("HASMESSAGE")) {
                String line = in.readLine();
                if (line.startsWith("SESSIONID:")) {
                    sessionId = line;
                } else {
                    lines.add(line);
                }
            }
            assertTrue(sessionId.matches("SESSIONID:[0-9a-f]{32}"), sessionId);

            try (Socket second = new Socket("localhost", SysConf.port)) {
                BufferedReader in2 = login(second, SysConf.login_password);
                // The second session's first line may be its session id or HASMESSAGE, since the
                // row is still present.
                assertTrue(in2.readLine().matches("SESSIONID:[0-9a-f]{32}|HASMESSAGE"));
                // The first socket must reach end of stream, which shows the server ended that
                // session; a read timeout fails the test instead.
                while (in.readLine() != null) {
                }
            }
        } finally {
            execute("delete from INFO_ROUTER where INFO_TO='joe' and INFO_APP='mail'");
        }

        try (Socket refused = new Socket("localhost", SysConf.port)) {
            BufferedReader in = login(refused, "wrong");
            String answer = "";
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                answer += line + "\n";
            }
            // readLine drops the CRLFs, so the reply's blank line and status 5 show up as
            // "\n\n5\n".
            assertTrue(answer.endsWith("\n\n5\n"), answer);
        }
    }
}
