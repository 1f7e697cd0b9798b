/*
 * Wraps a multipart upload so that progress is reported while it is written. writeTo puts a
 * counting stream around the output, and that stream calls the listener after each write with the
 * bytes written so far and the entity's content length.
 */
package cn.ralvitor.ecalendar.manager;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {
	private final ProgressListener listener;
	private long totalLength = 0;

	/**
	 * FilterOutputStream sends write(byte[]) to the three-argument write, so all writes pass
	 * through these two overrides.
	 */
	public static class CountingOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
		private long written = 0;
		private long total = 0;

		public CountingOutputStream(final OutputStream out, long total, final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.total = total;
			this.written = 0;
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			written++;
			if (listener != null)
				listener.onProgress(written, total);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			written += len;
			if (listener != null)
				listener.onProgress(written, total);
		}
	}

	public static interface ProgressListener {
		void onProgress(long current, long total);
	}

	public ProgressMultipartEntity(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {

		// The length is cached after the first write, so parts added later do not change the
		// reported total.
		if (totalLength == 0) {
			totalLength = getContentLength();
		}

		super.writeTo(new CountingOutputStream(outstream, totalLength, this.listener));
	}
}
