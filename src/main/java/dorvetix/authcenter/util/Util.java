package dorvetix.authcenter.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;

public class Util {
    /**
     * @param time milliseconds since 1970, 0 for now
     * @return the HTTP date (RFC 1123, GMT) of that time
     */
    public static String getDate(long time) {
        if (time == 0L) {
            time = System.currentTimeMillis();
        }
        // Because 0 means now, epoch zero can't be formatted; 1000 gives "Thu, 1 Jan 1970 00:00:01
        // GMT".
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(time).atOffset(ZoneOffset.UTC));
    }

    /**
     * @return the message made safe to put into an HTML page
     */
    public static String formatErrMsg(String msg) {
        StringBuffer sb = new StringBuffer();
        // Apostrophes pass unchanged, so the result fits text and double-quoted attributes but not
        // single-quoted ones. A null msg throws NullPointerException.
        for (int i = 0; i < msg.length(); i++) {
            char c = msg.charAt(i);
            if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '"') {
                sb.append("&quot;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @return the first string value of the attribute, or "" when the entry lacks it
     */
    public static String getLDAPValue(LDAPAttributeSet attrs, String name) {
        LDAPAttribute attr = attrs.getAttribute(name);
        if (attr == null) {
            return "";
        }
        // Only the first value of a multi-valued attribute is returned.
        Enumeration values = attr.getStringValues();
        if (values == null || !values.hasMoreElements()) {
            return "";
        }
        return (String) values.nextElement();
    }

    /**
     * closes each of the statements, connections and sockets that is there, and passes over what closing throws
     */
    public static void close(AutoCloseable... resources) {
        // Resources close in the order given and null entries are skipped, and one failing close
        // doesn't stop the rest. Pass statements before their connection.
        for (int i = 0; i < resources.length; i++) {
            try {
                if (resources[i] != null) {
                    resources[i].close();
                }
            } catch (Exception e) {
            }
        }
    }
}
