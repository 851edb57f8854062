package dorvetix.authcenter.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.authcenter.http.io.WInputStream;

/**
 * This object store request information,such as uri,method,stream...
 * The developer can use this object to get request information by using some method.
 */
public class WRequest {
    /**
     * store reqeust stream of a client
     */
    private WInputStream inputstream = null;

    /**
     * store the information of request
     */
    public RequestHeader rh = null;

    private Socket socket = null;
    
    private Hashtable hs_attr=null;

    public void setAvailable(int i) {
        // Delegates to the stream shared with RequestHeader.
        this.inputstream.setAvailable(i);
    }

    public WRequest(WInputStream is, RequestHeader rh, Socket socket) {
        this.inputstream = is;
        this.rh = rh;
        this.socket = socket;
        this.hs_attr=new Hashtable();
    }

    /**
     * store all the information of the request
     * 
     * @return RequestHeader
     */
    public RequestHeader getRequestHeader() {
        return this.rh;
    }

    /**
     * Always null.
     */
    public String getAuthType() {
        return null;
    }

    /**
     * Returns the value of the specified request header as a long value that represents a Date object. Use this method
     * with headers that contain dates, such as If-Modified-Since
     * 
     * @param name - String specifying the name of the header
     * @return a long value representing the date specified in the header expressed as the number of milliseconds
     *         since January 1, 1970 GMT, or 0 if the named header was not included with the request or can't be parsed.
     */
    public long getDateHeader(String name) {
        return this.rh.getDateHeader(name);
    }

    /**
     * get the value of header
     * 
     * @param name
     * @return String or null
     */
    public String getHeader(String name) {
        // Header names are matched ignoring case, since RequestHeader upper-cases them.
        return this.rh.getHeader(name);
    }

    /**
     * Returns all the values of the specified request header as an Enumeration of String objects. <br>
     * Some headers, such as Accept-Language can be sent by clients as several headers each with a different value
     * rather than sending the header as a comma separated list.<br>
     * 
     * @param name
     * @return Enumeration or null
     */
    public Enumeration getHeaders(String name) {
        return this.rh.getHeaders(name);
    }

    /**
     * Returns an enumeration of all the header names this request contains.
     * 
     * @return Enumeration
     */
    public Enumeration getHeaderNames() {
        return this.rh.getHeaderNames();
    }

    /**
     * get the int value of header
     * 
     * @param name
     * @return int
     */
    public int getIntHeader(String name) {
        return this.rh.getIntHeader(name);
    }

    /**
     * get http method
     * 
     * @return String
     */
    public String getMethod() {
        return this.rh.method;
    }

    public String getRequestURI() {
        return this.rh.uri;
    }

    public String getCharacterEncoding() {
        // Reads a "Charset" request header, not Content-Type and not the encoding derived from
        // Accept-Language. Gives null if it is absent.
        String str_encoding = this.getHeader("Charset");
        return str_encoding;
    }

    public String getAcceptLanguage() {
        // Gives only the last comma token. For example, "en,fr" gives "fr".
        String str_lang = this.getHeader("Accept-Language");
        return str_lang;
    }

    /**
     * Gives -1 when the header is missing or not a number, unlike RequestHeader.getContentLength,
     * which gives 0.
     */
    public int getContentLength() {
        String str_temp = this.getHeader("Content-Length");
        int i = -1;
        try {
            i = Integer.parseInt(str_temp);
        } catch (Exception e) {
        }

        return i;
    }

    public String getContentType() {
        String str_temp = this.getHeader("Content-Type");

        return str_temp;
    }

    public InputStream getInputStream() throws IOException {
        // This is the stream parsePost has already read from, so those body bytes are not seen
        // again.
        return this.inputstream;
    }

    public String getParameter(String name) {
        // Parameters come only from the body parsed by parsePost, never from a query string in the
        // URI.
        return this.rh.getStringParam(name);
    }

    public byte[] getBytesParameter(String name) {
        return this.rh.getBytesParam(name);
    }

    /**
     * Returns an Enumeration of String objects containing the names of the parameters contained in this request. If the
     * request has no parameters, the method returns an empty Enumeration.
     * 
     * @return an Enumeration of String objects, each String containing the name of a request parameter; or an empty
     *         Enumeration if the request has no parameters
     */
    public Enumeration getParameterNames() {
        return this.rh.getParameterNames();
    }

    /**
     * Not implemented; always returns null.
     * 
     * @param name - a String containing the name of the parameter whose value is requested
     * @return - null
     */
    public String[] getParameterValues(String name) {
        return null; // do not finish
    }

    public String getProtocol() {
        return this.rh.http_version;
    }

    public String getScheme() {
        return this.rh.scheme;
    }

    public String getServerName() {
        String str_name = "";
        try {
            // Gives the local host's IP address, not the Host header, or "" if it cannot be
            // resolved.
            InetAddress addr = InetAddress.getLocalHost();
            str_name = addr.getHostAddress();
        } catch (Exception e) {
        }

        return str_name;
    }

    public BufferedReader getReader() throws IOException {
        // Decodes with the platform default charset.
        InputStreamReader reader = new InputStreamReader(this.inputstream);
        BufferedReader br = new BufferedReader(reader);
        return br;
    }

    public String getRemoteAddr() {
        // Gives the peer's textual IP address, without a reverse lookup. getRemoteHost gives the
        // same value.
        InetAddress addr = this.socket.getInetAddress();
        String str_name = addr.getHostAddress();

        return str_name;
    }

    /**
     * Returns the IP address of the client or the last proxy that sent the request.
     * 
     * @return String
     */
    public String getRemoteHost() {
        InetAddress addr = this.socket.getInetAddress();
        String str_name = addr.getHostAddress();

        return str_name;
    }

    public void setAttribute(String name, Object o) {
        // The attributes belong to this request only. Hashtable rejects a null name or value with
        // NullPointerException.
        this.hs_attr.put(name, o);
    }
    
    public void removeAttribute(String name){
        this.hs_attr.remove(name);
    }

    public boolean isSecure() {
        // DX httpserver supports HTTP only
        return false;
    }
}
