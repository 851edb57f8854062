package dorvetix.authcenter;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import dorvetix.authcenter.http.MainServer;
import dorvetix.authcenter.util.SysConf;

/**
 * starts the server once for all the tests, as MainServer does, and talks to it through sockets
 */
public class TestServer {
    /**
     * start() is synchronized, so the server starts only once per JVM, across all test classes.
     */
    private static boolean started = false;

    public static synchronized void start() {
        if (!started) {
            // started is set only after main returns without throwing, so a failed start is tried
            // again by the next caller.
            MainServer.main(new String[0]);
            started = true;
        }
    }

    /** sends a raw request and returns all that the server answers until it closes the socket */
    public static String send(String request) throws IOException {
        try (Socket socket = new Socket("localhost", SysConf.port)) {
            // A server that never closes the socket fails the read after 10 s instead of hanging
            // the test.
            socket.setSoTimeout(10000);
            // ISO-8859-1 turns each char below 256 into one byte, so lengths counted in chars
            // equal the bytes sent.
            socket.getOutputStream().write(request.getBytes("ISO-8859-1"));
            return new String(socket.getInputStream().readAllBytes(), "ISO-8859-1");
        }
    }

    /** what a log file holds past that many bytes */
    public static String readFrom(Path log, long before) throws IOException {
        byte[] bs = Files.readAllBytes(log);
        // before must not be past the end of the file; the int cast limits logs to 2 GB.
        return new String(bs, (int) before, bs.length - (int) before);
    }

    /** the request of method AC whose body holds these "key: value" lines */
    public static String acRequest(String uri, String... lines) {
        StringBuffer body = new StringBuffer();
        for (String line : lines) {
            body.append(line).append("\r\n");
        }
        return "AC " + uri + " HTTP/1.0\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
    }

    /** sends a command with the configured login, and returns the body of the answer */
    public static String command(String method, String... params) throws IOException {
        String[] lines = new String[params.length + 3];
        lines[0] = "method: " + method;
        lines[1] = "loginusername: " + SysConf.login_username;
        lines[2] = "loginpassword: " + SysConf.login_password;
        System.arraycopy(params, 0, lines, 3, params.length);
        String answer = send(acRequest("/", lines));
        // Without a blank line indexOf gives -1, and the body is cut from index 3.
        return answer.substring(answer.indexOf("\r\n\r\n") + 4);
    }
}
