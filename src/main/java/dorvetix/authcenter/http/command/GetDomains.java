/*
 * Handles the domain-list command: once the credentials pass CheckUser, it reads every row of the
 * domains table over a JDBC connection and turns each row into a DOMAIN element of an XML
 * document. The reply is a status line followed by content. Success sends 0, the UTF-8 XML and a
 * line holding only a dot; any database error sends 1, and bad credentials send 5. GetDomains_ldap
 * reuses success and fail.
 */
package dorvetix.authcenter.http.command;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import dorvetix.authcenter.http.WRequest;
import dorvetix.authcenter.http.WResponse;
import dorvetix.authcenter.util.Util;

/**
 * 用于获取所有域的信息
 */
public class GetDomains {
  public GetDomains() {
  }
/**
   * 主处理函数
   * @param request 请求参数
   * @param response 响应参数
   */
  static void process(WRequest request,WResponse response) {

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
    /*
     执行一条关于domains的select语句
     */
    Connection conn = null;
    Statement stm = null;
    try{
      conn = DriverManager.getConnection(
          "jdbc:dorvetix:dbpool:ac");
      stm = conn.createStatement();
      // 生成sql语句
      String sql = "select name,helodomain ,bdefault ,enablereg ,users ,"+
                   "license,state,modifytime from domains";
      // Each row yields one DOMAIN element whose attributes come from name, helodomain, bdefault,
      // state and users. A NULL string column is appended as the text null, and a NULL number as
      // 0.
      ResultSet rs = stm.executeQuery(sql);
      StringBuffer bsContent = new StringBuffer(); // 生成xml格式的内容
      String strTemp = "";
      int iTemp = 0; // 临时整型变量
      /*
        组装所有的domains的信息
       */
      bsContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
      bsContent.append("<DOMAINS>\r\n");
      while(rs.next()){
        bsContent.append("<DOMAIN");
        // 生成NAME标识和内容
        strTemp = rs.getString("name");
        bsContent.append(new StringBuffer(" NAME=\"").append(strTemp).append("\"").toString());
        // 生成HELODOMAIN标识和内容
        strTemp = rs.getString("helodomain");
        bsContent.append(new StringBuffer(" HELODOMAIN=\"").append(strTemp).append("\"").toString());
        // 生成DEFAULT标识和内容
        strTemp = rs.getString("bdefault");
        bsContent.append(new StringBuffer(" DEFAULT=\"").append(strTemp).append("\"").toString());
        // 生成STATE标识和内容
        iTemp = rs.getInt("state");
        bsContent.append(new StringBuffer(" STATE=\"").append(iTemp).append("\"").toString());
        // 生成users标识和内容
        iTemp = rs.getInt("users");
        bsContent.append(new StringBuffer(" USERS=\"").append(iTemp).append("\">").toString());
        bsContent.append("</DOMAIN>\r\n");
      }
      bsContent.append("</DOMAINS>");
      // Closed before replying; if any step from connecting to here throws, the catch below passes
      // stm and conn to Util.close and the client gets 1 instead of a partial document.
      rs.close();
      stm.close();
      conn.close();
      success(response, bsContent.toString());
    }
    catch(Exception e){
      e.printStackTrace();
      Util.close(stm, conn);
      // 作各种处理之后还是无法提供正常的服务
      fail(response);
    }
  }
  /**
   * 成功返回输出流提供的消息给用户
   * @param response 请求的响应参数
   * @param strContent 返回的xml的内容
   */
  protected static void success(WResponse response, String strContent) {
    try {
      OutputStream os = response.getOutputStream();
      // Status line first, then the XML, then CRLF, a lone dot and CRLF to mark the end of the
      // content. Only the XML is encoded explicitly as UTF-8; the framing uses the platform
      // default charset.
      os.write("0\r\n".getBytes());
      os.write(strContent.getBytes("UTF-8"));
      os.write("\r\n.\r\n".getBytes());
      os.flush();
      os.close();
    }
    catch (Exception ioe) {
      ioe.printStackTrace();
    }
  }
  /**
   * 错误时返回输出流提供的消息给用户
   * @param response
   */
  protected static void fail(WResponse response) {
    try {
      OutputStream os = response.getOutputStream();
      os.write("1\r\n".getBytes());
      os.flush();
      os.close();
    }
    catch (Exception ioe) {
      ioe.printStackTrace();
    }
  }
}
