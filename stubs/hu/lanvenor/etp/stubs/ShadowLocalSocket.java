/*
 * Stand-in for the device's local socket: the connection that ShadowLocalServerSocket accepted over
 * TCP on 127.0.0.1. Its peer is reported as uid 2000, the adb shell user, as a connection that
 * arrives through adb forward is.
 */
package hu.lanvenor.etp.stubs;

import android.net.Credentials;
import android.net.LocalSocket;
import android.os.Process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    Socket socket;

    @Implementation protected InputStream getInputStream() throws IOException { return socket.getInputStream(); }
    @Implementation protected OutputStream getOutputStream() throws IOException { return socket.getOutputStream(); }
    @Implementation protected void setSoTimeout(int millis) throws IOException { socket.setSoTimeout(millis); }
    @Implementation protected Credentials getPeerCredentials() { return new Credentials(0, Process.SHELL_UID, Process.SHELL_UID); }
    @Implementation protected void close() throws IOException { if (socket != null) socket.close(); }
}
