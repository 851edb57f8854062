/*
 * Directory-backed variant of the single-group command: after CheckUser accepts the credentials,
 * it searches one level below the entry named by the domain parameter for an entry whose username
 * matches. The first hit is written as the same group XML that GetGroup produces, through the
 * inherited success and fail. Both user-supplied values are escaped first, the domain for the DN
 * and the username for the search filter, so their special characters are matched literally. The
 * connection is closed at the end whatever the outcome.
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

/*
   标题：获取指定组的信息
   */

public class GetGroup_ldap extends GetGroup {
  public GetGroup_ldap() {
  }
  /*
     主处理函数
     */
    public static void process(WRequest request, WResponse response) {
      /*
     获取当前登录用户的登录帐号,密码
     判断是否合法
     */
    String loginusername = request.getParameter("loginusername");
    String loginpassword = request.getParameter("loginpassword");
    String domain = request.getParameter("domain");
    String username = request.getParameter("username");
    if(!CheckUser.checkLogin(loginusername,loginpassword)){
      CheckUser.fail(response);
      return;
    }
    //调用LDAP接口对LDAP数据库进行操作.查询出指定的group并返回.
    LDAPConnection ld = null;
    LDAPEntry findEntry = null; // 查询到的entry

    try {
      ld = new LDAPConnection();
      String MY_HOST = SysConf.ldap_server;
      int MY_PORT = SysConf.ldap_port;
      ld.connect(MY_HOST, MY_PORT);

      String MY_FILTER = "";
      // A missing username parameter escapes to null and yields the filter (username=null); a*(b)
      // yields (username=a\2a\28b\29).
      MY_FILTER = new StringBuffer("(username=").append(escapeFilter(username)).append(")").
          toString();

      String MY_SEARCHBASE = SysConf.ldap_base_dn;
      if(MY_SEARCHBASE==null){
        MY_SEARCHBASE = "";
      }

      String real_base = "";
      // With no configured base, the domain entry itself is the search base; otherwise it sits
      // under the base, so domain sales with base o=mail gives domain=sales,o=mail.
      if(MY_SEARCHBASE.equals("")){
        real_base = new StringBuffer("domain=").append(escapeDN(domain)).toString();
      }
      else{
        real_base = new StringBuffer("domain=").append(escapeDN(domain)).append(",").
            append(
            MY_SEARCHBASE).toString();
      }

      LDAPSearchConstraints cons = ld.getSearchConstraints();

      // 最多返回10条结果
      cons.setBatchSize(2);
      // At most ten entries are returned, fetched two at a time, and only the first is read below.
      cons.setMaxResults(10);

      LDAPSearchResults res = null;

      res = ld.search(real_base, LDAPConnection.SCOPE_ONE, MY_FILTER, null,
                      false, cons);

        String strTemp = "";
        StringBuffer bsContent = new StringBuffer(); // 生成xml格式的内容
        // 只取第一条结果
        if (res.hasMoreElements()) {
          try {
            // A failure on the first entry drops the connection and sends 1 at once.
            findEntry = res.next();
          }
          catch (Exception e) {
            ld.disconnect();
            e.printStackTrace();
            fail(response);
            return;
          }
          //取回该表项的属性集合
          LDAPAttributeSet findAttrs = findEntry.getAttributeSet();

          //下面是将该用户信息中的属性取回
          bsContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
          bsContent.append("<group>\r\n");

          // 生成realname标识和内容
          strTemp = Util.getLDAPValue(findAttrs, "realname");
          bsContent.append(new StringBuffer("<realname>").append(strTemp).append("</realname>\r\n").
                           toString());
          // 生成receivecond标识和内容
          strTemp = Util.getLDAPValue(findAttrs, "receivecond");
          bsContent.append(new StringBuffer("<receivecond>").append(strTemp).append("</receivecond>\r\n").
                           toString());
          // 生成remaincopy标识和内容
          strTemp = Util.getLDAPValue(findAttrs, "remaincopy");
          bsContent.append(new StringBuffer("<remaincopy>").append(strTemp).append("</remaincopy>\r\n").
                           toString());
          // 生成replacercpt标识和内容
          strTemp = Util.getLDAPValue(findAttrs, "replacercpt");
          bsContent.append(new StringBuffer("<replacercpt>").append(strTemp).append("</replacercpt>\r\n").
                           toString());
          // 生成users标识和内容
          strTemp = Util.getLDAPValue(findAttrs, "users");
          bsContent.append(new StringBuffer("<users>").append(strTemp).append("</users>\r\n").
                           toString());
          bsContent.append("</group>\r\n");
          success(response, bsContent.toString());
        }
        else { //查询没有结果就返回错误
          // An empty result, such as an unknown username, is reported with 1, the same code as a
          // directory error.
          fail(response);
        }
    }
    catch (Exception ldape) {
      // 作各种处理之后还是无法提供正常的服务
      ldape.printStackTrace();
      fail(response);
    }
    if (ld != null && ld.isConnected()) {
      try {
        ld.disconnect();
      }
      catch (LDAPException le) {
        le.printStackTrace();
      }
    }
  }

  // 转义DN属性值中的特殊字符
  private static String escapeDN(String value) {
    // Escapes a value for use inside a DN: each of , + " \ < > ; = gets a backslash in front and
    // NUL becomes \00. A space is escaped only in the first or last position, and # only in the
    // first. For example, " a,b" becomes "\ a\,b" and #x# becomes \#x#, while null stays null.
    if (value == null) {
      return null;
    }
    StringBuffer buf = new StringBuffer();
    int len = value.length();
    for (int i = 0; i < len; i++) {
      char c = value.charAt(i);
      switch (c) {
        case ',': case '+': case '"': case '\\':
        case '<': case '>': case ';': case '=':
          buf.append('\\').append(c);
          break;
        case '\0':
          buf.append("\\00");
          break;
        default:
          if ((c == ' ' && (i == 0 || i == len - 1)) || (c == '#' && i == 0)) {
            buf.append('\\');
          }
          buf.append(c);
      }
    }
    return buf.toString();
  }

  // 转义LDAP过滤器中的特殊字符
  private static String escapeFilter(String value) {
    // Replaces each of \ * ( ) and NUL with a backslash and the two hex digits of its code, so
    // these characters match literally instead of acting as wildcards or grouping. All other
    // characters, including non-ASCII ones, are copied unchanged, and null stays null.
    if (value == null) {
      return null;
    }
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '\\': buf.append("\\5c"); break;
        case '*': buf.append("\\2a"); break;
        case '(': buf.append("\\28"); break;
        case ')': buf.append("\\29"); break;
        case '\0': buf.append("\\00"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }
}
