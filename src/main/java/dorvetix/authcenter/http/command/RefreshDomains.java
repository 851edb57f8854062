/*
 * Lets a client poll for domain changes. Given the modifytime it last saw, it checks whether any
 * domain row is newer and, if so, returns the whole domain list as XML. An old or matching
 * timestamp yields the failure status, so status 1 means either nothing new or an error.
 * RefreshDomains_ldap reuses its success and fail framing, which matches GetUser's.
 */
package dorvetix.authcenter.http.command;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import dorvetix.authcenter.http.WRequest;
import dorvetix.authcenter.http.WResponse;
import dorvetix.authcenter.util.Util;

public class RefreshDomains {

	static void process(WRequest request, WResponse response) {
		String loginusername = request.getParameter("loginusername");
		String loginpassword = request.getParameter("loginpassword");
		String modifytime = request.getParameter("modifytime");
		if (!CheckUser.checkLogin(loginusername, loginpassword)) {
			CheckUser.fail(response);
			return;
		}
		// A missing modifytime becomes 0, so any row with a positive modifytime triggers a full
		// list.
		if (modifytime == null) {
			modifytime = "0";
		}

		Connection conn = null;
		Statement stm = null;
		PreparedStatement pstm = null;
		try {

			conn = DriverManager.getConnection("jdbc:dorvetix:dbpool:ac");
			// stm is created up front and reused for the full listing once the prepared check has
			// been closed.
			stm = conn.createStatement();
			
			String sql = "select modifytime from domains where modifytime >?";
			pstm = conn.prepareStatement(sql);
			// A non-numeric modifytime throws NumberFormatException, which the catch turns into
			// the failure reply.
			pstm.setLong(1, Long.parseLong(modifytime));
			ResultSet rs = pstm.executeQuery();
			
			boolean bUpdate=false;
			// One newer row is enough; e.g. with modifytime=500, rows at 400 and 600 set bUpdate,
			// and both rows, not only the newer one, are then listed.
			if(rs.next()){
				bUpdate=true;
			}
			rs.close();
			pstm.close();

			if (!bUpdate) {
				stm.close();
				conn.close();
				fail(response);
				return;
			}
			
			// The listing has no WHERE clause, so a reply that gets this far holds every domain
			// row.
			sql = "select name,helodomain ,bdefault ,enablereg ,users ,license,state,modifytime from domains";
			rs = stm.executeQuery(sql);
			
			StringBuffer bsContent = new StringBuffer();

			String strTemp = "";
			int iTemp = 0;

			bsContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
			bsContent.append("<DOMAINS>\r\n");

			while (rs.next()) {
				bsContent.append("<DOMAIN");

				strTemp = rs.getString("name");
				// Each row becomes one DOMAIN element carrying only attributes, with nothing
				// between its tags.
				bsContent.append(new StringBuffer(" NAME=\"").append(strTemp)
						.append("\"").toString());

				strTemp = rs.getString("helodomain");
				bsContent.append(new StringBuffer(" HELODOMAIN=\"").append(
						strTemp).append("\"").toString());

				strTemp = rs.getString("bdefault");
				bsContent.append(new StringBuffer(" DEFAULT=\"")
						.append(strTemp).append("\"").toString());

				// state and users are read with getInt, so a SQL NULL is written as 0.
				iTemp = rs.getInt("state");
				bsContent.append(new StringBuffer(" STATE=\"").append(iTemp)
						.append("\"").toString());

				iTemp = rs.getInt("users");
				bsContent.append(new StringBuffer(" USERS=\"").append(iTemp)
						.append("\">").toString());

				bsContent.append("</DOMAIN>\r\n");
			}
			bsContent.append("</DOMAINS>");

			rs.close();
			stm.close();
			conn.close();			
			success(response,bsContent.toString());	
		} catch (Exception e) {
			e.printStackTrace();
			Util.close(pstm, stm, conn);
			fail(response);
		}
	}

	protected static void success(WResponse response, String strContent) {
		try {
			OutputStream os = response.getOutputStream();
			os.write("0\r\n".getBytes());
			os.write(strContent.getBytes("UTF-8"));
			os.write("\r\n.\r\n".getBytes());
			os.close();
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
	}

	protected static void fail(WResponse response) {
		try {
			OutputStream os = response.getOutputStream();
			os.write("1\r\n".getBytes());
			os.close();
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
	}
}
