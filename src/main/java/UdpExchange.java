import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class UdpExchange extends Frame implements ActionListener, TextListener
{

    TextField editLHost, editLPort;
    TextField editRHost, editRPort;
    TextField editSend, editStatus;
    TextArea area;
    Button btnBind, btnSend;
    Checkbox checkAppend;
    DatagramSocket sock = null;

    /**
     * Closing the window exits the whole process, which also ends any receiver thread still
     * blocked on its socket.
     */
    public static void main (String args[])
    {
        UdpExchange ux = new UdpExchange ();
        ux.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent we) { System.exit (0); }
        });
        ux.setVisible (true);
    }


    // ----------------------------------
    // Hilfsmethode zum Erzeugen der Layout-Regeln für den GridBagLayout

    private GridBagConstraints makegbc (int x, int y)
    {
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.gridx = x;
        constraints.gridy = y;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        // All columns share extra width equally unless a caller raises the weight, as the host
        // fields do with 4.
        constraints.weightx = 1.0D;
        constraints.insets = new Insets (2, 2, 2, 2);
        return constraints;
    }


    // ----------------------------------
    // Hier wird das Hauptfenster erzeugt

    public UdpExchange ()
    {
        super ("UDP Simple Data Exchange");

        setBackground (SystemColor.control);

        // Lokale Host-Adresse ermitteln, keine allzu wichtige Information...

        String HostStr;
        try {
            // The local address is only displayed; on failure the field shows "???" and the window
            // still opens.
            HostStr = InetAddress.getLocalHost ().getHostAddress ();
        }
        catch (UnknownHostException e) {
            HostStr = "???";
        }

        // Layout Manager erzeugen und einbinden

        GridBagLayout gb = new GridBagLayout ();
        setLayout (gb);

        // Lokale Adresse und Port

        GridBagConstraints gbc = makegbc (0, 0);
        Label lh = new Label ("Local Host");
        gb.setConstraints (lh, gbc);
        add (lh);

        gbc = makegbc (1, 0);
        Label lp = new Label ("Local Port");
        gb.setConstraints (lp, gbc);
        add (lp);

        gbc = makegbc (0, 1);
        gbc.weightx = 4.0D;
        editLHost = new TextField (HostStr);
        // Read-only because the socket always binds on all local addresses and only the port is
        // chosen.
        editLHost.setEditable (false);
        gb.setConstraints (editLHost, gbc);
        add (editLHost);

        gbc = makegbc (1, 1);
        // Port 0 lets the system pick a free port on bind, and the field is then overwritten with
        // the real port.
        editLPort = new TextField ("0");
        editLPort.addTextListener (this);
        gb.setConstraints (editLPort, gbc);
        add (editLPort);

        btnBind = new Button ("Bind");
        // Stays disabled until the user edits the port field.
        btnBind.setEnabled (false);
        btnBind.addActionListener (this);
        gbc = makegbc (2, 1);
        gb.setConstraints (btnBind, gbc);
        add (btnBind);

        // Remote Adresse und Port

        gbc = makegbc (0, 2);
        Label rh = new Label ("Remote Host");
        gb.setConstraints (rh, gbc);
        add (rh);

        gbc = makegbc (1, 2);
        Label rp = new Label ("Remote Port");
        gb.setConstraints (rp, gbc);
        add (rp);

        gbc = makegbc (0, 3);
        gbc.weightx = 4.0D;
        editRHost = new TextField ("");
        gb.setConstraints (editRHost, gbc);
        add (editRHost);

        gbc = makegbc (1, 3);
        editRPort = new TextField ("8500");
        gb.setConstraints (editRPort, gbc);
        add (editRPort);

        // Feld für die Sende-Daten

        gbc = makegbc (0, 4);
        Label sl = new Label ("Send Data");
        gb.setConstraints (sl, gbc);
        add (sl);

        gbc = makegbc (1, 4);
        checkAppend = new Checkbox ("Append CR/LF");
        gb.setConstraints (checkAppend, gbc);
        add (checkAppend);

        gbc = makegbc (0, 5);
        gbc.gridwidth = 2;
        editSend = new TextField ("");
        gb.setConstraints (editSend, gbc);
        add (editSend);

        btnSend = new Button ("Send");
        btnSend.addActionListener (this);
        gbc = makegbc (2, 5);
        gb.setConstraints (btnSend, gbc);
        add (btnSend);

        // Beschriftung für empfangene Daten

        gbc = makegbc (0, 6);
        Label ar = new Label ("Receive Data");
        gb.setConstraints (ar, gbc);
        add (ar);

        // Grosses Feld für empfangene Daten

        area = new TextArea (5, 40);
        area.setEditable (false);
        gbc = makegbc (0, 7);
        gbc.gridwidth = 2;
        // Only the receive area takes extra height when the window is resized.
        gbc.weighty = 1.0D;
        gbc.fill = GridBagConstraints.BOTH;
        gb.setConstraints (area, gbc);
        add (area);

        // Feld für Status Meldungen

        gbc = makegbc (0, 8);
        Label st = new Label ("Status");
        gb.setConstraints (st, gbc);
        add (st);

        gbc = makegbc (0, 9);
        gbc.gridwidth = 2;
        editStatus = new TextField ("Ready");
        editStatus.setEditable (false);
        gb.setConstraints (editStatus, gbc);
        add (editStatus);

        pack ();
    }


    // ----------------------------------
    // Event-Handler: Eingabe von Zeichen im Port-Feld. Setzt den Bind-Button aktiv.

    public void textValueChanged (TextEvent e)
    {
        // Only edits made while the field has focus enable Bind, so the port written back by
        // allocSocket after a bind does not re-enable it.
        if (editLPort.hasFocus ())
            btnBind.setEnabled (true);
    }


    // ----------------------------------
    // Event-Handler. Normalerweise nur Button-Druecke nach dem Aktivieren.

    public void actionPerformed (ActionEvent e)
    {
        String cmd = e.getActionCommand ();

        if (cmd.equals ("Bind")) {
            btnBind.setEnabled (false);
            // A rebind starts a fresh receive log.
            area.setText ("");

            allocSocket (true);
        }

        else if (cmd.equals ("Send")) {
            // Sending reuses an existing socket and binds one only if none exists yet; if that bind
            // fails, Status shows why and nothing is sent.
            if (!allocSocket (false))
                return;

            String msg = editSend.getText ();
            if (checkAppend.getState ()) {
                msg = msg + "\r\n";
            }
            String HostStr = editRHost.getText ();

            try {
                int Port = Integer.parseInt (editRPort.getText ());
                // Encoded with the platform default charset; the receiver decodes the same way.
                byte[] data = msg.getBytes ();
                DatagramPacket outp = new DatagramPacket (data, data.length, InetAddress.getByName (HostStr), Port);
                sock.send (outp);
                editSend.setText ("");
            }
            catch (IOException | IllegalArgumentException ex) {
                editStatus.setText ("" + ex);
            }
        }
    }


    // ----------------------------------
    // Beim Bind, oder beim Senden ohne vorhandenen Socket, wird ein UDP-Socket erzeugt.
    // Der Parameter Force bestimmt, ob auf jeden Fall ein Rebind erfolgt.

    boolean allocSocket (boolean Force)
    {
        if (sock != null) {
            if (!Force)
                return true;
            // Closing the old socket first frees its port for a rebind to the same number, and
            // makes its receiver thread's blocked receive fail so that thread ends.
            sock.close ();
        }

        sock = null;
        try {
            int LPort = Integer.parseInt (editLPort.getText ());
            sock = new DatagramSocket (LPort);
            // One receiver thread per socket, started only after the bind succeeded.
            new UdpReceiverThread (this, sock).start ();
        }
        catch (IOException | IllegalArgumentException e) {
            if (sock != null) {
                sock.close ();
            }
            // On failure no socket is kept and Status shows why, so the next Send or Bind tries again.
            editStatus.setText ("" + e);
            sock = null;
            return false;
        }

        // Wenn Lokalport = 0 angegeben wurde, ist der Socket 
        // ein "Datagram-Socket Listener" an einem von TCP/IP 
        // zufaellig zugewiesenen Port. Entsprechend muss das 
        // GUI angepasst werden, damit dort auch der richtige
        // Port angezeigt wird.

        editLPort.setText ("" + sock.getLocalPort ());

        return true;
    }


    // ----------------------------------
    // Es gibt einen eigenen Thread zum Empfang der UDP-Pakete. 
    // Dieser ruft diese Methode auf, damit in das GUI geschrieben wird.

    public void packetReceived (DatagramPacket inp)
    {
        editStatus.setText ("Datagram from " + inp.getAddress ().getHostAddress () + ", port " + inp.getPort () + ", " + inp.getLength () + " byte");
        // Only the first getLength() bytes belong to this datagram, because the buffer is reused
        // between receives.
        String InpStr = new String (inp.getData (), 0, inp.getLength ());
        area.append (InpStr);
    }
}
