/*
 * Directory-backed variant of the domain-list command: it checks the caller like GetDomains, then
 * searches one level below the configured base DN for entries that carry a domain attribute. It
 * builds the same DOMAINS XML and replies through the inherited success and fail. Its static
 * process hides GetDomains.process rather than overriding it, so the caller picks the variant by
 * class.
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
  获取支持域的列表
  */



public class GetDomains_ldap extends GetDomains {
  public GetDomains_ldap() {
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
    if(!CheckUser.checkLogin(loginusername,loginpassword)){
      CheckUser.fail(response);
      return;
    }

    // 调用LDAP接口对LDAP数据库进行操作.查询出所有domains并返回.
    LDAPConnection ld = null;
    LDAPEntry findEntry = null; // 查询到的entry

    try {
      ld = new LDAPConnection();
      String MY_HOST = SysConf.ldap_server;
      int MY_PORT = SysConf.ldap_port;
      ld.connect(MY_HOST, MY_PORT);

      String MY_FILTER = "";
      MY_FILTER = "(domain=*)";

      String MY_SEARCHBASE = SysConf.ldap_base_dn;
      // A missing base DN becomes the empty DN instead of causing a failure.
      if(MY_SEARCHBASE==null){
        MY_SEARCHBASE = "";
      }

      LDAPSearchConstraints cons = ld.getSearchConstraints();

      // 最多返回1000条结果
      cons.setBatchSize(5);
      // The search is capped at 1000 entries, fetched five at a time.
      cons.setMaxResults(1000);

      LDAPSearchResults res = null;

      res = ld.search(MY_SEARCHBASE, LDAPConnection.SCOPE_ONE, MY_FILTER, null,
                      false, cons);

      String strTemp = "";

      // 组装输出的函数
      StringBuffer bsContent = new StringBuffer(); // 生成xml格式的内容
      bsContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
      bsContent.append("<DOMAINS>\r\n");

      while (res.hasMoreElements()) {
        try {
          // A failure while reading an entry abandons the whole list: the connection is dropped, 1
          // is sent and nothing built so far is returned.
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
        strTemp = Util.getLDAPValue(findAttrs,"domain");
        // The entry whose domain is root is left out in any letter case, so ROOT and Root are
        // skipped too.
        if(strTemp.toLowerCase().equals("root")){
          // 去掉domain为root的记录
          continue;
        }

        bsContent.append("<DOMAIN");
        // 生成NAME标识和内容
        bsContent.append(new StringBuffer(" NAME=\"").append(strTemp).append("\"").
                         toString());
        // 生成HELODOMAIN标识和内容
        strTemp = Util.getLDAPValue(findAttrs,"helodomain");
        bsContent.append(new StringBuffer(" HELODOMAIN=\"").append(strTemp).append("\"").
                         toString());

        // 生成DEFAULT标识和内容
        strTemp = Util.getLDAPValue(findAttrs,"bdefault");
        bsContent.append(new StringBuffer(" DEFAULT=\"").append(strTemp).append("\"").
                         toString());
        // 生成STATE标识和内容
        strTemp = Util.getLDAPValue(findAttrs,"state");
        bsContent.append(new StringBuffer(" STATE=\"").append(strTemp).append("\"").
                         toString());
        // 生成users标识和内容
        strTemp = Util.getLDAPValue(findAttrs,"domainusers");
        // Here USERS comes from the domainusers attribute, not users as in the SQL variant; every
        // value is copied as Util.getLDAPValue returns it.
        bsContent.append(new StringBuffer(" USERS=\"").append(strTemp).append("\">").
                         toString());
        bsContent.append("</DOMAIN>\r\n");
      }
      bsContent.append("</DOMAINS>");
      success(response, bsContent.toString());
    }
    catch (Exception ldape) {
      // 作各种处理之后还是无法提供正常的服务
      ldape.printStackTrace();
      fail(response);
    }

    // Runs on success and on caught failure alike, so the connection is released either way; the
    // early return above has already disconnected.
    if (ld != null && ld.isConnected()) {
      try {
        ld.disconnect();
      }
      catch (LDAPException le) {
        le.printStackTrace();
      }
    }
  }
}
