package dorvetix.authcenter.http.command;

import java.io.OutputStream;

import dorvetix.authcenter.http.WResponse;
import dorvetix.authcenter.util.SysConf;

/**
 * 用于检查登录用户的合法性
 *
 */
public class CheckUser {
  /**
   * 检查当前登录用户是否正确
   * @param user 用户名
   * @param password 用户口令
   * @return 是否登录成功的boolean值
   */
  public static boolean checkLogin(String user,String password) {
    // Calls equals on the configured values, so a missing request parameter just yields false.
    if(SysConf.login_username.equals(user)&&SysConf.login_password.equals(password)) {
      return true;
    }
    else {
      return false;
    }
  }
  /*
   登录校验失败时输出错误码5
    */
  public static void fail(WResponse response) {
    // Answers with the single line "5" and closes the stream. Write errors are only printed.
    try {
      OutputStream os = response.getOutputStream();
      os.write("5\r\n".getBytes());
      os.close();
    }
    catch (Exception ioe) {
      ioe.printStackTrace();
    }
  }
}
