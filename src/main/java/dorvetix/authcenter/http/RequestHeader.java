package dorvetix.authcenter.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import dorvetix.authcenter.http.io.WInputStream;
import dorvetix.authcenter.util.ByteBuffer;
import dorvetix.authcenter.util.DecodeURL;

/**
 * An object of this class stores the header of the client's request.
 * 
 */
public class RequestHeader {
    /**
     * Http method,GET,HEAD,POST
     */
    public String method = "";

    /**
     * Http version,HTTP/1.0,HTTP/1.1
     */
    public String http_version = "HTTP/1.1";

    /**
     * http or https
     */
    public String scheme = "http";

    /**
     * uri
     */
    public String uri = "/";

    /**
     * accept language
     */
    public String accept_language = "zh-cn";

    /**
     * accept encoding
     */
    public String accept_encoding = "gb2312";

    /**
     * host and port
     */
    public String host = "localhost";

    public ResponseHeader responseheader = null;

    /**
     * store the value of header
     */
    private Hashtable hs_header = new Hashtable();

    /**
     * store the param of the request
     */
    public Hashtable hs_param = new Hashtable();

    public ArrayList al_cookies = new ArrayList();

    private WInputStream inputstream = null;

    /**
     * Parsing happens here, so every public field holds either parsed text or its default. If the
     * buffer is null or the request line ends early, the remaining fields keep their defaults.
     */
    public RequestHeader(ByteBuffer bb, ResponseHeader rph) {
        byte[] bs = bb.getBuffer();
        this.responseheader = rph;

        this.parseHeader(bs);
    }

    /**
     * Must be called before parsePost, which reads the body from this stream.
     */
    public void setInputStream(WInputStream is) {
        this.inputstream = is;
    }

    /**
     * get boundary mark
     * 
     * @param line string like this:multipart/form-data;boundary=---- 123
     * @return String boundary
     */
    private String extractBoundary(String line) {
        // The last "boundary=" wins, and 9 is its length. For example,
        // "multipart/form-data;boundary=abc" gives "--abc".
        int index = line.lastIndexOf("boundary=");
        if (index == -1) {
            return null;
        }
        String boundary = line.substring(index + 9);
        boundary = new StringBuffer("--").append(boundary).toString();
        return boundary;
    }

    public void parsePost() throws IOException {
        WInputStream in = this.inputstream;

        // Only the bytes that available() reports at this moment are read, in a single read. A
        // body that arrives later is not parsed.
        int i_len = in.available();
        byte[] buf = new byte[i_len];

        int i_temp = 0;
        i_temp = in.read(buf, 0, i_len);

        // The count actually read is passed on. If it is -1 or 0, parseParam returns at once.
        this.parseParam(buf, i_temp);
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
        // Header names are stored upper-cased, so lookup ignores case. Only the last stored value
        // counts. 0 covers a missing header, an empty one and one that Date.parse rejects.
        Vector v = (Vector) this.hs_header.get(name.toUpperCase());
        if (v == null) {
            return 0L;
        }
        int i = v.size();
        if (i == 0) {
            return 0L;
        }
        String str_value = (String) v.get(i - 1);

        try {
            long l = Date.parse(str_value);
            return l;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * get the value of header
     * 
     * @param name
     * @return String or null
     */
    public String getHeader(String name) {
        // For ACCEPT* headers the value list holds comma tokens, so this returns the last token.
        // For example, "Accept-Language: en,fr" gives "fr".
        Vector v = (Vector) this.hs_header.get(name.toUpperCase());
        if (v == null) {
            return null;
        }
        int i = v.size();
        if (i == 0) {
            return null;
        }
        String str_value = (String) v.get(i - 1);
        return str_value;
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
        // Returns null, not an empty Enumeration, when the header is absent.
        Vector v = (Vector) this.hs_header.get(name.toUpperCase());
        if (v == null) {
            return null;
        }
        return v.elements();
    }

    /**
     * Returns an enumeration of all the header names this request contains.
     * 
     * @return Enumeration
     */
    public Enumeration getHeaderNames() {
        // Names come back in their upper-cased form.
        return this.hs_header.keys();
    }

    /**
     * get the int value of header
     * 
     * @param name
     * @return int
     */
    public int getIntHeader(String name) {
        // 0 stands for a missing header, a non-numeric value and a literal 0 alike.
        Vector v = (Vector) this.hs_header.get(name.toUpperCase());
        if (v == null) {
            return 0;
        }
        int i = v.size();
        if (i == 0) {
            return 0;
        }
        String str_value = (String) v.get(i - 1);
        try {
            i = Integer.parseInt(str_value);
            return i;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * StringTokenizer drops empty tokens but does not trim. For example, "a, b,,c" gives ["a", "
     * b", "c"]. A null value gives an empty Vector.
     */
    private Vector splitValue(String value) {
        Vector v = new Vector();
        if (value == null) {
            return v;
        }
        StringTokenizer st = new StringTokenizer(value, ",");
        while (st.hasMoreTokens()) {
            String str_temp = st.nextToken();
            v.add(str_temp);
        }
        return v;
    }

    /**
     * return a param's value as byte[].
     * 
     * @param name
     * @return byte[]
     */
    public byte[] getBytesParam(String name) {
        // Parameter names are matched case-sensitively, unlike header names. The result is a new
        // array of exactly content_len bytes.
        Param param = (Param) this.hs_param.get(name);
        if (param == null) {
            return null;
        }

        byte[] temp_bs = new byte[param.content_len];
        System.arraycopy(param.bs_param, 0, temp_bs, 0, param.content_len);

        return temp_bs;
    }

    /**
     * return a param's value as String.
     * 
     * @param name
     * @return String
     */
    public String getStringParam(String name) {
        Param param = (Param) this.hs_param.get(name);
        if (param == null) {
            return null;
        }

        // An existing parameter with no bytes gives "", while a missing one gives null.
        if (param.content_len == 0) {
            return "";
        }

        // Decoded with the platform default charset.
        String str_temp = new String(param.bs_param, 0, param.content_len);
        return str_temp;
    }

    /**
     * Returns an Enumeration of String objects containing the names of the parameters contained in this request. If the
     * request has no parameters, the method returns an empty Enumeration.
     * 
     * @return an Enumeration of String objects, each String containing the name of a request parameter; or an empty
     *         Enumeration if the request has no parameters
     */
    public Enumeration getParameterNames() {
        return this.hs_param.keys();
    }

    /**
     * get the value of content-length
     * 
     * @return int
     */
    public int getContentLength() {
        // Gives 0 when the header is missing or not a number. WRequest.getContentLength gives -1
        // instead.
        int i = 0;
        try {
            i = Integer.parseInt(this.getHeader("CONTENT-LENGTH"));
        } catch (Exception e) {
        }
        return i;
    }

    public String getContentType() {
        return this.getHeader("CONTENT-TYPE");
    }

    /**
     * Parses body lines of the form "key: value" or "key value". The separators are space, tab
     * (9), LF (10) and CR (13). A repeated key replaces the earlier value. For example, "user:
     * bob\r\nlength: 3\r\nmsg:\r\nabc" stores user="bob", length="3" and msg="abc".
     */
    public void parseParam(byte[] bs_param, int bs_len) {
        // ======local variable=========//
        int p_cur = 0;
        int p_start = 0;
        int p_end = 0; // pointer moving
        int i_len = 0; // length
        // ======local variable=========//
        byte[] bs_header = bs_param;
        boolean is_end = false;
        if (bs_len <= 0) {
            return;
        }

        loop1: while (true) {
            // skip blank space
            for (;;) {
                if ((bs_header[p_cur] != ' ') && (bs_header[p_cur] != 9) && (bs_header[p_cur] != 10)
                        && (bs_header[p_cur] != 13)) {
                    break;
                }
                p_cur++;
                if (p_cur >= bs_len) {
                    return;
                }
            }

            // is beginning of key?
            p_start = p_cur;
            // scan key
            for (;;) {
                // A key ends at whitespace or ':'. A key that runs to the end of the buffer is
                // dropped and parsing stops.
                if ((bs_header[p_cur] == ' ') || (bs_header[p_cur] == 9) || (bs_header[p_cur] == 10)
                        || (bs_header[p_cur] == 13) || (bs_header[p_cur] == ':')) {
                    break;
                }
                p_cur++;
                if (p_cur >= bs_len) {
                    return;
                }
            }
            // is end of key
            p_end = p_cur;
            i_len = p_end - p_start;
            String str_key = "";
            if (i_len > 0) {
                str_key = new String(bs_header, p_start, i_len);
            }

            // skip blank space
            for (;;) {
                if ((bs_header[p_cur] != ' ') && (bs_header[p_cur] != 9) && (bs_header[p_cur] != 10)
                        && (bs_header[p_cur] != 13)) {
                    break;
                }
                p_cur++;
                if (p_cur >= bs_len) {
                    return;
                }
            }

            // is ':'
            if (bs_header[p_cur] == ':') {
                p_cur++;
                if (p_cur >= bs_len) {
                    return;
                }
            }

            // the value of "msg" is raw data whose length is given by the "length" param
            if (str_key.equals("msg")) {
                // skip return,new line
                for (;;) {
                    if ((bs_header[p_cur] == 10) || (bs_header[p_cur] == 13)) {
                        p_cur++;
                        if (p_cur >= bs_len) {
                            return;
                        }
                        continue;
                    } else {
                        break;
                    }
                }

                // the rest is the value of "msg"
                p_start = p_cur;
                // The whole "length" value is read as a decimal byte count.
                Param len_param = (Param) this.hs_param.get("length");
                String str_length = new String(len_param.bs_param);
                int temp_len = Integer.parseInt(str_length);
                try {
                    byte[] bs_msg = new byte[temp_len];
                    // If fewer than temp_len bytes remain, arraycopy throws and msg is not stored.
                    // Bytes after the counted msg are ignored.
                    System.arraycopy(bs_header, p_start, bs_msg, 0, temp_len);
                    Param msg_param = new Param(bs_msg, temp_len);
                    this.hs_param.put("msg", msg_param);
                } catch (Exception e) {
                }
                return;
            }

            // skip blank space
            for (;;) {
                if ((bs_header[p_cur] != ' ') && (bs_header[p_cur] != 9) && (bs_header[p_cur] != 10)
                        && (bs_header[p_cur] != 13)) {
                    break;
                }
                p_cur++;
                if (p_cur >= bs_len) {
                    // A key followed only by whitespace up to the end of the buffer is not stored.
                    break loop1;
                }
            }

            // scan value
            p_start = p_cur;
            for (;;) {
                // A value ends at CR or LF only. Leading whitespace was skipped, but trailing
                // spaces are kept.
                if ((bs_header[p_cur] == 10) || (bs_header[p_cur] == 13)) {
                    break;
                }
                p_cur++;
                if (p_cur >= bs_len) {
                    // Unlike in parseHeader, a value that runs to the end of the buffer is still
                    // stored before parsing stops.
                    is_end = true;
                    break;
                }
            }
            // is end of value
            p_end = p_cur;
            i_len = p_end - p_start;
            byte[] bs_value = new byte[i_len];
            try {
                System.arraycopy(bs_header, p_start, bs_value, 0, i_len);
            } catch (Exception arye) {
                return;
            }
            Param param = new Param(bs_value, i_len);
            this.hs_param.put(str_key, param);
            if (is_end) {
                break loop1;
            }
        }
    }

    /**
     * Parses the request line "METHOD URI VERSION", then the header lines. The URI stays as raw
     * bytes until the headers are read, because its decoding charset comes from Accept-Language.
     */
    private void parseHeader(byte[] bs_header) {
        // local variable
        int p_cur = 0;
        int p_start = 0;
        int p_end = 0;
        int i_len = 0;
        // local variable
        if (bs_header == null) {
            return;
        }
        int bs_len = bs_header.length;

        byte[] bs_uri = null;

        // scan method
        p_start = p_cur;
        for (;;) {
            if ((bs_header[p_cur] == ' ') || (bs_header[p_cur] == 9) || (bs_header[p_cur] == 10)
                    || (bs_header[p_cur] == 13)) {
                break;
            }
            p_cur++;
            if (p_cur >= bs_len) {
                return;
            }
        }

        // get method
        p_end = p_cur;
        i_len = p_end - p_start;
        String str_method = "";
        if (i_len > 0) {
            str_method = new String(bs_header, p_start, i_len);
        }
        this.method = str_method;
        // Upper-casing the method makes ServerManager's "AC" check ignore case.
        this.method = this.method.toUpperCase();

        // skip blank space
        for (;;) {
            if ((bs_header[p_cur] != ' ') && (bs_header[p_cur] != 9) && (bs_header[p_cur] != 10)
                    && (bs_header[p_cur] != 13)) {
                break;
            }
            p_cur++;
            if (p_cur >= bs_len) {
                return;
            }
        }

        // scan uri
        p_start = p_cur;
        for (;;) {
            if ((bs_header[p_cur] == ' ') || (bs_header[p_cur] == 9) || (bs_header[p_cur] == 10)
                    || (bs_header[p_cur] == 13)) {
                break;
            }
            p_cur++;
            if (p_cur >= bs_len) {
                return;
            }
        }

        // get uri
        p_end = p_cur;
        i_len = p_end - p_start;
        if (i_len > 0) {
            bs_uri = new byte[i_len];
            System.arraycopy(bs_header, p_start, bs_uri, 0, i_len);
        }

        // skip blank space
        for (;;) {
            if ((bs_header[p_cur] != ' ') && (bs_header[p_cur] != 9) && (bs_header[p_cur] != 10)
                    && (bs_header[p_cur] != 13)) {
                break;
            }
            p_cur++;
            if (p_cur >= bs_len) {
                return;
            }
        }

        // scan http version
        p_start = p_cur;
        for (;;) {
            if ((bs_header[p_cur] == ' ') || (bs_header[p_cur] == 9) || (bs_header[p_cur] == 10)
                    || (bs_header[p_cur] == 13)) {
                break;
            }
            p_cur++;
            if (p_cur >= bs_len) {
                return;
            }
        }

        // get http version
        p_end = p_cur;
        i_len = p_end - p_start;
        String str_version = "";
        if (i_len > 0) {
            str_version = new String(bs_header, p_start, i_len);
        }
        // Upper-cased here; ServerManager compares it lower-cased against "http".
        this.http_version = str_version.toUpperCase();

        loop1: while (true) {
            // skip blank space
            for (;;) {
                if ((bs_header[p_cur] != ' ') && (bs_header[p_cur] != 9) && (bs_header[p_cur] != 10)
                        && (bs_header[p_cur] != 13)) {
                    break;
                }
                p_cur++;
                if (p_cur >= bs_len) {
                    break loop1;
                }
            }

            // is beginning of key?
            p_start = p_cur;
            // scan key
            for (;;) {
                if ((bs_header[p_cur] == ' ') || (bs_header[p_cur] == 9) || (bs_header[p_cur] == 10)
                        || (bs_header[p_cur] == 13) || (bs_header[p_cur] == ':')) {
                    break;
                }
                p_cur++;
                if (p_cur >= bs_len) {
                    break loop1;
                }
            }
            // is end of key
            p_end = p_cur;
            i_len = p_end - p_start;
            String str_key = "";
            if (i_len > 0) {
                str_key = new String(bs_header, p_start, i_len);
            }

            // skip blank space
            for (;;) {
                if ((bs_header[p_cur] != ' ') && (bs_header[p_cur] != 9) && (bs_header[p_cur] != 10)
                        && (bs_header[p_cur] != 13)) {
                    break;
                }
                p_cur++;
                if (p_cur >= bs_len) {
                    break loop1;
                }
            }

            // is ':'
            if (bs_header[p_cur] == ':') {
                // This plain break leaves the header loop, the same as break loop1.
                if (++p_cur >= bs_len) {
                    break;
                }
            }

            // skip blank space
            for (;;) {
                if ((bs_header[p_cur] != ' ') && (bs_header[p_cur] != 9) && (bs_header[p_cur] != 10)
                        && (bs_header[p_cur] != 13)) {
                    break;
                }
                p_cur++;
                if (p_cur >= bs_len) {
                    break loop1;
                }
            }

            // scan value
            p_start = p_cur;
            for (;;) {
                if ((bs_header[p_cur] == 10) || (bs_header[p_cur] == 13)) {
                    break;
                }
                p_cur++;
                if (p_cur >= bs_len) {
                    // A header with no CR or LF before the buffer end is not stored. ServerManager
                    // leaves the CR LF CR of the blank line in the buffer, so the last header
                    // still ends at a CR.
                    break loop1;
                }

            }
            // is end of value
            p_end = p_cur;
            i_len = p_end - p_start;
            String str_value = "";
            if (i_len > 0) {
                str_value = new String(bs_header, p_start, i_len);

            }
            // put value into param
            str_key = str_key.toUpperCase();
            Vector v = null;
            if (str_key.startsWith("ACCEPT")) {
                v = this.splitValue(str_value);
            } else {
                v = new Vector();
                v.add(str_value);
            }
            this.hs_header.put(str_key, v);
        }

        // Without a Host header this sets host to null, replacing the "localhost" default.
        this.host = this.getHeader("HOST");

        // encoding
        String str_lang = this.getHeader("ACCEPT-LANGUAGE");
        String str_encoding = LocalName.getCharacterEncoding(str_lang);
        if (str_encoding != null) {
            this.accept_encoding = str_encoding;
        } else {
            this.accept_encoding = "GB2312";
        }

        // decode uri
        String temp_uri = "";
        if (bs_uri != null) {
            try {
                // Any decoding failure leaves uri empty rather than "/". A query string is kept as
                // part of uri. The decoded bytes become a String in the platform default charset.
                bs_uri = DecodeURL.decode(bs_uri, this.accept_encoding);
                temp_uri = new String(bs_uri);
            } catch (Exception e) {
                temp_uri = "";
            }
            this.uri = temp_uri;
        }

    }

    /**
     * Re-reads the string's bytes in client_encode as the charset spec. On any failure, such as an
     * unknown charset name, the input is returned unchanged.
     */
    private String client2spec(String str, String client_encode, String spec) {
        try {
            byte[] bs = str.getBytes(client_encode);
            return new String(bs, spec);
        } catch (Exception e) {
            return str;
        }
    }
}
