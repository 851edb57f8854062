/*
 * Performs the same change check and domain listing against the LDAP directory, using the fail and
 * success framing inherited from RefreshDomains. process searches the children of the configured
 * base DN for entries carrying a domain attribute. The first pass looks for an entry whose
 * modifytime is newer than the request's, and a second pass builds the XML list. Entries whose
 * domain is root in any letter case are left out of both passes.
 */
package dorvetix.authcenter.http.command;

import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;

import dorvetix.authcenter.http.WRequest;
import dorvetix.authcenter.http.WResponse;
import dorvetix.authcenter.util.SysConf;
import dorvetix.authcenter.util.Util;

public class RefreshDomains_ldap extends RefreshDomains {

	public static void process(WRequest request, WResponse response) {
		String loginusername = request.getParameter("loginusername");
		String loginpassword = request.getParameter("loginpassword");
		String modifytime = request.getParameter("modifytime");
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
			// (domain=*) matches every entry that has a domain attribute at all.
			MY_FILTER = "(domain=*)";
			String MY_SEARCHBASE = SysConf.ldap_base_dn;
			if (MY_SEARCHBASE == null) {
				MY_SEARCHBASE = "";
			}
			LDAPSearchConstraints cons = ld.getSearchConstraints();
			cons.setBatchSize(5);
			// Up to 1000 domains are returned, fetched five per batch.
			cons.setMaxResults(1000);

			LDAPSearchResults res = null;
			String strTemp = "";
			
			// Modify time not null
			boolean bHasnew = false;
			// Unlike the JDBC version, a missing modifytime skips the check and forces a full
			// listing.
			if(modifytime!=null) {
				res = ld.search(MY_SEARCHBASE, LDAPConnection.SCOPE_ONE,
						MY_FILTER, null, false, cons);// 所有属性
				while (res.hasMoreElements()) {
					try {
						findEntry = res.next();
					} catch (Exception e) {
						ld.disconnect();
						e.printStackTrace();
						fail(response);
						return;
					}
					
					LDAPAttributeSet findAttrs = findEntry.getAttributeSet();
					strTemp = Util.getLDAPValue(findAttrs, "domain");
					if(strTemp.toLowerCase().equals("root")) continue;
					strTemp = Util.getLDAPValue(findAttrs, "modifytime");
					// Entries with a blank modifytime cannot be compared and are skipped.
					if(strTemp.trim().equals("")) continue;
					try {
						long lDomainTime = Long.parseLong(strTemp);
						long lModifyTime = Long.parseLong(modifytime);

						// The first newer entry ends the scan; e.g. modifytime=500 and an entry at
						// 600 set bHasnew. A non-numeric value on either side is swallowed by the
						// empty catch, and that entry counts as not newer.
						if (lDomainTime > lModifyTime) {
								bHasnew = true;
								break;
						}
					} catch (Exception e) {					
					}
				}
			}else{
				bHasnew = true;
			}

			// Not new
			if (!bHasnew) {
				ld.disconnect();
				fail(response);
				return;
			}
			
			// The search runs a second time because the first pass may have stopped early at its
			// break.
			res = ld.search(MY_SEARCHBASE, LDAPConnection.SCOPE_ONE,
					MY_FILTER, null, false, cons);// 所有属性
			strTemp = "";
			StringBuffer bsContent = new StringBuffer();
			bsContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
			bsContent.append("<DOMAINS>\r\n");
			while (res.hasMoreElements()) {
				try {
					findEntry = res.next();
				} catch (Exception e) {
					ld.disconnect();
					e.printStackTrace();
					fail(response);
					return;
				}

				LDAPAttributeSet findAttrs = findEntry.getAttributeSet();
				strTemp = Util.getLDAPValue(findAttrs, "domain");
				if(strTemp.toLowerCase().equals("root")) continue;
				bsContent.append("<DOMAIN");
				bsContent.append(new StringBuffer(" NAME=\"").append(strTemp).append("\"").toString());
				strTemp = Util.getLDAPValue(findAttrs, "helodomain");
				bsContent.append(new StringBuffer(" HELODOMAIN=\"").append(strTemp).append("\"").toString());				
				strTemp = Util.getLDAPValue(findAttrs, "bdefault");
				bsContent.append(new StringBuffer(" DEFAULT=\"").append(
						strTemp).append("\"").toString());
				// STATE and USERS are copied as strings, with USERS coming from the domainusers
				// attribute.
				strTemp = Util.getLDAPValue(findAttrs, "state");
				bsContent.append(new StringBuffer(" STATE=\"").append(
						strTemp).append("\"").toString());
				strTemp = Util.getLDAPValue(findAttrs, "domainusers");
				bsContent.append(new StringBuffer(" USERS=\"").append(strTemp).append("\">").toString());
				bsContent.append("</DOMAIN>\r\n");
			}
			bsContent.append("</DOMAINS>");
			success(response, bsContent.toString());
		} catch (Exception ldape) {
			ldape.printStackTrace();
			fail(response);
		}
		if (ld != null && ld.isConnected()) {
			try {
				ld.disconnect();
			} catch (LDAPException e) {
				e.printStackTrace();
			}
		}
	}
}
