/*
 * Stand-in for the device's local server socket and for the user's
 * "adb forward tcp:PORT localabstract:NAME": under Robolectric LocalServerSocket has no natives, so
 * this shadow serves the abstract name on 127.0.0.1 at the port that the system property
 * etp.usb.port sets (5577 when unset), and hands each accepted connection on as a LocalSocket.
 */
package hu.lanvenor.etp.stubs;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocket server;

    @Implementation protected void __constructor__(String name) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("etp.usb.port", 5577)), 1);
    }

    @Implementation protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).socket = server.accept();
        return socket;
    }

    @Implementation protected void close() throws IOException { server.close(); }
}
