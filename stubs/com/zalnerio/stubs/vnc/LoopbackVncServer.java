// Stands in for the PC's VNC server (the Wi-Fi wedge types scanned codes on it): a small RFB 3.8
// server on loopback with a password. It takes the real handshake (version, security type 2 with
// the DES challenge, client and server init) and keeps a record of the text typed through key
// events: each key pressed becomes its character, Return "\n", Tab "\t", any other key "<keysym>".
package com.zalnerio.stubs.vnc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LoopbackVncServer {

	private final String password;
	private final ServerSocket serverSocket;
	private final StringBuilder typed = new StringBuilder();
	private int sessionsEnded = 0;

	/** Listens on a free loopback port at once; sessions are served one after another. */
	public LoopbackVncServer(String password) throws IOException {
		this.password = password;
		serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try (Socket s = serverSocket.accept()) {
						serve(s);
					} catch (IOException e) {
						// the session is over
					}
					synchronized (LoopbackVncServer.this) {
						sessionsEnded++;
						LoopbackVncServer.this.notifyAll();
					}
				}
			}
		}, "LoopbackVncServer");
		t.setDaemon(true);
		t.start();
	}

	public String getHost() {
		return serverSocket.getInetAddress().getHostAddress();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** The text typed so far, over all sessions. */
	public synchronized String getTyped() {
		return typed.toString();
	}

	/** Waits until the given number of sessions have ended; false when the time ran out. */
	public synchronized boolean awaitSessionsEnded(int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (sessionsEnded < count) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return false;
			wait(left);
		}
		return true;
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	private void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		DataOutputStream out = new DataOutputStream(s.getOutputStream());

		out.write("RFB 003.008\n".getBytes("US-ASCII"));
		byte[] version = new byte[12];
		in.readFully(version);
		boolean v33 = new String(version, "US-ASCII").equals("RFB 003.003\n");

		// security: VNC authentication only
		if (v33) {
			out.writeInt(2);
		} else {
			out.writeByte(1);
			out.writeByte(2);
			if (in.readUnsignedByte() != 2)
				return;
		}
		byte[] challenge = new byte[16];
		new SecureRandom().nextBytes(challenge);
		out.write(challenge);
		byte[] response = new byte[16];
		in.readFully(response);
		if (!Arrays.equals(response, des(challenge))) {
			out.writeInt(1);
			if (!v33) {
				byte[] reason = "Authentication failed".getBytes("US-ASCII");
				out.writeInt(reason.length);
				out.write(reason);
			}
			return;
		}
		out.writeInt(0);

		// ClientInit (shared flag), then ServerInit: 640x480, 32 bpp true colour, a name
		in.readUnsignedByte();
		out.writeShort(640);
		out.writeShort(480);
		out.write(new byte[] { 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 });
		byte[] name = "loopback".getBytes("US-ASCII");
		out.writeInt(name.length);
		out.write(name);

		// client messages until the client goes away
		while (true) {
			int type = in.read();
			if (type < 0)
				return;
			switch (type) {
			case 0: // SetPixelFormat
				in.readFully(new byte[3 + 16]);
				break;
			case 2: // SetEncodings
				in.readUnsignedByte();
				in.readFully(new byte[4 * in.readUnsignedShort()]);
				break;
			case 3: // FramebufferUpdateRequest
				// A FramebufferUpdateRequest is read and dropped, so this stub never sends a
				// FramebufferUpdate, while an RFB server answers each such request with one.
				in.readFully(new byte[9]);
				break;
			case 4: // KeyEvent
				boolean down = in.readUnsignedByte() != 0;
				in.readUnsignedShort();
				int keysym = in.readInt();
				if (down)
					record(keysym);
				break;
			case 5: // PointerEvent
				in.readFully(new byte[5]);
				break;
			case 6: // ClientCutText
				in.readFully(new byte[3]);
				in.readFully(new byte[in.readInt()]);
				break;
			default:
				return;
			}
		}
	}

	private synchronized void record(int keysym) {
		if (keysym == 0xff0d)
			typed.append('\n');
		else if (keysym == 0xff09)
			typed.append('\t');
		else if ((keysym >= 0x20 && keysym <= 0x7e) || (keysym >= 0xa0 && keysym <= 0xff))
			typed.append((char) keysym);
		else if ((keysym & 0xff000000) == 0x01000000)
			typed.appendCodePoint(keysym & 0x00ffffff);
		else
			typed.append("<" + Integer.toHexString(keysym) + ">");
	}

	/** The challenge encrypted with DES; the key is the password (8 bytes, zero filled), each byte mirrored. */
	private byte[] des(byte[] challenge) throws IOException {
		byte[] key = new byte[8];
		byte[] pwd = password.getBytes("ISO-8859-1");
		for (int i = 0; i < 8 && i < pwd.length; i++) {
			int b = pwd[i] & 0xff, m = 0;
			for (int bit = 0; bit < 8; bit++)
				if ((b & (1 << bit)) != 0)
					m |= 0x80 >> bit;
			key[i] = (byte) m;
		}
		try {
			Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return c.doFinal(challenge);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
