/*
 * Sends requests to the shared test server and checks its answers, its access log and its start-up
 * failures. Two tests start MainServer again with broken settings: one in this JVM with a missing
 * folder, and one as a child process with an unreachable database. The last test reads a request
 * body directly through RequestHeader and WInputStream, without a socket.
 */
package dorvetix.authcenter.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorvetix.authcenter.TestServer;
import dorvetix.authcenter.http.io.WInputStream;
import dorvetix.authcenter.util.ByteBuffer;
import dorvetix.authcenter.util.ServerInfo;

public class ServerTest {
    @BeforeAll
    static void start() {
        TestServer.start();
    }

    @Test
    void wrongLoginIsRefused() throws Exception {
        // Content-Length 60 is the exact body: 20 + 22 + 18 bytes for the three lines with their
        // CRLF.
        String answer = TestServer.send("AC / HTTP/1.0\r\nContent-Length: 60\r\n\r\n"
                + "method: getdomains\r\nloginusername: wrong\r\nloginpassword: x\r\n");
        // A refused login still gets status 200; its body is the 3 bytes 5 CRLF.
        assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 3\r\n\r\n5\r\n", answer);
    }

    @Test
    void otherMethodsAndVersionsGetErrorPages() throws Exception {
        String answer = TestServer.send("GET / HTTP/1.0\r\n\r\n");
        assertTrue(answer.startsWith("HTTP/1.1 501 Not Implemented\r\n"), answer);
        assertTrue(answer.contains("<p>DxServer/1.0</p>"), answer);
        answer = TestServer.send("AC / FOO/1.0\r\n\r\n");
        assertTrue(answer.startsWith("HTTP/1.1 505 Http Version Not Supported\r\n"), answer);
        assertTrue(answer.contains("<p>DxServer/1.0</p>"), answer);
    }

    @Test
    void accessLogRecordsTheDecodedUri() throws Exception {
        Path log = Paths.get(ServerInfo.base_path, "log", "access.log");
        // Only what the two requests add after this size is checked.
        long before = Files.size(log);
        TestServer.send(TestServer.acRequest("/auth", "method: getdomains", "loginusername: wrong"));
        TestServer.send(TestServer.acRequest("/a%2Fb+c%zz", "method: getdomains", "loginusername: wrong"));
        String added = TestServer.readFrom(log, before);
        // %2F decodes to /, + decodes to a space, and %zz, which is not hex, stays; each line ends
        // with the method, client address and decoded URI, separated by tabs.
        assertTrue(added.matches("(?s)[^\\n]*\\tAC\\t127\\.0\\.0\\.1\\t/auth\\r\\n"
                + "[^\\n]*\\tAC\\t127\\.0\\.0\\.1\\t/a/b c%zz\\r\\n"), added);
    }

    @Test
    void startStopsWhenTheSettingsCannotBeRead() {
        String base = ServerInfo.base_path;
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // init builds the settings path from base_path, so a folder that does not exist makes the
        // start fail; both changes are undone in finally.
        ServerInfo.base_path = base + "missing" + File.separator;
        // Console output is captured to find the failure message.
        System.setOut(new PrintStream(console));
        try {
            MainServer.main(new String[0]);
        } finally {
            System.setOut(out);
            ServerInfo.base_path = base;
        }
        assertTrue(console.toString().contains("AuthCenter start unsuccessfully!"), console.toString());
    }

    @Test
    void startStopsWhenTheDatabaseCannotBeReached() throws Exception {
        // A fresh folder under target becomes the child's working directory and so its base_path,
        // holding a copy of the settings.
        Path base = Files.createTempDirectory(Paths.get("target"), "start");
        Files.createDirectories(base.resolve("conf"));
        Files.createDirectories(base.resolve("log"));
        String conf = Files.readString(Paths.get(ServerInfo.base_path, "conf", "authcenter.properties"));
        // Only the port and db_url lines change; db_url points at port 1 of localhost, so the
        // child gets the same settings with no database to reach.
        Files.writeString(base.resolve("conf").resolve("authcenter.properties"), conf.replaceAll("(?m)^port=.*",
                "port=0").replaceAll("(?m)^db_url=.*", "db_url=jdbc:mysql://localhost:1/des"));
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), MainServer.class.getName()).directory(base.toFile())
                .redirectErrorStream(true).redirectOutput(base.resolve("console").toFile()).start();
        // The child must end by itself within 20 seconds; destroyForcibly only cleans up one that
        // did not.
        boolean ended = server.waitFor(20, TimeUnit.SECONDS);
        server.destroyForcibly().waitFor();
        String console = Files.readString(base.resolve("console"));
        assertTrue(ended && console.contains("Can't connect to database."), console);
    }

    /** the request header up to its blank line, read as the server reads it, then the body behind it */
    private static RequestHeader post(String header, String body) throws Exception {
        ByteBuffer bb = new ByteBuffer();
        bb.append(header.getBytes());
        RequestHeader rh = new RequestHeader(bb, new ResponseHeader());
        rh.setInputStream(new WInputStream(new ByteArrayInputStream(body.getBytes()), rh));
        rh.parsePost();
        return rh;
    }

    @Test
    void bodiesThatAreNotThereAreReadAsEmpty() throws Exception {
        // no body, a negative length, and a body that ends before its length
        for (String length : new String[] {"0", "-5", "100"}) {
            // The body is 17 bytes: length 0 means none, -5 is no valid length, and 100 runs past
            // the end; each case must give no parameters.
            RequestHeader rh = post("AC / HTTP/1.0\r\nContent-Length: " + length, "method: getuser\r\n");
            assertFalse(rh.getParameterNames().hasMoreElements(), length);
        }
        // where there is no body, the stream ends at once
        WInputStream in = new WInputStream(new ByteArrayInputStream(new byte[0]), post("AC / HTTP/1.0", ""));
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(new byte[4], 0, 4));
    }
}
