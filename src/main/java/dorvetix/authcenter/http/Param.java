/*
 * Holds a request body's raw bytes together with its declared length.
 */
package dorvetix.authcenter.http;

/**
 * 请求的参数数据
 */
public class Param {
  public int content_len = 0; // 参数body长度
  public byte[] bs_param = null;

  public Param(byte[] bs, int len) {
    bs_param = bs;
    content_len = len;
  }
}
