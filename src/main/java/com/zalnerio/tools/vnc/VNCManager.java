package com.zalnerio.tools.vnc;

import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;

import com.glavsoft.exceptions.AuthenticationFailedException;
import com.glavsoft.exceptions.FatalException;
import com.glavsoft.exceptions.TransportException;
import com.glavsoft.exceptions.UnsupportedProtocolVersionException;
import com.glavsoft.exceptions.UnsupportedSecurityTypeException;
import com.zalnerio.xscanpet.VNCCallBack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyboard of a PC through its VNC server: a small RFB client (versions 3.3 to 3.8, security None
 * or VNC authentication) that only types keys. openConnection blocks and must run off the UI
 * thread; the send methods may be called from the UI thread, they queue the key events to the
 * connection's own thread. When the server drops the connection, the callback fragment (a
 * VNCCallBack) is asked on the main thread to start a new session.
 */
public class VNCManager {

	private static final int KEY_RETURN = 0xff0d;
	private static final int KEY_TAB = 0xff09;
	private static final int TIMEOUT = 10000;

	private static Connection connection;

	public static boolean openConnection(String password, String host, int port, Fragment callback)
			throws IOException, UnsupportedProtocolVersionException, UnsupportedSecurityTypeException,
			AuthenticationFailedException, TransportException, FatalException {
		// Only one session exists at a time; the previous one is closed before dialing.
		closeConnection();

		Socket socket = new Socket();
		boolean ok = false;
		try {
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			// The timeout covers only the handshake. Later reads block without limit, because the
			// reader thread just waits for the server to go away.
			socket.setSoTimeout(TIMEOUT);
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			try {
				handshake(in, out, password);
			} catch (EOFException e) {
				throw new TransportException("Connection closed by the server");
			}
			socket.setSoTimeout(0);

			Connection c = new Connection(socket, in, out, callback);
			// Published under the class lock that send, closeConnection and lost also use.
			synchronized (VNCManager.class) {
				connection = c;
			}
			// The reader starts only after publishing, so a lost() from it finds this connection
			// and clears it.
			c.reader.start();
			ok = true;
			return true;
		} finally {
			// Any exception, including a failed handshake, leaves the socket closed.
			if (!ok) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void closeConnection() {
		Connection c;
		synchronized (VNCManager.class) {
			c = connection;
			connection = null;
			// Marked closed under the lock, so the reader that sees the socket close does not ask
			// the callback for a new session.
			if (c != null)
				c.closed = true;
		}
		// Closed outside the lock because it waits up to 2 seconds for queued key events.
		if (c != null)
			c.close();
	}

	public static void sendString(String text) throws IOException {
		// Counted in code points, so a surrogate pair becomes one keysym.
		int[] keys = new int[text.codePointCount(0, text.length())];
		for (int i = 0, pos = 0; i < keys.length; i++) {
			int cp = text.codePointAt(pos);
			keys[i] = keysym(cp);
			pos += Character.charCount(cp);
		}
		send(keys);
	}

	public static void sendCharENTER() throws IOException {
		send(new int[] { KEY_RETURN });
	}

	public static void sendCharTAB() throws IOException {
		send(new int[] { KEY_TAB });
	}

	//*****************************************************************************************

	/**
	 * Keysyms: Latin-1 characters are their own code, Return and Tab their function keys, any
	 * other character 0x01000000 plus its Unicode code point.
	 */
	private static int keysym(int cp) {
		if (cp == '\n' || cp == '\r')
			return KEY_RETURN;
		if (cp == '\t')
			return KEY_TAB;
		if ((cp >= 0x20 && cp <= 0x7e) || (cp >= 0xa0 && cp <= 0xff))
			return cp;
		// Example: '€' (U+20AC) gives 0x010020AC. Control characters other than newline and tab
		// also take this path.
		return 0x01000000 | cp;
	}

	private static void send(final int[] keys) throws IOException {
		final Connection c;
		synchronized (VNCManager.class) {
			c = connection;
		}
		if (c == null)
			throw new IOException("No VNC connection");

		// A single thread keeps the keys of separate calls in order and keeps socket writes off
		// the UI thread.
		c.sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (int key : keys) {
						// KeyEvent: type 4, down flag, 2 padding bytes, keysym; pressed then released
						for (int down = 1; down >= 0; down--) {
							c.out.writeByte(4);
							c.out.writeByte(down);
							c.out.writeShort(0);
							c.out.writeInt(key);
						}
					}
					c.out.flush();
				} catch (IOException e) {
					// A failed write is treated as the server going away.
					c.lost();
				}
			}
		});
	}

	private static void handshake(DataInputStream in, DataOutputStream out, String password)
			throws IOException, UnsupportedProtocolVersionException, UnsupportedSecurityTypeException,
			AuthenticationFailedException, FatalException {
		// ProtocolVersion "RFB xxx.yyy\n"
		byte[] version = new byte[12];
		in.readFully(version);
		String v = new String(version, "US-ASCII");
		int minor = -1;
		// Only "RFB 003.xxx\n" is accepted; any other major version or a malformed reply fails.
		if (v.startsWith("RFB 003.") && v.charAt(11) == '\n') {
			try {
				minor = Integer.parseInt(v.substring(8, 11));
			} catch (NumberFormatException e) {
			}
		}
		if (minor < 3)
			throw new UnsupportedProtocolVersionException(v.trim());
		// 3.4 to 3.6 are answered as 3.3, anything above 3.8 as 3.8
		minor = minor >= 8 ? 8 : (minor == 7 ? 7 : 3);
		out.write(("RFB 003.00" + minor + "\n").getBytes("US-ASCII"));
		out.flush();

		// Security: 1 None, 2 VNC authentication
		int security;
		if (minor == 3) {
			security = in.readInt();
			if (security == 0)
				throw new FatalException(readReason(in));
			if (security != 1 && security != 2)
				throw new UnsupportedSecurityTypeException("" + security);
		} else {
			int n = in.readUnsignedByte();
			if (n == 0)
				throw new FatalException(readReason(in));
			byte[] types = new byte[n];
			in.readFully(types);
			security = 0;
			// None wins over VNC authentication whatever order the server lists them in.
			for (byte t : types) {
				if (t == 1)
					security = 1;
				else if (t == 2 && security == 0)
					security = 2;
			}
			if (security == 0)
				throw new UnsupportedSecurityTypeException(Arrays.toString(types));
			out.writeByte(security);
			out.flush();
		}

		if (security == 2) {
			byte[] challenge = new byte[16];
			in.readFully(challenge);
			out.write(encryptChallenge(password, challenge));
			out.flush();
		}

		// SecurityResult: after VNC authentication, and after None from 3.8 on
		if (security == 2 || minor == 8) {
			// Before 3.8 no reason string follows a failure.
			if (in.readInt() != 0)
				throw new AuthenticationFailedException(minor == 8 ? readReason(in) : "");
		}

		// ClientInit (shared session), then ServerInit: size, pixel format and desktop name
		out.writeByte(1);
		out.flush();
		// 2 + 2 + 16 bytes: width, height and pixel format; then the name length and the name are
		// skipped.
		in.readFully(new byte[2 + 2 + 16]);
		in.readFully(new byte[in.readInt()]);
	}

	private static String readReason(DataInputStream in) throws IOException {
		byte[] reason = new byte[in.readInt()];
		in.readFully(reason);
		return new String(reason, "ISO-8859-1");
	}

	/**
	 * VNC authentication: the challenge encrypted with DES, the key being the first 8 bytes of the
	 * password (zero filled) with the bits of each byte reversed.
	 */
	private static byte[] encryptChallenge(String password, byte[] challenge) throws IOException {
		byte[] key = new byte[8];
		// Only the first 8 bytes count; characters outside Latin-1 become '?'.
		byte[] pwd = (password == null ? "" : password).getBytes("ISO-8859-1");
		for (int i = 0; i < key.length && i < pwd.length; i++)
			key[i] = (byte) (Integer.reverse(pwd[i] & 0xff) >>> 24);
		try {
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return des.doFinal(challenge);
		} catch (Exception e) {
			throw new IOException("DES not available", e);
		}
	}

	/**
	 * An open session: the socket, the thread that writes the key events and the thread that reads
	 * (and drops) what the server sends, which finds out when the server goes away.
	 */
	private static class Connection {
		final Socket socket;
		final DataOutputStream out;
		final ExecutorService sender = Executors.newSingleThreadExecutor();
		final Thread reader;
		final WeakReference<Fragment> callbackRef;
		boolean closed = false; // guarded by VNCManager.class

		Connection(Socket socket, final InputStream in, DataOutputStream out, Fragment callback) {
			this.socket = socket;
			this.out = out;
			this.callbackRef = new WeakReference<Fragment>(callback);
			reader = new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] buffer = new byte[4096];
					try {
						// Incoming data is discarded. End of stream and a closed socket both end
						// the loop in lost().
						while (in.read(buffer) >= 0)
							;
					} catch (IOException e) {
					}
					lost();
				}
			}, "VNCManager reader");
			// Daemon, so it does not keep the process alive.
			reader.setDaemon(true);
		}

		void close() {
			sender.shutdown();
			try {
				sender.awaitTermination(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		void lost() {
			synchronized (VNCManager.class) {
				// Only the first of lost and closeConnection acts. shutdownNow drops keys still
				// queued.
				if (closed)
					return;
				closed = true;
				// A newer session opened meanwhile is left in place.
				if (connection == this)
					connection = null;
			}
			sender.shutdownNow();
			try {
				socket.close();
			} catch (IOException e) {
			}
			// Posted to the main thread. The weak reference and isAdded keep a destroyed or
			// detached fragment from being called.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Fragment callback = callbackRef.get();
					if (callback instanceof VNCCallBack && callback.isAdded()) {
						try {
							((VNCCallBack) callback).stopTasksAndRunNewSession();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
}
