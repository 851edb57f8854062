package dorvetix.authcenter.http;

import java.util.Hashtable;
import java.util.Vector;

import dorvetix.authcenter.util.Util;

/**
 * Store the response
 */
public class ResponseHeader {
    /**
     * the end of line,crlf
     */
    public static byte[] crlf = new byte[] {13, 10};

    /**
     * the http version
     */
    public static byte[] http_version = "HTTP/1.1".getBytes();

    /**
     * banner of server
     */
    public static byte[] server = "DxServer 1.0".getBytes();

    /**
     * http code:200,301,404,501
     */
    private String code = "200";

    /**
     * value of code:200-ok,301-moved,404-not found,501-not implemented
     */
    private String value = "OK";

    /**
     * date header
     */
    private String date = "";

    /**
     * store http header
     */
    public Hashtable hs_header = new Hashtable();

    public Vector v_cookies = new Vector();

    /**
     * The Date value is fixed once, when the object is built.
     */
    public ResponseHeader() {
        this.date = Util.getDate(0L);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCode() {
        return this.code;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Replaces any earlier value. Names are stored exactly as given, so "Content-Type" and
     * "CONTENT-TYPE" are separate entries.
     */
    public void setHeader(String name, String value) {
        this.hs_header.put(name, value);
    }

    /**
     * Sets a response header with the given name and date-value. The date is specified in terms of milliseconds since
     * the epoch.
     * 
     * @param name - the name of the header to set
     * @param date - the number of milliseconds since January 1, 1970 GMT
     */
    public void setDateHeader(String name, long date) {
        if (name == null) {
            return;
        }

        String str_temp = Util.getDate(date);

        this.hs_header.put(name, str_temp);
    }

    /**
     * Adds a response header with the given name and date-value. The date is specified in terms of milliseconds since
     * the epoch.
     * 
     * @param name - the name of the header to set
     * @param date - the number of milliseconds since January 1, 1970 GMT
     */
    public void addDateHeader(String name, long date) {
        // Delegates to setDateHeader, so an earlier value is replaced, not kept.
        this.setDateHeader(name, date);
    }

    /**
     * Adds a response header with the given name and value. This method allows response headers to have multiple
     * values, joined by commas.
     * 
     * @param name - the name of the header
     * @param value - the additional header value
     */
    public void addHeader(String name, String value) {
        // Values are joined by a comma without a space: adding "a" then "b" gives "a,b". A null
        // name or value is ignored.
        if ((name == null) || (value == null)) {
            return;
        }
        String str_value = (String) this.hs_header.get(name);
        if (str_value == null) {
            this.hs_header.put(name, value);
        } else {
            str_value = new StringBuffer(str_value).append(",").append(value).toString();
            this.hs_header.put(name, str_value);
        }
    }

    /**
     * Sets a response header with the given name and integer value.
     * 
     * @param name - the name of the header and integer value
     * @param value - the assigned integer value of the header
     */
    public void setIntHeader(String name, int value) {
        if (name == null) {
            return;
        }
        // For example, 42 is stored as "42", replacing any earlier value.
        this.hs_header.put(name, String.valueOf(value));
    }

    public String getHeader(String name) {
        String str_temp = (String) this.hs_header.get(name);
        return str_temp;
    }

    public String getDate() {
        return this.date;
    }

}
