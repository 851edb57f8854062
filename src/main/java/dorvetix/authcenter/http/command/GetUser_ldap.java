/*
 * Serves the same account lookup as the JDBC version but reads the entry from the LDAP directory
 * named in SysConf. After the login check, process connects and searches one level below a base
 * built from the requested domain for an entry whose username matches. It maps that entry's
 * attributes onto the same XML elements and replies through the success and fail methods inherited
 * from GetUser. The two private escape helpers keep request values from changing the structure of
 * the DN and the filter.
 */
package dorvetix.authcenter.http.command;

import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;

import dorvetix.authcenter.http.Log;
import dorvetix.authcenter.http.WRequest;
import dorvetix.authcenter.http.WResponse;
import dorvetix.authcenter.util.SysConf;
import dorvetix.authcenter.util.Util;

public class GetUser_ldap extends GetUser {

	public static void process(WRequest request, WResponse response) {
		String loginusername = request.getParameter("loginusername");
		String loginpassword = request.getParameter("loginpassword");
		String domain = request.getParameter("domain");
		String username = request.getParameter("username");
		if (!CheckUser.checkLogin(loginusername, loginpassword)) {
			CheckUser.fail(response);
			return;
		}

		LDAPConnection ld = null;
		LDAPEntry findEntry = null;

		try {

			ld = new LDAPConnection();
			String MY_HOST = SysConf.ldap_server;
			int MY_PORT = SysConf.ldap_port;

			// Connect to the server
			ld.connect(MY_HOST, MY_PORT);

			String MY_FILTER = "";
			
			// The filter matches the username attribute exactly; escaping turns, for example, a*b
			// into a\2ab, so a wildcard in the input cannot match other users.
			MY_FILTER = new StringBuffer("(").append("username=").append(
					escapeFilterValue(username)).append(")").toString();
			String MY_SEARCHBASE = SysConf.ldap_base_dn;
			if (MY_SEARCHBASE == null) {
				MY_SEARCHBASE = "";
			}
			String real_base = "";

			// With no configured base DN the search base is just domain=<value>; otherwise the
			// domain RDN is prefixed to it, e.g. domain example.org under o=mail gives
			// domain=example.org,o=mail.
			if (MY_SEARCHBASE.equals("")) {
				real_base = new StringBuffer().append("domain=").append(
						escapeDnValue(domain)).toString();
			} else {
				real_base = new StringBuffer().append("domain=").append(
						escapeDnValue(domain)).append(",").append(MY_SEARCHBASE)
						.toString();
			}
			LDAPSearchConstraints cons = ld.getSearchConstraints();
			// Results arrive two at a time and at most ten are returned; only the first is used.
			cons.setBatchSize(2);
			cons.setMaxResults(10);

			LDAPSearchResults res = null;
			// SCOPE_ONE searches only the direct children of the domain entry, and a null
			// attribute list with false requests every attribute with its values.
			res = ld.search(real_base, LDAPConnection.SCOPE_ONE, MY_FILTER,
					null, false, cons);// 所有属性

			String strTemp = "";
			StringBuffer bsContent = new StringBuffer();

			if (res.hasMoreElements()) {
				try {
					// If fetching the entry fails, this block disconnects and sends the failure
					// reply, then returns before the final disconnect check.
					findEntry = res.next();
				} catch (Exception e) {
					ld.disconnect();
					e.printStackTrace();
					fail(response);
					return;
				}

				LDAPAttributeSet findAttrs = findEntry.getAttributeSet();

				// Values are read as strings through Util.getLDAPValue, so modifytime and the
				// mailbox limits are copied as stored, not converted to numbers.
				String strModifyTime = Util.getLDAPValue(findAttrs, "modifytime");

				bsContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
				bsContent.append("<user modifytime=\"");
				bsContent.append(strModifyTime);
				bsContent.append("\">\r\n");
				// general
				bsContent.append("<general>\r\n");
				bsContent.append("<username>");
				bsContent.append(username);
				bsContent.append("</username>\r\n");

				strTemp = Util.getLDAPValue(findAttrs, "tpassword");
				bsContent.append("<password>");
				bsContent.append(strTemp);
				bsContent.append("</password>\r\n");

				strTemp = Util.getLDAPValue(findAttrs, "usertype");
				bsContent.append("<usertype>");
				bsContent.append(strTemp);
				bsContent.append("</usertype>\r\n");

				bsContent.append("</general>\r\n<services>\r\n");
				// service

				strTemp = Util.getLDAPValue(findAttrs, "enable");
				bsContent.append("<enable>");
				bsContent.append(strTemp);
				bsContent.append("</enable>\r\n");

				// Several directory attribute names differ from the XML element names, such as
				// enablesmtp feeding enable_smtp and maxmailboxsize feeding max_mailbox_size; the
				// element names match the JDBC reply.
				strTemp = Util.getLDAPValue(findAttrs, "enablesmtp");
				bsContent.append("<enable_smtp>");
				bsContent.append(strTemp);
				bsContent.append("</enable_smtp>\r\n");

				strTemp = Util.getLDAPValue(findAttrs, "enablepop3");
				bsContent.append("<enable_pop3>");
				bsContent.append(strTemp);
				bsContent.append("</enable_pop3>\r\n");

				strTemp = Util.getLDAPValue(findAttrs, "enable_imap4");
				bsContent.append("<enable_imap4>");
				bsContent.append(strTemp);
				bsContent.append("</enable_imap4>\r\n");

				strTemp = Util.getLDAPValue(findAttrs, "enablewebaccess");
				bsContent.append("<enable_webaccess>");
				bsContent.append(strTemp);
				bsContent.append("</enable_webaccess>\r\n");

				strTemp = Util.getLDAPValue(findAttrs, "enable_localdomain");
				bsContent.append("<enable_localdomain>");
				bsContent.append(strTemp);
				bsContent.append("</enable_localdomain>\r\n");

				strTemp = Util.getLDAPValue(findAttrs, "enablesms");
				bsContent.append("<enable_sms>");
				bsContent.append(strTemp);
				bsContent.append("</enable_sms>\r\n");

				bsContent.append("</services>\r\n<mailbox>\r\n");

				// mailbox
				strTemp = Util.getLDAPValue(findAttrs, "maxmailboxsize");
				bsContent.append("<max_mailbox_size>");
				bsContent.append(strTemp);
				bsContent.append("</max_mailbox_size>\r\n");

				strTemp = Util.getLDAPValue(findAttrs, "maxmailboxmsgs");
				bsContent.append("<max_mailbox_msgs>");
				bsContent.append(strTemp);
				bsContent.append("</max_mailbox_msgs>\r\n");

				bsContent.append("</mailbox>\r\n</user>\r\n");
				success(response, bsContent.toString());
				Log.log(new StringBuffer("get user ").append(username).append(
						"@").append(domain).toString());
			} else {
				fail(response);
			}
		} catch (Exception ldape) {
			ldape.printStackTrace();
			fail(response);
		}
		// Runs after both success and failure replies, so a connection still open at this point is
		// released.
		if (ld != null && ld.isConnected()) {
			try {
				ld.disconnect();
			} catch (LDAPException e) {
				e.printStackTrace();
			}
		}
	}

	// Escapes the characters that have a special meaning in an attribute value of a DN
	private static String escapeDnValue(String value) {
		// A null value passes through as null, which the caller's StringBuffer then appends as the
		// text null.
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Special characters get a backslash prefix. A # is escaped only at the start and a
			// space only at either end, e.g. "#a,b " becomes "\#a\,b\ ".
			if (c == ',' || c == '+' || c == '"' || c == '\\' || c == '<'
					|| c == '>' || c == ';' || c == '='
					|| (c == '#' && i == 0)
					|| (c == ' ' && (i == 0 || i == value.length() - 1))) {
				sb.append('\\').append(c);
			} else if (c == '\0') {
				// NUL is written as a hex escape instead of the raw character.
				sb.append("\\00");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// Escapes the characters that have a special meaning in an LDAP search filter
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Each filter metacharacter becomes a backslash and two hex digits, so (a*) becomes
			// \28a\2a\29; other characters are copied unchanged.
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
