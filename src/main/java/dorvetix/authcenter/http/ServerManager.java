/*
 * Serves one request on an accepted socket. It reads the header bytes up to the first blank line
 * and builds the response and request header objects around the socket streams. Requests whose
 * version does not start with "http", or whose method is not "AC", get an error and are closed.
 * Otherwise the body is parsed into parameters, the request is logged and handed to
 * ProcessCommand, and the streams are closed here only when no Session comes back.
 */
package dorvetix.authcenter.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import dorvetix.authcenter.http.command.ProcessCommand;
import dorvetix.authcenter.http.io.WInputStream;
import dorvetix.authcenter.http.io.WOutputStream;
import dorvetix.authcenter.session.Session;
import dorvetix.authcenter.util.ByteBuffer;

public class ServerManager {

    public ServerManager() {
    }

    public Session service(Socket socket) throws Exception {
        try {
            InputStream is = socket.getInputStream();
            // 20000 ms is 20 seconds; a read that stalls longer throws, and the outer catch prints
            // the error and rethrows it to the caller.
            socket.setSoTimeout(20000);

            byte[] buf = new byte[1];
            int i = 0;
            i = is.read(buf);

            ByteBuffer bb = new ByteBuffer();

            int i_token = 0;
            // Leading CR and LF bytes before the request line are skipped, so they never reach the
            // header buffer.
            while ((i > 0) && ((buf[0] == 13) || (buf[0] == 10))) {
                i = is.read(buf);
            }
            // read the header up to the empty line (CRLF CRLF)
            while (i > 0) {
                // i_token counts the bytes matched so far of CR LF CR LF, and any other byte
                // resets it to 0; for "...\r\n\r\n" it goes 1, 2, 3, 4 and breaks, so the first
                // three of those bytes are appended but the final LF is not.
                if ((buf[0] == 13) && (i_token == 0)) {
                    i_token = 1;
                } else if ((buf[0] == 10) && (i_token == 1)) {
                    i_token = 2;
                } else if ((buf[0] == 13) && (i_token == 2)) {
                    i_token = 3;
                } else if ((buf[0] == 10) && (i_token == 3)) {
                    i_token = 4;
                } else {
                    i_token = 0;
                }
                if (i_token == 4) {
                    break;
                } else {
                    bb.append(buf, 0, 1);
                    try {
                        i = is.read(buf);
                    } catch (Exception exp_read) {
                        // A failed read ends the loop, and whatever header bytes were gathered are
                        // parsed as they are.
                        i = -1;
                    }
                }
            }

            // ==// Create WResponse and WRequest//==//
            OutputStream out = socket.getOutputStream();
            ResponseHeader rph = new ResponseHeader();
            WOutputStream wos = new WOutputStream(out, rph);

            WResponse response = new WResponse(wos, rph);

            RequestHeader rh = new RequestHeader(bb, rph);
            WInputStream wis = new WInputStream(is, rh);
            rh.setInputStream(wis);

            if (!rh.http_version.toLowerCase().startsWith("http")) {
                response.sendError(505);
                wos.close();
                wis.close();
                return null;
            }

            // RequestHeader upper-cases the method, so "ac" also passes this check.
            if (!rh.method.equals("AC")) {
                response.sendError(501);
                wos.close();
                wis.close();
                return null;
            }
            // The body is parsed into parameters before WRequest is built, so getParameter already
            // sees them when ProcessCommand runs.
            rh.parsePost();
            WRequest request = new WRequest(wis, rh, socket);
            response.request = request;

            Log.logHttp(request);

            Session ses = null;

            // ========================processing=========================//
            ses = ProcessCommand.process(request, response);

            // request handle complete,close stream.
            if (ses == null) {
                // When a Session is returned, the streams are left open for it.
                if (response.pw != null) {
                    try {
                        response.pw.close();
                    } catch (Exception e) {
                    }
                }
                wos.close();
                wis.close();
            }

            return ses;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
