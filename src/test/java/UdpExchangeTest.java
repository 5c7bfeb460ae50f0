/*
 * Tests a UDP exchange window by firing its AWT buttons and reading its text fields, with a
 * loopback DatagramSocket acting as the remote side. setUp gives each test a fresh window and peer
 * socket. tearDown closes the window's socket if one was opened, disposes the window and closes
 * the peer. Incoming datagrams reach the window on its receiver thread, so receive tests poll with
 * waitFor. Send tests block on the peer's receive instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives a real window through its buttons, with a socket on 127.0.0.1 as the other side. */
public class UdpExchangeTest
{
    UdpExchange ux;
    DatagramSocket peer;

    @Before
    public void setUp () throws Exception
    {
        ux = new UdpExchange ();
        // Port 0 lets the system pick a free loopback port, so tests never collide on a fixed
        // number.
        peer = new DatagramSocket (0, InetAddress.getLoopbackAddress ());
        // A lost datagram then fails peer.receive after five seconds instead of hanging the test.
        peer.setSoTimeout (5000);
    }

    @After
    public void tearDown ()
    {
        // sock stays null in tests that never bind or send.
        if (ux.sock != null)
            ux.sock.close ();
        ux.dispose ();
        peer.close ();
    }

    static void click (Button b)
    {
        // Delivers the event straight to the button's listeners, without a mouse or the event
        // queue.
        b.dispatchEvent (new ActionEvent (b, ActionEvent.ACTION_PERFORMED, b.getLabel ()));
    }

    static void waitFor (BooleanSupplier cond) throws InterruptedException
    {
        // The deadline is five seconds, polled every 20 ms. The final assert rechecks the
        // condition, so a late success still passes.
        long end = System.currentTimeMillis () + 5000;
        while (!cond.getAsBoolean () && System.currentTimeMillis () < end)
            Thread.sleep (20);
        assertTrue ("timed out", cond.getAsBoolean ());
    }

    int bind () throws Exception
    {
        click (ux.btnBind);
        // After binding, the window writes the actual port back into editLPort. That is how a
        // requested port 0 becomes a usable number.
        return Integer.parseInt (ux.editLPort.getText ());
    }

    void sendToWindow (int port, String text) throws Exception
    {
        byte[] data = text.getBytes ();
        peer.send (new DatagramPacket (data, data.length, InetAddress.getLoopbackAddress (), port));
    }

    @Test
    public void mainOpensWindowShowingLocalHost () throws Exception
    {
        // main returns no window, so the test finds it among all open frames.
        UdpExchange.main (new String[0]);
        for (Frame f : Frame.getFrames ()) {
            if (f instanceof UdpExchange && f.isVisible ()) {
                assertEquals (InetAddress.getLocalHost ().getHostAddress (), ((UdpExchange) f).editLHost.getText ());
                f.dispose ();
                return;
            }
        }
        throw new AssertionError ("no window opened");
    }

    @Test
    public void bindOnPortZeroShowsRealPortThatReceives () throws Exception
    {
        int port = bind ();
        assertNotEquals (0, port);
        sendToWindow (port, "hi");
        waitFor (() -> ux.area.getText ().equals ("hi"));
    }

    @Test
    public void receiveAppendsInOrderAndShowsSender () throws Exception
    {
        int port = bind ();
        sendToWindow (port, "one");
        sendToWindow (port, "second");
        // Received text is appended with no separator, so "one" then "second" reads "onesecond".
        waitFor (() -> ux.area.getText ().equals ("onesecond"));
        // The status line describes the last datagram: "second" is 6 bytes.
        assertEquals ("Datagram from 127.0.0.1, port " + peer.getLocalPort () + ", 6 byte", ux.editStatus.getText ());
    }

    @Test
    public void sendWithoutSocketBindsOneAndAppendsCrLf () throws Exception
    {
        ux.editRHost.setText ("127.0.0.1");
        ux.editRPort.setText ("" + peer.getLocalPort ());
        ux.editSend.setText ("hello");
        ux.checkAppend.setState (true);
        click (ux.btnSend);

        DatagramPacket inp = new DatagramPacket (new byte[100], 100);
        peer.receive (inp);
        assertEquals ("hello\r\n", new String (inp.getData (), 0, inp.getLength ()));
        // The peer sees the source port of the socket that the send bound implicitly, and the
        // window shows that port.
        assertEquals ("" + inp.getPort (), ux.editLPort.getText ());
        // A successful send clears the input field.
        assertEquals ("", ux.editSend.getText ());
    }

    @Test
    public void longDatagramShowsOnlyFirst100Bytes () throws Exception
    {
        // The text is 150 characters, so cutting it to 100 changes what is shown.
        String text = "0123456789".repeat (15);
        sendToWindow (bind (), text);
        waitFor (() -> !ux.area.getText ().isEmpty ());
        assertEquals (text.substring (0, 100), ux.area.getText ());
    }

    @Test
    public void rebindEmptiesReceiveDataAndFreesOldPort () throws Exception
    {
        int oldPort = bind ();
        sendToWindow (oldPort, "x");
        waitFor (() -> ux.area.getText ().equals ("x"));

        // Asking for port 0 again should bind a new port rather than the old one.
        ux.editLPort.setText ("0");
        assertNotEquals (oldPort, bind ());
        assertEquals ("", ux.area.getText ());
        // The closed socket's port may be held a moment longer while its receiver thread leaves.
        waitFor (() -> {
            // Binding a throwaway socket on the old port succeeds only once that port is free.
            // try-with-resources releases it at once.
            try (DatagramSocket s = new DatagramSocket (oldPort)) {
                return true;
            }
            catch (SocketException e) {
                return false;
            }
        });
    }

    @Test
    public void sendWhenLocalPortIsInUseShowsBindErrorAndSendsNothing ()
    {
        // The peer already holds this port, so the window's bind must fail.
        ux.editLPort.setText ("" + peer.getLocalPort ());
        ux.editSend.setText ("keep");
        click (ux.btnSend);
        assertTrue (ux.editStatus.getText (), ux.editStatus.getText ().startsWith ("java.net.BindException"));
        assertEquals ("keep", ux.editSend.getText ());
    }

    @Test
    public void sendToUnknownHostShowsErrorAndKeepsText ()
    {
        // The .invalid domain is reserved, so name lookup fails without any network dependence.
        ux.editRHost.setText ("nohost.invalid");
        ux.editSend.setText ("keep");
        click (ux.btnSend);
        assertTrue (ux.editStatus.getText (), ux.editStatus.getText ().startsWith ("java.net.UnknownHostException"));
        assertEquals ("keep", ux.editSend.getText ());
    }
}
