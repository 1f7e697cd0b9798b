package cn.ralvitor.ecalendar.common.libs;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into one voice file: 16-bit mono PCM at the given sample rate in a WAV
 * (RIFF) container, which the platform's MediaPlayer plays whatever the file's name. Recording
 * runs on its own thread until stop(). The handler gets MSG_REC_STARTED / MSG_REC_STOPPED, or one
 * of the error codes, after which recording has ended; MSG_REACHED_LIMIT when this file plus the
 * bytes already recorded into earlier segments (offset) reach MAX_TOTAL_BYTES.
 */
public class RecMicToMp3 {
	public static final int MSG_REC_STARTED = 0;
	public static final int MSG_REC_STOPPED = 1;
	public static final int MSG_ERROR_GET_MIN_BUFFERSIZE = 2;
	public static final int MSG_ERROR_CREATE_FILE = 3;
	public static final int MSG_ERROR_REC_START = 4;
	public static final int MSG_ERROR_AUDIO_RECORD = 5;
	public static final int MSG_ERROR_AUDIO_ENCODE = 6;
	public static final int MSG_ERROR_WRITE_FILE = 7;
	public static final int MSG_ERROR_CLOSE_FILE = 8;
	public static final int MSG_REACHED_LIMIT = 9;

	/** About two minutes at 44.1 kHz. */
	public static final long MAX_TOTAL_BYTES = 10L * 1024 * 1024;
	static final int HEADER_SIZE = 44;

	private final String filePath;
	private final int sampleRate;
	private final long offset;
	private Handler handler;
	private volatile boolean recording = false;

	public RecMicToMp3(String filePath, int sampleRate, long offset) {
		this.filePath = filePath;
		this.sampleRate = sampleRate;
		this.offset = offset;
	}

	public void setHandle(Handler handler) {
		this.handler = handler;
	}

	public boolean isRecording() {
		return recording;
	}

	private void send(int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	public void start() {
		if (recording) {
			return;
		}
		recording = true;
		new Thread() {
			@Override
			public void run() {
				record();
			}
		}.start();
	}

	public void stop() {
		recording = false;
	}

	private void record() {
		int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (minBuffer < 0) {
			recording = false;
			send(MSG_ERROR_GET_MIN_BUFFERSIZE);
			return;
		}
		int bufferSize = Math.max(minBuffer, sampleRate / 5 * 2);
		RandomAccessFile out;
		try {
			File file = new File(filePath);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			out = new RandomAccessFile(file, "rw");
			out.setLength(0);
			out.write(header(0));
		} catch (IOException e) {
			recording = false;
			send(MSG_ERROR_CREATE_FILE);
			return;
		}
		AudioRecord audioRecord = null;
		int error = -1;
		long dataBytes = 0;
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			audioRecord.startRecording();
		} catch (Exception e) {
			error = MSG_ERROR_REC_START;
		}
		if (error < 0) {
			send(MSG_REC_STARTED);
			byte[] buffer = new byte[bufferSize];
			while (recording) {
				int read = audioRecord.read(buffer, 0, buffer.length);
				if (read < 0) {
					error = MSG_ERROR_AUDIO_RECORD;
					break;
				}
				try {
					out.write(buffer, 0, read);
				} catch (IOException e) {
					error = MSG_ERROR_WRITE_FILE;
					break;
				}
				dataBytes += read;
				if (offset + HEADER_SIZE + dataBytes >= MAX_TOTAL_BYTES) {
					error = MSG_REACHED_LIMIT;
					break;
				}
			}
		}
		recording = false;
		if (audioRecord != null) {
			try {
				audioRecord.stop();
			} catch (IllegalStateException ignored) {
				// never started
			}
			audioRecord.release();
		}
		try {
			out.seek(0);
			out.write(header(dataBytes));
			out.close();
		} catch (IOException e) {
			if (error < 0) {
				error = MSG_ERROR_CLOSE_FILE;
			}
		}
		send(error < 0 ? MSG_REC_STOPPED : error);
	}

	/**
	 * The 44-byte RIFF/WAVE header of dataBytes bytes of 16-bit mono PCM.
	 */
	byte[] header(long dataBytes) {
		int byteRate = sampleRate * 2;
		byte[] h = new byte[HEADER_SIZE];
		put(h, 0, "RIFF");
		putInt(h, 4, (int) (36 + dataBytes));
		put(h, 8, "WAVE");
		put(h, 12, "fmt ");
		putInt(h, 16, 16);
		putShort(h, 20, 1); // PCM
		putShort(h, 22, 1); // mono
		putInt(h, 24, sampleRate);
		putInt(h, 28, byteRate);
		putShort(h, 32, 2); // block align
		putShort(h, 34, 16); // bits per sample
		put(h, 36, "data");
		putInt(h, 40, (int) dataBytes);
		return h;
	}

	private static void put(byte[] b, int at, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[at + i] = (byte) s.charAt(i);
		}
	}

	private static void putInt(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
		b[at + 2] = (byte) (v >> 16);
		b[at + 3] = (byte) (v >> 24);
	}

	private static void putShort(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
	}
}
