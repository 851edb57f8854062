package dorvetix.authcenter.http.io;

import java.io.IOException;
import java.io.InputStream;

import dorvetix.authcenter.http.RequestHeader;
import dorvetix.authcenter.util.ByteBuffer;

/**
 *
 * <p>Title : WInputStream</p>
 *
 * <p>Description : 重写输入流</p>
 *
 * @see java.io.InputStream
 */
public class WInputStream extends InputStream{

	// real input stream
	private InputStream in = null;
	// Request Header
	private RequestHeader rh = null;
	// availabe info
	private int available = 0;
	// BodyBuffer
	private ByteBuffer body_buf = null;
	// current position
	private int cur_pos = -1;
	// mark position
	private int mark_pos = -1;
	// flag
	private boolean isopen = true;

	/**
	 * Instantiates a new w input stream.
	 *
	 * @param in the in
	 * @param rh the rh
	 */
	public WInputStream(InputStream in, RequestHeader rh){
		this.in = in;
		this.rh = rh;
		// A negative Content-Length is treated as no body, so every read then reports end of
		// stream.
		this.available = Math.max(rh.getContentLength(), 0);
		body_buf = new ByteBuffer();
		// The whole body is read up front, one byte at a time, into body_buf. All later reads,
		// skip, mark and reset work on that copy.
		if(available > 0){
			try{
				byte[] buf = new byte[1];
				int i = in.read(buf);
				if(i == 1){
					body_buf.append(buf);
				}
				for(int j = 1; j < available && i == 1; j++){
					i = in.read(buf);
					if(i == 1){
						body_buf.append(buf);
					}
				}
				// A body shorter than Content-Length is discarded: available becomes 0 and every
				// read returns -1.
				if(body_buf.length() < available) this.available = 0;
				cur_pos = 0;
			}catch(Exception ioe){
				// A read failure also leaves the stream looking empty.
				this.available = 0;
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Read line.
	 *
	 * @param b the b
	 * @param off the off
	 * @param len the len
	 * @return the int
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public int readLine(byte[] b, int off, int len) throws IOException{
		// Copies bytes into b from off until an LF that follows a CR, with the LF included, or
		// until len bytes are copied. For example, body "ab\r\ncd" with len 10 returns 4.
		if(available == 0) return -1;
		if(!isopen){
			throw new IOException("input stream is closed");
		}
		if(cur_pos > (available - 1)){
			return -1;
		}else{
			byte[] temp_bs = new byte[1];
			int i = 0;
			int i_len = 0;
			boolean isReturn = false;
			int i_available = available;
			if( available == 0 ) return -1;
			while(i_len < i_available){
				if(i_len >= len) return i_len;
				i = read(temp_bs);
				if(i == -1) {
					if(isReturn){
						return i_len;
					}else{
						return -1;
					}
				}
				// Once a CR is seen the flag stays set, so any later LF ends the line.
				if(temp_bs[0] == '\r') isReturn = true;
				if(temp_bs[0] == '\n' && isReturn){
					b[off+i_len] = temp_bs[0];
					i_len++;
					return i_len;
				}
				b[off+i_len] = temp_bs[0];
				i_len ++;
			}
			return i_available;
		}
	}

	/**
	 * Read.
	 *
	 * @return the int
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public int read() throws IOException {
		if(available == 0) return -1;
		if(!isopen){
			throw new IOException("input stream is closed");
		}
		if(cur_pos > (available - 1)){
			return -1;
		}else{
			// Masking keeps results in 0..255, so a 0xFF byte is not mistaken for end of stream
			// (-1).
			int i = body_buf.byteAt(cur_pos) & 0xFF;
			cur_pos++;
			return i;
		}
	}

	/**
	 * Sets the available.
	 *
	 * @param i the new available
	 */
	public void setAvailable(int i){
		this.available = i;
	}

	/**
	 * Read.
	 *
	 * @param b the b
	 * @return the int
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public int read(byte[] b) throws IOException {
		// This applies only after setAvailable(-1): the buffer is bypassed and the wrapped stream
		// is read directly.
		if(available == -1) return in.read(b);
		if(available == 0) return -1;
		if(!isopen){
			throw new IOException("input stream is closed");
		}
		if(cur_pos > (available - 1)){
			return -1;
		}else{
			int len = b.length;
			// Copies only up to the end of the body. For example, body length 5, cur_pos 3 and
			// b.length 4 copies 2 bytes and returns 2.
			for(int i = 0; i < len; i++){
				b[i] = body_buf.byteAt(cur_pos);
				cur_pos++;
				if(cur_pos > (available - 1)) return i + 1;
			}
			return len;
		}
	}

	/**
	 * Read.
	 *
	 * @param b the b
	 * @param off the off
	 * @param len the len
	 * @return the int
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if(available == 0) return -1;
		if(!isopen){
			throw new IOException("input stream is closed");
		}
		if(cur_pos > (available - 1)){
			return -1;
		}else{
			for(int i = 0; i < len; i++){
				b[i + off] = body_buf.byteAt(cur_pos);
				cur_pos++;
				if(cur_pos > (available - 1)) return i + 1;
			}
			return len;
		}
	}

	/**
	 * Skip.
	 *
	 * @param n the n
	 * @return the long
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public long skip(long n) throws IOException {
		if(available == 0) return 0;
		if(!isopen){
			throw new IOException("input stream is closed");
		}
		if(cur_pos > (available - 1)){
			return -1;
		}else{
			int temp_pos  = cur_pos;
			temp_pos += (int)n;
			// The position is clamped to the last byte, which stays readable. For example,
			// available 10, cur_pos 4 and n 20 leave cur_pos at 9 and return 5.
			if(temp_pos > (available - 1)){
				int org_pos = cur_pos;
				cur_pos = available - 1;
				return cur_pos - org_pos;
			}else{
				cur_pos = temp_pos;
				return n;
			}
		}
	}

	/**
	 * Available.
	 *
	 * @return the int
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public int available() throws IOException {
		// This is the body length set at construction or by setAvailable, not the bytes left to
		// read.
		return available;
	}

	/**
	 * Mark.
	 *
	 * @param readlimit the readlimit
	 */
	public void mark(int readlimit) {
		// readlimit is ignored because the whole body is already buffered.
		mark_pos = cur_pos;
	}

	/**
	 * Reset.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void reset() throws IOException{
		// A reset with no mark, or with a mark past the body, does nothing.
		if(mark_pos < 0) return;
		if(mark_pos > (available - 1)) return;
		cur_pos = mark_pos;
	}

	/**
	 * Mark supported.
	 *
	 * @return true, if successful
	 */
	public boolean markSupported() {
		return true;
	}

	/**
	 * Close.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void close() throws IOException{
		// Repeated close calls do nothing; the first one also closes the wrapped stream.
		if(!isopen) return;
		isopen = false;
		this.in.close();
	}
}
