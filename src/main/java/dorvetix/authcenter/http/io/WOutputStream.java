package dorvetix.authcenter.http.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import dorvetix.authcenter.http.ResponseHeader;
import dorvetix.authcenter.util.ByteBuffer;

/**
 * Buffers a response body so the status line and headers, including a Content-Length taken from
 * the buffered bytes, can be written ahead of it.
 */
public class WOutputStream extends OutputStream{

	private OutputStream out = null;
	private boolean isopen = false;
	private boolean isfirst = false;
	private ResponseHeader rh = null;
	private ByteBuffer bb = new ByteBuffer();
	private int buf_size = 1024;
	private boolean b_Direct = false;
	public boolean shouldSendContentLength = true;

	/**
	 * Instantiates a new w output stream.
	 *
	 * @param out the out
	 * @param rh the rh
	 */
	public WOutputStream(OutputStream out, ResponseHeader rh) {
		this.out = out;
		this.rh = rh;
		this.isopen = true;
		this.isfirst = true;
		this.bb.ensureCapacity(buf_size);
    }

    /**
     * Gets the output stream.
     *
     * @return the output stream
     */
    public OutputStream getOutputStream(){
		return out;
	}

	/**
	 * Sets the direct.
	 *
	 * @param bD the new direct
	 */
	public void SetDirect(boolean bD)
	{
		b_Direct = bD;
	}

	/**
	 * Checks if is open.
	 *
	 * @return true, if is open
	 */
	public boolean isOpen(){
		return isopen;
	}

	/**
	 * Sets the buffer size.
	 *
	 * @param size the new buffer size
	 */
	public void setBufferSize(int size){
		// Sets the buffered size that triggers an automatic flush once headers have been sent.
		this.buf_size = size;
		this.bb.ensureCapacity(size);
	}

    /**
     * Gets the buffer size.
     *
     * @return the buffer size
     */
    public int getBufferSize(){
		return this.buf_size;
	}

	/**
	 * Write.
	 *
	 * @param b the b
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void write(int b) throws IOException {
		if(!isopen){
			throw new IOException("output stream is closed!");
		}
		bb.append(b);
		// Until headers are sent, writes never trigger a flush, so the body keeps accumulating and
		// Content-Length can cover all of it.
		if(!isfirst && bb.size() >= buf_size)
			flush();
	}

	/**
	 * Write.
	 *
	 * @param b the b
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void write(byte[] b) throws IOException {
		if(!isopen){
			throw new IOException("output stream is closed!");
		}
		if(b == null) throw new IOException("b is null!");
		// In direct mode bytes go straight to the wrapped stream and skip the buffer.
		if(b_Direct)
		{
			out.write(b);
			return;
		}
		bb.append(b);
		if(!isfirst && bb.size() >= buf_size)
			flush();
	}

	/**
	 * Write.
	 *
	 * @param b the b
	 * @param off the off
	 * @param len the len
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		if(!isopen){
			throw new IOException("output stream is closed!");
		}
		if(b_Direct)
		{
			out.write(b, off, len);
			return;
		}
		bb.append(b, off, len);
		if(!isfirst && bb.size() >= buf_size)
			flush();
	}

	/**
	 * Flush.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void flush() throws IOException {
		// The first flush commits the response: headers go out once and isCommitted turns true.
		if(isfirst){
			sendHeader();
			isfirst = false;
		}
		if(b_Direct)
		{
			out.flush();
			return;
		}
		if(bb.length() <= 0) return;
		out.write(bb.getBuffer());
		bb.clear();
		out.flush();
	}

	/**
	 * Checks if is committed.
	 *
	 * @return true, if is committed
	 */
	public boolean isCommitted(){
		return !isfirst;
	}

	/**
	 * Clear.
	 */
	public void clear(){
		// Drops only the buffered body bytes; headers already sent stay sent.
		bb.clear();
	}

	/**
	 * Reset.
	 */
	public void reset(){
		bb.clear();
	}

	/**
	 * Close.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void close() throws IOException{
		// Closing without an earlier flush still sends headers, with Content-Length equal to the
		// whole buffered body.
		if(isfirst) {
			sendHeader();
			isfirst = false;
		}
		if(bb.length() > 0)	out.write(bb.getBuffer());
		bb.clear();
		out.close();
		isopen = false;
	}

	/**
	 * Send header.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void sendHeader() throws IOException {
		byte[] bs_version = ResponseHeader.http_version;
		byte[] bs_crlf = ResponseHeader.crlf;
		byte[] bs_sp = " ".getBytes();
		byte[] bs_colon = ":".getBytes();
		// getBytes() here and below uses the platform default charset.
		byte[] bs_code = rh.getCode().getBytes();
		byte[] bs_value = rh.getValue().getBytes();
		// Counts only the bytes buffered when headers are sent. For example, 300 buffered bytes
		// give "Content-Length: 300", and later writes are not included.
		byte[] bs_length = String.valueOf(bb.length()).getBytes();
		// send first line  http-version SP code SP value CRLF
		out.write(bs_version);
		out.write(bs_sp);
		out.write(bs_code);
		out.write(bs_sp);
		out.write(bs_value);
		out.write(bs_crlf);

		// content-length
		if (shouldSendContentLength) {
			out.write("Content-Length".getBytes());
			out.write(bs_colon);
			out.write(bs_sp);
			out.write(bs_length);
			out.write(bs_crlf);
		}
		String str_name = "";
		String str_value = "";
		byte[] bs_name = null;

		Enumeration<String> xenum = rh.hs_header.keys();
		while(xenum.hasMoreElements()){
			str_name = xenum.nextElement();
			// Entries with a null name or value are skipped; the empty line after the loop ends
			// the header block.
			if(str_name == null) continue;
			str_value = (String) rh.hs_header.get(str_name);
			if(str_value == null) continue;
			bs_name = str_name.getBytes();
			bs_value = str_value.getBytes();
			out.write(bs_name);
			out.write(bs_colon);
			out.write(bs_sp);
			out.write(bs_value);
			out.write(bs_crlf);
		}
		out.write(bs_crlf);
		out.flush();
    }
}
