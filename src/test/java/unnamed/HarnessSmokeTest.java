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

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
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
        assertEquals("1.0.0", Emulator.midlet.getAppProperty("MIDlet-Version"));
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
    public void bluetoothGpsStandInIsFoundAndStreamsNmea() throws Exception {
        final DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        final Vector found = new Vector();
        final String[] url = new String[1];
        DiscoveryListener l = new DiscoveryListener() {
            public void deviceDiscovered(RemoteDevice d, DeviceClass c) {
                found.addElement(d);
            }
            public synchronized void inquiryCompleted(int type) {
                notifyAll();
            }
            public void servicesDiscovered(int id, ServiceRecord[] r) {
                url[0] = r[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            }
            public synchronized void serviceSearchCompleted(int id, int code) {
                notifyAll();
            }
        };
        synchronized (l) {
            agent.startInquiry(DiscoveryAgent.GIAC, l);
            l.wait(30000);
            RemoteDevice gps = (RemoteDevice) found.elementAt(0);
            assertEquals("MyWay GPS stand-in", gps.getFriendlyName(false));
            agent.searchServices(null, new UUID[] {new UUID(0x1101)}, gps, l);
            l.wait(30000);
        }
        StreamConnection c = (StreamConnection) Connector.open(url[0], Connector.READ_WRITE);
        InputStream in = c.openInputStream();
        StringBuffer line = new StringBuffer();
        for (int ch = in.read(); ch != '\n'; ch = in.read()) {
            line.append((char) ch);
        }
        c.close();
        assertTrue(line.toString(), line.toString().startsWith("$GPRMC,") && line.toString().endsWith("\r"));
    }

    @Test
    public void locationProviderReportsTheSetPositions() throws Exception {
        java.io.File f = java.io.File.createTempFile("positions", ".txt");
        java.nio.file.Files.write(f.toPath(), "60.17,24.94,20,8\n60.18,24.95,20,8\n".getBytes());
        System.setProperty("myway.location.file", f.getPath());
        final Location[] got = new Location[1];
        LocationProvider p = LocationProvider.getInstance(null);
        p.setLocationListener(new LocationListener() {
            public synchronized void locationUpdated(LocationProvider provider, Location location) {
                got[0] = location;
                notifyAll();
            }
            public void providerStateChanged(LocationProvider provider, int state) {
            }
        }, 1, -1, -1);
        long start = System.currentTimeMillis();
        for (int i = 0; i < 50 && got[0] == null; i++) {
            Thread.sleep(100);
        }
        p.setLocationListener(null, -1, -1, -1);
        assertTrue(got[0].isValid());
        assertEquals(60.17, got[0].getQualifiedCoordinates().getLatitude(), 1e-9);
        assertTrue(got[0].getTimestamp() >= start);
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

    @Test
    public void smsNetworkStandInOutboxInboxAndShortCodes() throws Exception {
        MessageConnection server = (MessageConnection) Connector.open("sms://:16998");
        TextMessage m = (TextMessage) server.newMessage(MessageConnection.TEXT_MESSAGE);
        m.setAddress("sms://+15555550199:16381");
        m.setPayloadText("to another phone");
        server.send(m);
        String outbox = new String(java.nio.file.Files.readAllBytes(Emulator.smsOutbox.toPath()), "UTF-8");
        assertTrue(outbox, outbox.contains("To: sms://+15555550199:16381") && outbox.contains("to another phone"));
        m.setAddress("sms://17100");
        try {
            server.send(m);
            org.junit.Assert.fail("a premium short code must not be billed");
        } catch (java.io.IOException expected) {
        }
        Emulator.deliverSms("+15555550123", 16998, "from the network");
        TextMessage r = (TextMessage) server.receive();
        assertEquals("from the network", r.getPayloadText());
        assertEquals("sms://+15555550123", r.getAddress());
        server.close();
    }
}
