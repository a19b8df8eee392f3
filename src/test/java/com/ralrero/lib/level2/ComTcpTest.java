/*
 * Drives ComTcp over a real TCP socket on the loopback interface. One test connects to a local
 * ServerSocket and checks three things: bytes sent with tx reach the peer, rx polls without
 * waiting while rxBlk waits, and how the link behaves once the peer closes. The other connects to
 * a port with no listener and checks that every call then fails with -1, null or 0 rather than
 * throwing.
 */
package com.ralrero.lib.level2;

import static org.junit.Assert.*;

import com.ralrero.lib.level2.ComDev.ComTcp;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComTcpTest {
    @Test
    public void exchangesWithLoopbackServer() throws Exception {
        // Port 0 lets the system pick a free port. A backlog of 1 is enough because connectBlk
        // completes while the connection waits in the backlog, before accept is called.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ComTcp com = new ComTcp("127.0.0.1", server.getLocalPort());
            assertEquals(0, com.connectBlk(5));
            try (Socket peer = server.accept()) {
                assertTrue(com.isConnected());
                assertEquals(4, com.tx("ping".getBytes()));
                assertEquals(0, com.tx(null));
                byte[] got = new byte[4];
                new DataInputStream(peer.getInputStream()).readFully(got);
                assertEquals("ping", new String(got));

                assertNull(com.rx());
                peer.getOutputStream().write("pong".getBytes());
                byte[] rx = null;
                // rx returns null until data has arrived, so it is polled up to 200 times at 10
                // ms, about 2 s in all.
                for (int i = 0; i < 200 && rx == null; i++) {
                    Thread.sleep(10);
                    rx = com.rx();
                }
                assertArrayEquals("pong".getBytes(), rx);
                peer.getOutputStream().write(7);
                assertArrayEquals(new byte[]{7}, com.rxBlk());
            }
            // The peer has closed: rx sees nothing, rxBlk reads end of stream and drops the link.
            assertNull(com.rx());
            assertTrue(com.isConnected());
            assertNull(com.rxBlk());
            assertFalse(com.isConnected());
            assertEquals(-1, com.tx(new byte[]{1}));
            assertNull(com.rx());
            assertEquals(0, com.disconnect());
        }
    }

    @Test
    public void refusedOrMissingConnectionFails() throws Exception {
        int port;
        // Binding and then closing a server yields a port with no listener right after, so the
        // connect is refused.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = server.getLocalPort();
        }
        ComTcp com = new ComTcp("127.0.0.1", port);
        assertEquals(-1, com.connectBlk(1));
        assertFalse(com.isConnected());
        assertEquals(-1, com.tx(new byte[]{1}));
        assertNull(com.rx());
        assertNull(com.rxBlk());
        assertEquals(0, com.disconnect());
    }
}
