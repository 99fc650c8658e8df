package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/** Proof that the harness runs MIDlet code in-process; the project's real tests come later. */
public class HarnessSmokeTest {

    @BeforeClass
    public static void phone() throws Exception {
        Emulator.start();
    }

    @Test
    public void digestIsSha1InBase64() throws Exception {
        String s = "24.9560.15MAC_SECRET" + Emulator.IMEI;
        String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8")));
        assertEquals(expected, Digest.sha1Base64(s));
    }

    @Test
    public void licenseStoreCipherRoundTripKeepsTail() {
        LicenseStore.setKey("0123456789abcdef".getBytes());
        byte[] plain = "twenty-one bytes long".getBytes();
        byte[] coded = LicenseStore.encrypt(plain);
        assertEquals(plain.length, coded.length);
        assertEquals(plain[20], coded[20]);
        assertArrayEquals(plain, LicenseStore.decrypt(coded));
    }

    @Test
    public void recordStoreAndDisplayWork() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("HarnessSmoke", true);
        int id = rs.addRecord(new byte[] {1, 2, 3}, 0, 3);
        assertArrayEquals(new byte[] {1, 2, 3}, rs.getRecord(id));
        rs.closeRecordStore();
        Canvas c = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        Emulator.display().setCurrent(c);
        assertTrue(c.getWidth() > 0 && c.getHeight() > 0);
    }

    @Test
    public void fileRootsAreWritable() throws Exception {
        Enumeration roots = FileSystemRegistry.listRoots();
        assertTrue(roots.hasMoreElements());
        FileConnection fc = (FileConnection) Connector.open("file:///E:/smoke.txt");
        if (!fc.exists()) {
            fc.create();
        }
        OutputStream out = fc.openOutputStream();
        out.write("hello".getBytes());
        out.close();
        fc.close();
        assertTrue(new java.io.File(Emulator.fileRoot, "E:/smoke.txt").length() == 5);
    }

    @Test
    public void mapServerStandInAnswersThroughProxy() throws Exception {
        HttpConnection c = HttpLayer.openGet("http://203.0.113.10:8087/MapSvr/default.do?AppName=MyWayOutdoor&Action=1"
                + "&Lon=24.95&Lat=60.15&ThemeID=1&LayerID=0&ScaleMin=50000&ScaleMax=100000&TEA=0&verKey=x", "image/png");
        assertEquals("image/png", c.getHeaderField("content-type"));
        assertEquals("A", c.getHeaderField("themeid"));
        InputStream in = HttpLayer.openInputStream2(c);
        byte[] png = new byte[Integer.parseInt(c.getHeaderField("Content-Length"))];
        new DataInputStream(in).readFully(png);
        HttpLayer.closeConnection(c);
        assertEquals('P', png[1]);
    }

    @Test
    public void smsToOwnNumberIsReceived() throws Exception {
        MessageConnection server = (MessageConnection) Connector.open("sms://:16999");
        MessageConnection client = (MessageConnection) Connector.open("sms://" + Emulator.OWN_NUMBER + ":16999");
        TextMessage m = (TextMessage) client.newMessage(MessageConnection.TEXT_MESSAGE);
        m.setPayloadText("ping");
        client.send(m);
        TextMessage r = (TextMessage) server.receive();
        assertEquals("ping", r.getPayloadText());
        assertNotNull(r.getAddress());
        client.close();
        server.close();
    }
}
