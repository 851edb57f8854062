/*
 * Offers a static log hook taking who, method and msgid; its body is empty.
 */
package dorvetix.authcenter.http.command;

public class OPTLog {
	public static void log(String who,String method,long msgid) {
	}
}
