/*
 * Answers an authenticated request for one account by reading its row from the ac pool over JDBC
 * and writing it back as an XML document. process first checks the caller's login through
 * CheckUser and stops with CheckUser's failure reply if the login is rejected. Otherwise it
 * queries account by domain and username, builds the XML, and passes it to success. It calls fail
 * when no row matches or any step throws. success and fail set the reply framing the LDAP variant
 * also uses: a status line, then for success the body and a terminating dot line.
 */
package dorvetix.authcenter.http.command;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import dorvetix.authcenter.http.Log;
import dorvetix.authcenter.http.WRequest;
import dorvetix.authcenter.http.WResponse;
import dorvetix.authcenter.util.Util;

public class GetUser {

	static void process(WRequest request, WResponse response) {
		String loginusername = request.getParameter("loginusername");
		String loginpassword = request.getParameter("loginpassword");
		String domain = request.getParameter("domain");
		String username = request.getParameter("username");
		// The caller's credentials are checked before any database work, so a rejected login never
		// opens a connection.
		if (!CheckUser.checkLogin(loginusername, loginpassword)) {
			CheckUser.fail(response);
			return;
		}

		Connection conn = null;
		PreparedStatement stm = null;
		try {
			// Connections come from the pooled URL; on the normal path they are closed explicitly
			// at the end of the try, and on an exception stm and conn are passed to Util.close.
			conn = DriverManager.getConnection("jdbc:dorvetix:dbpool:ac");

			String sql = new StringBuffer("select domain ,")
					.append("username ,").append("tpassword ,")
					.append("usertype ,").append("enable,")
					.append("enable_smtp,").append("enable_pop3 ,")
					.append("enable_imap4 ,").append("enable_webaccess,")
					.append("enable_localdomain,").append("enable_sms,")
					.append("max_mailbox_size,").append(
							"max_mailbox_msgs ,").append("modifytime")
					.append(" from account where domain=? and username=?")
					.toString();
			stm = conn.prepareStatement(sql);
			// Parameters are bound rather than concatenated, so domain and username reach the
			// query only as values.
			stm.setString(1, domain);
			stm.setString(2, username);
			ResultSet rs = stm.executeQuery();
			StringBuffer bsContent = new StringBuffer();

			String strTemp = "";
			int iTemp = 0;
			long lTemp = 0;

			// Only the first matching row is read; a domain and username with no row yields the
			// bare failure reply.
			if (rs.next()) {
				// modifytime becomes an attribute of the root element, e.g. a stored value of 1234
				// gives <user modifytime="1234">.
				lTemp = rs.getLong("modifytime");
				bsContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
				bsContent.append("<user modifytime=\"");
				bsContent.append(lTemp);
				bsContent.append("\">\r\n");
				// general
				bsContent.append("<general>\r\n");
				bsContent.append("<username>");
				// The username written here is the request parameter, not the stored column.
				bsContent.append(username);
				bsContent.append("</username>\r\n");

				// getString yields null for a SQL NULL, which StringBuffer appends as the text
				// null.
				strTemp = rs.getString("tpassword");
				bsContent.append("<password>");
				bsContent.append(strTemp);
				bsContent.append("</password>\r\n");

				strTemp = rs.getString("usertype");
				bsContent.append("<usertype>");
				bsContent.append(strTemp);
				bsContent.append("</usertype>\r\n");

				bsContent.append("</general>\r\n<services>\r\n");
				// service
				strTemp = rs.getString("enable");
				bsContent.append("<enable>");
				bsContent.append(strTemp);
				bsContent.append("</enable>\r\n");

				strTemp = rs.getString("enable_smtp");
				bsContent.append("<enable_smtp>");
				bsContent.append(strTemp);
				bsContent.append("</enable_smtp>\r\n");

				strTemp = rs.getString("enable_pop3");
				bsContent.append("<enable_pop3>");
				bsContent.append(strTemp);
				bsContent.append("</enable_pop3>\r\n");

				strTemp = rs.getString("enable_imap4");
				bsContent.append("<enable_imap4>");
				bsContent.append(strTemp);
				bsContent.append("</enable_imap4>\r\n");

				strTemp = rs.getString("enable_webaccess");
				bsContent.append("<enable_webaccess>");
				bsContent.append(strTemp);
				bsContent.append("</enable_webaccess>\r\n");

				strTemp = rs.getString("enable_localdomain");
				bsContent.append("<enable_localdomain>");
				bsContent.append(strTemp);
				bsContent.append("</enable_localdomain>\r\n");

				strTemp = rs.getString("enable_sms");
				bsContent.append("<enable_sms>");
				bsContent.append(strTemp);
				bsContent.append("</enable_sms>\r\n");

				bsContent.append("</services>\r\n<mailbox>\r\n");
				// mailbox
				iTemp = rs.getInt("max_mailbox_size");
				bsContent.append("<max_mailbox_size>");
				bsContent.append(iTemp);
				bsContent.append("</max_mailbox_size>\r\n");

				iTemp = rs.getInt("max_mailbox_msgs");
				bsContent.append("<max_mailbox_msgs>");
				bsContent.append(iTemp);
				bsContent.append("</max_mailbox_msgs>\r\n");

				bsContent.append("</mailbox>\r\n</user>\r\n");
				success(response, bsContent.toString());

				Log.log(new StringBuffer("get user ").append(username).append(
						"@").append(domain).toString());
			} else {
				fail(response);
			}
			rs.close();
			stm.close();
			conn.close();
		} catch (Exception e) {
			// Any SQL failure, including a failed connection, ends in the failure reply.
			e.printStackTrace();
			Util.close(stm, conn);
			fail(response);
		}
	}

	protected static void success(WResponse response, String strContent) {
		try {
			OutputStream os = response.getOutputStream();
			// Status 0 marks success; the XML body is encoded as UTF-8 to match its declaration,
			// and a line holding only a dot ends the reply.
			os.write("0\r\n".getBytes());
			os.write(strContent.getBytes("UTF-8"));
			os.write("\r\n.\r\n".getBytes());
			os.flush();
			os.close();
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
	}

	protected static void fail(WResponse response) {
		try {
			OutputStream os = response.getOutputStream();
			// Status 1 alone signals failure, with no body or terminator.
			os.write("1\r\n".getBytes());
			os.flush();
			os.close();
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
	}
}
