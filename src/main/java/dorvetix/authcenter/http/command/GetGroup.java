/*
 * Handles the single-group command: once CheckUser accepts the credentials, it looks up the tgroup
 * row matching the domain and username parameters through a prepared statement. The row is
 * returned as a group XML document. The reply is 0 with the UTF-8 XML ending in a line holding a
 * lone dot; it is 1 when no row matches or a database step fails, and 5 on bad credentials.
 * GetGroup_ldap reuses success and fail.
 */
package dorvetix.authcenter.http.command;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import dorvetix.authcenter.http.WRequest;
import dorvetix.authcenter.http.WResponse;
import dorvetix.authcenter.util.Util;

/**
 * 用于获取指定组的信息
 *
 */
public class GetGroup {

  /**
   * 构造函数
   */
  public GetGroup() {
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
    String domain = request.getParameter("domain");
    String username = request.getParameter("username");
    if(!CheckUser.checkLogin(loginusername,loginpassword)){
      CheckUser.fail(response);
      return;
    }
    /*
     执行一条关于tgroup的select语句
     */
    Connection conn = null;
    PreparedStatement stm = null;
    try{
      conn = DriverManager.getConnection(
          "jdbc:dorvetix:dbpool:ac");
      // 生成sql语句
      String sql = "select domain ,username ,realname ,receivecond ,remaincopy ,replacercpt ,users " +
                   " from tgroup where domain=? and username=?";
      stm = conn.prepareStatement(sql);
      // Binding treats domain and username as plain values, whatever quotes or operators they
      // contain.
      stm.setString(1, domain);
      stm.setString(2, username);
      ResultSet rs = stm.executeQuery();
      StringBuffer bsContent = new StringBuffer(); // 生成xml格式的内容
      String strTemp = "";
      /*
        只取第一条记录
       */
      if(rs.next()){
        bsContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        bsContent.append("<group>\r\n");
        // 生成realname标识和内容
        strTemp = rs.getString("realname");
        bsContent.append(new StringBuffer("<realname>").append(strTemp).append("</realname>\r\n").
                         toString());
        // 生成receivecond标识和内容
        strTemp = rs.getString("receivecond");
        bsContent.append(new StringBuffer("<receivecond>").append(strTemp).append("</receivecond>\r\n").
                         toString());
        // 生成remaincopy标识和内容
        strTemp = rs.getString("remaincopy");
        bsContent.append(new StringBuffer("<remaincopy>").append(strTemp).append("</remaincopy>\r\n").
                         toString());
        // 生成replacercpt标识和内容
        strTemp = rs.getString("replacercpt");
        bsContent.append(new StringBuffer("<replacercpt>").append(strTemp).append("</replacercpt>\r\n").
                         toString());
        // 生成users标识和内容
        strTemp = rs.getString("users");
        bsContent.append(new StringBuffer("<users>").append(strTemp).append("</users>\r\n").
                         toString());
        bsContent.append("</group>\r\n");
        success(response, bsContent.toString());
      }
      else{//没有取到记录,返回错误信息
      	// No match is reported with the same 1 as a database error, so the reply alone does not
      	// tell a client which one happened.
      	fail(response);
      }
      // Resources are closed only after the reply has been sent, on both the found and the
      // not-found path.
      rs.close();
      stm.close();
      conn.close();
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
      // The framing lines use the platform default charset; only the XML body is forced to UTF-8.
      os.write("0\r\n".getBytes());
      os.write(strContent.getBytes("UTF-8"));
      os.write("\r\n.\r\n".getBytes());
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
      os.close();
    }
    catch (Exception ioe) {
      ioe.printStackTrace();
    }
  }
}
