/*
 * Keeps the live sessions, keyed by user, "$" and app. setSession adds or replaces one and closes
 * the replaced socket. run polls every second until MainServer.b_end is set, queuing NOOP to idle
 * sessions.
 */
package dorvetix.authcenter.session;

import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.authcenter.http.MainServer;

public class SessionManager extends Thread{

		public static Hashtable h_Sessions = new Hashtable();
		
		public SessionManager() {
		}
		
		public static boolean setSession(String username,Session ses) {
			try {
				Session old_ses = (Session)h_Sessions.put(new StringBuffer().append(username)
				    .append("$").append(ses.sApp).toString(),
				    ses);
				if (old_ses != null){
					// The old session's next write then fails, ending its thread.
					old_ses.clientSocket.close();
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		public void run(){
			Session ses = null;
			while(!MainServer.b_end) {
				Enumeration xenum = h_Sessions.elements();
				while(xenum.hasMoreElements()) {
					ses = (Session)xenum.nextElement();
					if(ses.cmdIsEmpty())
						ses.addOperate("NOOP");
				}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
		}
	}
