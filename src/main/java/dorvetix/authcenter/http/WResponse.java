/*
 * Wraps a WOutputStream and a ResponseHeader as a servlet-style response, routing status and
 * headers to the header object and body bytes to the stream. Status codes are checked against the
 * shared static errors table, which also supplies the reason text for sendError. reset and
 * sendError both refuse to run once the stream reports itself committed. sendError closes the
 * stream after writing its HTML page, so no output can follow it.
 */
package dorvetix.authcenter.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;

import dorvetix.authcenter.http.io.WOutputStream;
import dorvetix.authcenter.util.ServerInfo;
import dorvetix.authcenter.util.Util;

@SuppressWarnings("unchecked")
public class WResponse{
	private WOutputStream os = null;
    private ResponseHeader rh=null;
    /**
     * Maps each status code string to its reason phrase and is shared by all instances. It is
     * filled once in the static block; setStatus accepts only codes present here.
     */
    private static HashMap errors=null;
    public PrintWriter pw=null;
    /**
     * Only setHeader checks this gate; addHeader, setContentType, setContentLength and the date
     * and int setters write to rh regardless.
     */
    private boolean canSetHeader=true;
    public WRequest request=null;

    public WResponse(WOutputStream out,ResponseHeader rh){
	os=out;
	this.rh=rh;
    }

    /**
     * 设直接写数据的方式
     */
    public void SetDirect(boolean bD){ 
    	os.SetDirect(bD);
    }

    public ResponseHeader getResponseHeader(){
	return rh;
    }

    /**
     * 禁止向头中写信息
     */
    public void disableSetHeader(){
	canSetHeader=false;
    }

    /**
     * 允许向头中写信息
     */
    public void enableSetHeader(){
	canSetHeader=true;
    }

    public void setHeader(String name,String value){
	if(canSetHeader)
	    rh.setHeader(name,value);
    }

    public String getCharacterEncoding(){
	// The encoding is derived only from the Content-Language header through LocalName; with no
	// such header the result is null rather than a default.
	String str_locale=rh.getHeader("Content-Language");
	if(str_locale==null)
	    return null;
	String str_encode=LocalName.getCharacterEncoding(str_locale);
	return str_encode;
    }

    public OutputStream getOutputStream()throws IOException{
	return os;
    }

    public WOutputStream getWOutputStream()throws IOException{
	return os;
    }

    public PrintWriter getWriter()throws IOException{
	// Created on first call and then reused, so every caller of getWriter shares one writer over
	// the same stream that getOutputStream returns.
	if(pw==null)
	    pw=new PrintWriter(os);
	return pw;
    }

    public void setBufferSize(int size){
	os.setBufferSize(size);
    }

    public int getBufferSize(){
	return os.getBufferSize();
    }

    public void setContentLength(int len){
	rh.setHeader("Content-Length",String.valueOf(len));
    }

    public void setContentType(String type){
	rh.setHeader("Content-Type",type);
    }

    public void flushBuffer()throws IOException{
	os.flush();
    }

    public boolean isCommitted(){
	return os.isCommitted();
    }

    public void reset(){
	// Only an uncommitted response can be reset; afterwards the buffered body and every header are
	// gone, and the status code and reason text stay empty until setStatus or sendError sets them
	// again.
	if(isCommitted()){
	    throw new java.lang.IllegalStateException("Response already comitted");
	}
	os.reset();
	rh.hs_header.clear();
	rh.setCode("");
	rh.setValue("");
    }

    public void setLocale(Locale loc){
    }

    public java.util.Locale getLocale(){
	return null;
    }

    public boolean containsHeader(String name){
	return rh.hs_header.contains(name);
    }

    public String encodeURL(String url){
	// URL encoding here never adds a session id; it only percent-encodes characters that take two
	// bytes in GB2312, through the static encode.
	return encodeRedirectURL(url);
    }

    public String encodeRedirectURL(String url){
	String temp_url=url;
	// 进行汉字处理
	temp_url=encode(temp_url);
	return temp_url;
    }

    public String encodeUrl(String url){
	return encodeRedirectURL(url);
    }

    public String encodeRedirectUrl(String url){
	return encodeRedirectURL(url);
    }

    public void sendError(int sc,String msg)throws IOException{
	sendError(String.valueOf(sc),msg);
    }

    public void sendError(int sc)throws IOException{
	    sendError(String.valueOf(sc),"");
    }

    public void setDateHeader(String name,long date){
	rh.setDateHeader(name,date);
    }

    public void addDateHeader(String name,long date){
	rh.addDateHeader(name,date);
    }

    public void addHeader(String name,String value){
	rh.addHeader(name,value);
    }

    public void setIntHeader(String name,int value){
	rh.setIntHeader(name,value);
    }

    public void addIntHeader(String name,int value){
	rh.setIntHeader(name,value);
    }

    public void setStatus(int sc){
	String str_code=String.valueOf(sc);
	// An unknown code is ignored silently and leaves the current status unchanged; for example,
	// setStatus(418) does nothing, while setStatus(404) sets the reason text to File Not Found.
	if(!errors.containsKey(str_code)){
	    return;
	}
	String str_value=(String)errors.get(str_code);
	if(str_value==null)
	    str_value="";
	rh.setCode(str_code);
	rh.setValue(str_value);
    }

    public void setStatus(int sc,String sm){
	String str_code=String.valueOf(sc);
	if(!errors.containsKey(str_code))
	    return;
	// Unlike the one-argument form, the caller's text replaces the table's reason phrase, and a
	// null text becomes empty.
	if(sm==null)
	    sm="";
	rh.setCode(str_code);
	rh.setValue(sm);
    }

    public void sendError(String code,String value)throws IOException{
    	if(os.isCommitted()){
            throw new java.lang.IllegalStateException("data has already committed");
    	}
    	String str_code=code;
    	// A null code falls back to 404; a code missing from the table is still used, but with an
    	// empty reason phrase.
    	if(str_code==null){
	    	str_code="404";
    	}
    	String str_value=(String)errors.get(str_code);
    	if(str_value==null)
    		str_value="";
    	if(value==null)
    		value="";
    	value=value.trim();
    	// For 302 the trimmed message becomes the Location header, so sendError("302", "/login")
    	// points the client at /login while still writing the HTML body below; these two headers
    	// go straight to rh and ignore canSetHeader.
    	if(str_code.equals("302")){
	    	rh.setHeader("Location",value);
	    	rh.setHeader("Status","302");
    	}
	    rh.setCode(str_code);
	    rh.setValue(str_value);
	    value=Util.formatErrMsg(value);
	    String str_content=new StringBuffer("<html><title>").append(str_code)
	    					.append("</title><body>")
	    					.append("\n<font size=\"+6\"><b>").append(str_code)
	    					.append("</b></font>&nbsp; &nbsp;<font size=\"+3\">")
	    					.append(str_value).append("</font><p>")
	    					.append(value).append("\n<p><hr size=\"0\"></p>")
	    					.append("\n<p>").append(ServerInfo.ServerName)
	    					.append("/").append(ServerInfo.Server_MajorVersion)
	    					.append(".").append(ServerInfo.Server_MinorVersion)
	    					.append(ServerInfo.Server_state).append("</p>")
	    					.append("\n</body></html>").toString();

	    // Goes through setHeader, so it is skipped while header writing is disabled, unlike the
	    // Location and Status headers above.
	    setHeader("Content-Type","text/html");
	    os.write(str_content.getBytes());
	    // Closing the stream ends the body; callers must not write further output after sendError.
	    os.close();
    }

    /**
     * Walks the URL one character at a time and asks GB2312 for its bytes. A one-byte result, or a
     * character whose encoding throws, is kept as it is, and a two-byte result becomes two percent
     * escapes in lowercase hex. A negative byte prints as eight hex digits, so only the last two
     * are kept; for example 中 encodes to D6 D0 and comes out as %d6%d0, while ASCII letters and /
     * pass through unchanged.
     */
    public static String encode(String url){
    	int len=url.length();
    	String temp_str="";
    	String temp_url="";
    	String str_1="";
    	byte bs[]=null;
    	for(int i=0;i<len;i++){
    	    temp_str=url.substring(i,i+1);
    	    try{
    	    	bs=temp_str.getBytes("gb2312");
    	    }
    	    catch(Exception e){
    	    	bs=new byte[1];
    	    }
    	    if(bs.length==1){
    	    	temp_url=new StringBuffer(temp_url).append(temp_str).toString();
    	    }
    	    else{
    	    	str_1=Integer.toHexString(bs[0]);
    	    	str_1=str_1.substring(str_1.length()-2,str_1.length());
    	    	temp_url=new StringBuffer(temp_url).append("%").append(str_1).toString();
    	    	str_1=Integer.toHexString(bs[1]);
    	    	str_1=str_1.substring(str_1.length()-2,str_1.length());
    	    	temp_url=new StringBuffer(temp_url).append("%").append(str_1).toString();
    	    }
    	 }
    	return temp_url;
    }

/**
 * 构造特殊的URL，添加上会话标记
 * @param id
 * @param url
 * @return
 */
    private static String encode(String id,String url){
	// Inserts ;jsessionid=id before any query string: id abc and url a.jsp?x=1 give
	// a.jsp;jsessionid=abc?x=1, and a url without ? just gets the suffix appended. A null id or
	// url returns url unchanged.
	if((id==null)||(url==null))
	    return url;
	int question=url.indexOf('?');
	StringBuffer buf=new StringBuffer();
	if(question<0)
	    buf.append(url);
	else
	    buf.append(url.substring(0,question));
	buf.append(';');
	buf.append("jsessionid");
	buf.append('=');
	buf.append(id);
	if(question>=0)
	    buf.append(url.substring(question));
	return buf.toString();
    }

    static {
    	errors=new HashMap();
    	errors.put("100","Continue");
    	errors.put("101","Switching Protocols");
    	errors.put("200","OK");
    	errors.put("201","Created");
    	errors.put("202","Accepted");
    	errors.put("203","Non-Authoritative Information");
    	errors.put("204","No Content");
    	errors.put("205","Reset Content");
    	errors.put("206","Partial Content");
    	errors.put("300","Multiple Choices");
    	errors.put("301","Moved Perminantly");
    	errors.put("302","Found");
    	errors.put("303","See Other");
    	errors.put("304","Not Modified");
    	errors.put("305","Use Proxy");
    	errors.put("307","Temporary Redirect");
    	errors.put("400","Bad Request");
    	errors.put("401","Unauthorized");
    	errors.put("402","Payment Required");
    	errors.put("403","Forbidden");
    	errors.put("404","File Not Found");
    	errors.put("405","Method Not Allowed");
    	errors.put("406","Not Acceptable");
    	errors.put("407","Proxy Authentication Required");
    	errors.put("408","Request Timeout");
    	errors.put("409","Conflict");
    	errors.put("410","Gone");
    	errors.put("411","Length Required");
    	errors.put("412","Precondition Failed");
    	errors.put("413","Request Entity Too Large");
    	errors.put("414","Request-URI Too Long");
    	errors.put("415","Unsupported Media Type");
    	errors.put("416","Requested Range Not Satisfiable");
    	errors.put("417","Expectation Failed");
    	errors.put("500","Internal Server Error");
    	errors.put("501","Not Implemented");
    	errors.put("502","Bad Gateway");
    	errors.put("503","Service Unavailable");
    	errors.put("504","Gateway Timeout");
    	errors.put("505","Http Version Not Supported");
    }
}
