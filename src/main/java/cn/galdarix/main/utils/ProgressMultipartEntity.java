/*
 * writeTo wraps the real stream in a counting filter before the parent class writes the parts.
 * listener.transferred therefore runs on the sending thread, once for each new percent value.
 */
package cn.galdarix.main.utils;

// Multipart entity that reports upload progress in percent while it is written.

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class ProgressMultipartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(int percent);
	}

	private final ProgressListener listener;

	public ProgressMultipartEntity(ProgressListener listener) {
		// BROWSER_COMPATIBLE mode with UTF-8 sends non-ASCII file names as raw text. Passing null
		// for the boundary lets the library generate one.
		super(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		// The total is read once, before writing starts. When it is unknown (negative), every
		// report is 0.
		final long total = getContentLength();
		super.writeTo(new FilterOutputStream(out) {
			private long sent;
			private int last = -1;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Writes the whole chunk to out at once instead of using FilterOutputStream's
				// byte-by-byte default, and counts len exactly once.
				out.write(b, off, len);
				count(len);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				count(1);
			}

			private void count(int n) {
				sent += n;
				// Sending 1,000,000 of 2,000,000 bytes gives 50. Repeated values are skipped, so
				// each percent reaches the listener only once per pass.
				int percent = total > 0 ? (int) (sent * 100 / total) : 0;
				if (percent != last) {
					last = percent;
					listener.transferred(percent);
				}
			}
		});
	}
}
