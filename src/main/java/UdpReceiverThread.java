/*
 * Receives UDP datagrams on one socket in a loop and hands each to UdpExchange.packetReceived.
 * Closing the socket, as a rebind does, makes receive throw and ends the thread.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

class UdpReceiverThread extends Thread
{
    UdpExchange ux;
    DatagramSocket sock;

    public UdpReceiverThread (UdpExchange ux, DatagramSocket sock)
    {
        super ();
        this.ux = ux;
        this.sock = sock;
    }

    public void run ()
    {
        // Longer datagrams are truncated to this reused 100-byte buffer.
        byte[] InpBuf = new byte[100];
        DatagramPacket inp = new DatagramPacket (InpBuf, InpBuf.length);

        while (true) {
            try {
                sock.receive (inp);
                ux.packetReceived (inp);
            }
            catch (SocketTimeoutException e) {
            }
            catch (IOException e) {
                // Reached when the socket is closed, ending the loop.
                break;
            }
        }
    }
}
