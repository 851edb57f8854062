/*
 * Dispatches a request by its method parameter. login returns a new Session after the credentials
 * check. The lookup commands go to their LDAP or JDBC handler according to SysConf.auth_type, and
 * those handlers write their own replies.
 */
package dorvetix.authcenter.http.command;

import dorvetix.authcenter.http.WRequest;
import dorvetix.authcenter.http.WResponse;
import dorvetix.authcenter.session.Session;
import dorvetix.authcenter.util.SysConf;

public class ProcessCommand {

	public static Session process(WRequest request, WResponse response) {
		String method = request.getParameter("method");
		// login is matched before the backend choice, so it is handled the same way for both LDAP
		// and JDBC.
		if (method.equals("login")) {
			if (!CheckUser.checkLogin(request.getParameter("loginusername"), request.getParameter("loginpassword"))) {
				CheckUser.fail(response);
				return null;
			}
			return new Session(request.getParameter("username"), request.getParameter("app"),
					request.getParameter("password"));
		}
		if (SysConf.auth_type == SysConf.AUTHTYPE_LDAP) {
			if (method.equals("getuser")) {
				// process as ldap
				GetUser_ldap.process(request, response);
			} else if (method.equals("getgroup")) {
				GetGroup_ldap.process(request, response);
			} else if (method.equals("getdomains")) {
				GetDomains_ldap.process(request, response);
			} else if (method.equals("refreshdomains")) {
				RefreshDomains_ldap.process(request, response);
			}
		} else {// process as jdbc
			if (method.equals("getuser")) {
				GetUser.process(request, response);
			} else if (method.equals("getgroup")) {
				GetGroup.process(request, response);
			} else if (method.equals("getdomains")) {
				GetDomains.process(request, response);
			} else if (method.equals("refreshdomains")) {
				RefreshDomains.process(request, response);
			}
		}

		// Every non-login method returns null, and a method name matching none of the branches
		// writes no reply at all.
		return null;
	}
}
