/*
 * Writes a system log and an HTTP access log, and sends standard output and standard error to
 * files. init must run first: it opens four files under ServerInfo.base_path plus "log", in append
 * mode, and then replaces System.err and System.out. log and logHttp each write one
 * CRLF-terminated, tab-separated line straight to their stream. curDate builds a textual timestamp
 * from the current Calendar.
 */
package dorvetix.authcenter.http;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;

import dorvetix.authcenter.util.OS;
import dorvetix.authcenter.util.ServerInfo;

/**
 * 日志类,记录系统日志和访问日志,并把标准输出和标准错误重定向到stdout.log和error.log
 */
public class Log {
  /**
   * All streams are static and shared by every caller; calling init again opens new streams and
   * replaces these.
   */
  private static FileOutputStream fos_stdout = null;
  private static PrintStream ps_stdout = null;
  private static FileOutputStream fos_sys = null;
  private static FileOutputStream fos_error = null;
  private static PrintStream ps_error = null;
  private static FileOutputStream fos_http = null; // 打印系统http日志

  /**
   * 初始化各种日志
   */
  public static void init() {
    try {
      String str_sys = ServerInfo.base_path + "log" + OS.FILE_SEPARATOR +
          "sys.log";
      String str_stdout = ServerInfo.base_path + "log" +
          OS.FILE_SEPARATOR + "stdout.log";
      String str_error = ServerInfo.base_path + "log" +
          OS.FILE_SEPARATOR + "error.log";
      String str_http = ServerInfo.base_path + "log" +
          OS.FILE_SEPARATOR + "access.log";
      // If any open throws, the streams after it stay null and the stack trace goes to the stderr
      // that is still in place.
      fos_sys = new FileOutputStream(str_sys, true);
      fos_stdout = new FileOutputStream(str_stdout, true);
      fos_error = new FileOutputStream(str_error, true);
      fos_http = new FileOutputStream(str_http, true);
      ps_stdout = new PrintStream(fos_stdout);
      ps_error = new PrintStream(fos_error);
      // These messages print before System.setOut, so they still reach the original console.
      System.out.println("record system log to " + str_sys);
      System.out.println("record access to " + str_http);
      System.out.println("redirect standard error to " + str_error);
      System.setErr(ps_error);
      System.out.println("redirect standard output to " + str_stdout);
      System.setOut(ps_stdout);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 记录HTTP访问日志，包括：访问时间，用户请求方式，用户IP，请求文件(URL)
   */
  public static void logHttp(WRequest request) {
    // toLocaleString uses the default locale's format, so the date column differs between
    // machines.
    String str_date = new Date().toLocaleString();
    StringBuffer msg = new StringBuffer();
    msg.append(str_date);
    msg.append("\t");
    msg.append(request.getMethod());
    msg.append("\t");
    msg.append(request.getRemoteAddr());
    msg.append("\t");
    msg.append(request.getRequestURI());
    msg.append("\r\n");

    try {
      // getBytes uses the platform default charset. If init has not run, fos_http is null, and the
      // resulting exception is caught here.
      fos_http.write(msg.toString().getBytes());
    }
    catch (Exception ioe) {
      ioe.printStackTrace();
    }
  }

  /**
   * 把内容msg记录到系统日志
   */
  public static void log(String msg) {
    // Fails silently: any exception, including a null fos_sys before init, is swallowed, and the
    // message is lost.
    String str_date = new Date().toLocaleString();
    try {
      StringBuffer OutMsg = new StringBuffer();
      OutMsg.append(str_date);
      OutMsg.append("\t");
      OutMsg.append(msg);
      OutMsg.append("\r\n");
      fos_sys.write(OutMsg.toString().getBytes());
    }
    catch (Exception e) {}
  }

  /**
   * Gives day name, unpadded day of month, month name, year and a two-digit time with a " GMT"
   * suffix. For example, DAY_OF_WEEK 4 gives "Wed", MONTH 6 plus 1 gives "Jul", and HOUR 2 with
   * MINUTE 3 gives "02:03".
   */
  static synchronized String curDate() {
    Calendar calendar = Calendar.getInstance();
    int i = calendar.get(Calendar.DAY_OF_WEEK);
    String str_temp = "";
    switch (i) {
      case 1:
        str_temp = "Sun";
        break;
      case 2:
        str_temp = "Mon";
        break;
      case 3:
        str_temp = "Tue";
        break;
      case 4:
        str_temp = "Wed";
        break;
      case 5:
        str_temp = "Thu";
        break;
      case 6:
        str_temp = "Fri";
        break;
      case 7:
        str_temp = "Sat";
        break;
    }
    str_temp += ", ";
    i = calendar.get(Calendar.DAY_OF_MONTH);
    str_temp += String.valueOf(i);
    str_temp += " ";
    i = calendar.get(Calendar.MONTH) + 1;
    switch (i) {
      case 1:
        str_temp += "Jan";
        break;
      case 2:
        str_temp += "Feb";
        break;
      case 3:
        str_temp += "Mar";
        break;
      case 4:
        str_temp += "Apr";
        break;
      case 5:
        str_temp += "May";
        break;
      case 6:
        str_temp += "Jun";
        break;
      case 7:
        str_temp += "Jul";
        break;
      case 8:
        str_temp += "Aug";
        break;
      case 9:
        str_temp += "Sep";
        break;
      case 10:
        str_temp += "Oct";
        break;
      case 11:
        str_temp += "Nov";
        break;
      case 12:
        str_temp += "Dec";
        break;
    }
    str_temp += " ";
    i = calendar.get(Calendar.YEAR);
    str_temp += String.valueOf(i);
    str_temp += " ";
    // Calendar.HOUR is the 12-hour field (0–11), and no AM/PM marker is added.
    i = calendar.get(Calendar.HOUR);
    if (i < 10) {
      str_temp += "0" + String.valueOf(i);
    }
    else {
      str_temp += String.valueOf(i);
    }
    str_temp += ":";
    i = calendar.get(Calendar.MINUTE);
    if (i < 10) {
      str_temp += "0" + String.valueOf(i);
    }
    else {
      str_temp += String.valueOf(i);
    }
    str_temp += ":";
    i = calendar.get(Calendar.SECOND);
    if (i < 10) {
      str_temp += "0" + String.valueOf(i);
    }
    else {
      str_temp += String.valueOf(i);
    }
    str_temp += " GMT";
    return str_temp;
  }
}
