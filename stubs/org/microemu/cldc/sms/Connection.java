/*
 * STAND-IN for the SMS network behind JSR-120 (Wireless Messaging API). It replaces
 * org.microemu.cldc.sms.Connection of microemu-jsr-120 2.0.3 (whose open() returns null), which
 * MicroEmulator's Connector loads for "sms://" URLs; it must come before the jsr-120 jar on the
 * class path. System properties (the phone's settings):
 *   myway.sms.number  this phone's own number, e.g. +15555550100
 *   myway.sms.outbox  file that receives every message sent to another number (appended)
 *   myway.sms.inbox   folder watched for incoming message files (*.sms, renamed *.sms.done once read)
 * A message to sms://<own number>:<port> goes to this phone's connection listening on that port.
 * A send to a premium short code (fewer than 9 digits: the premium numbers of the price tables have up to 8) fails with an IOException: billing answers
 * unpaid. A message file is text: header lines "From: <number>" and optionally "Port: <port>" (the
 * listening port it is for; else the lowest open one), a blank line, then the message text.
 * The outbox holds records in the same form with a "To:" header, each ended by a line "--".
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    public static final String NUMBER_PROPERTY = "myway.sms.number";
    public static final String OUTBOX_PROPERTY = "myway.sms.outbox";
    public static final String INBOX_PROPERTY = "myway.sms.inbox";

    /** Open server connections of this phone, by port. */
    private static final Map<Integer, Connection> listening = new TreeMap<Integer, Connection>();
    private static Thread inboxWatcher;

    private String number;      // client mode: the number sent to; null in server mode
    private int port = -1;      // server mode: the port listened on; client mode: target port or -1
    private boolean server;
    private boolean closed;
    private final LinkedList<Message> received = new LinkedList<Message>();
    private MessageListener messageListener;

    public Connection() {
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://")) {
            throw new IllegalArgumentException("Not an sms URL: " + name);
        }
        String rest = name.substring("sms://".length());
        int colon = rest.indexOf(':');
        String host = colon >= 0 ? rest.substring(0, colon) : rest;
        Connection c = new Connection();
        if (colon >= 0) {
            c.port = parsePort(rest.substring(colon + 1));
        }
        if (host.length() == 0) {
            if (c.port < 0) {
                throw new IllegalArgumentException("Server mode needs a port: " + name);
            }
            c.server = true;
            synchronized (listening) {
                if (listening.containsKey(Integer.valueOf(c.port))) {
                    throw new IOException("Port " + c.port + " is already in use");
                }
                listening.put(Integer.valueOf(c.port), c);
                startInboxWatcher();
            }
        } else {
            c.number = host;
        }
        return c;
    }

    private static int parsePort(String s) {
        int end = 0;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        if (end == 0) {
            throw new IllegalArgumentException("Bad port: " + s);
        }
        return Integer.parseInt(s.substring(0, end));
    }

    public Message newMessage(String type) {
        String address = null;
        if (!server) {
            address = "sms://" + number + (port >= 0 ? ":" + port : "");
        }
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (TEXT_MESSAGE.equals(type)) {
            return new Text(address, null);
        }
        if (BINARY_MESSAGE.equals(type)) {
            return new Binary(address, null);
        }
        throw new IllegalArgumentException("Unknown message type: " + type);
    }

    /**
     * Text is always counted at 160 characters for one segment and 153 per part, so text with
     * characters outside the GSM alphabet gives fewer segments here than under JSR-120, which
     * counts such text at 70 and 67.
     */
    public int numberOfSegments(Message msg) {
        int length;
        int perSegment;
        int perPart;
        if (msg instanceof TextMessage) {
            String text = ((TextMessage) msg).getPayloadText();
            length = text == null ? 0 : text.length();
            perSegment = 160;
            perPart = 153;
        } else {
            byte[] data = ((BinaryMessage) msg).getPayloadData();
            length = data == null ? 0 : data.length;
            perSegment = 140;
            perPart = 133;
        }
        if (length <= perSegment) {
            return 1;
        }
        int segments = (length + perPart - 1) / perPart;
        return segments <= 3 ? segments : 0;
    }

    public Message receive() throws IOException, InterruptedIOException {
        if (!server) {
            throw new IOException("receive() needs a server connection (sms://:port)");
        }
        synchronized (received) {
            while (received.isEmpty()) {
                if (closed) {
                    throw new InterruptedIOException("Connection closed");
                }
                try {
                    received.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("Interrupted");
                }
            }
            return received.removeFirst();
        }
    }

    /**
     * Payload length is never checked, so a message that numberOfSegments rates at 0 is still
     * sent; JSR-120 has send throw IllegalArgumentException for a payload over the protocol's
     * maximum.
     */
    public void send(Message msg) throws IOException, InterruptedIOException {
        if (closed) {
            throw new IOException("Connection closed");
        }
        if (msg == null) {
            throw new NullPointerException();
        }
        String address = msg.getAddress();
        if (address == null || !address.startsWith("sms://")) {
            throw new IllegalArgumentException("No sms:// address: " + address);
        }
        String rest = address.substring("sms://".length());
        int colon = rest.indexOf(':');
        String to = colon >= 0 ? rest.substring(0, colon) : rest;
        int toPort = colon >= 0 ? parsePort(rest.substring(colon + 1)) : -1;
        String digits = digits(to);
        if (digits.length() == 0) {
            throw new IllegalArgumentException("No number in " + address);
        }
        if (digits.length() < 9) {
            throw new IOException("Premium short code " + to + ": billing answers unpaid");
        }
        String own = System.getProperty(NUMBER_PROPERTY);
        String from = own != null ? own : "";
        String text = msg instanceof TextMessage ? ((TextMessage) msg).getPayloadText() : null;
        byte[] data = msg instanceof BinaryMessage ? ((BinaryMessage) msg).getPayloadData() : null;
        if (own != null && digits(own).equals(digits)) {
            String sender = "sms://" + from + (server ? ":" + port : "");
            Message copy = text != null || data == null ? (Message) new Text(sender, text) : new Binary(sender, data);
            deliver(copy, toPort);
            return;
        }
        String outbox = System.getProperty(OUTBOX_PROPERTY);
        StringBuilder record = new StringBuilder();
        record.append("To: ").append(address).append('\n');
        record.append("From: ").append(from).append('\n');
        record.append("Date: ").append(utc(new Date())).append('\n');
        if (data != null && text == null) {
            record.append("Binary: ").append(java.util.Base64.getEncoder().encodeToString(data)).append('\n');
        }
        record.append('\n');
        record.append(text != null ? text : "").append('\n');
        record.append("--\n");
        if (outbox == null) {
            System.err.println("SMS stand-in (no " + OUTBOX_PROPERTY + "): sent\n" + record);
            return;
        }
        synchronized (Connection.class) {
            try (Writer w = new OutputStreamWriter(new FileOutputStream(outbox, true), StandardCharsets.UTF_8)) {
                w.write(record.toString());
            }
        }
    }

    /**
     * A closed server connection still takes a listener here, while JSR-120 has setMessageListener
     * throw IOException once the connection is closed.
     */
    public void setMessageListener(MessageListener l) throws IOException {
        if (!server) {
            throw new IOException("A message listener needs a server connection");
        }
        messageListener = l;
    }

    public void close() throws IOException {
        synchronized (listening) {
            if (server && listening.get(Integer.valueOf(port)) == this) {
                listening.remove(Integer.valueOf(port));
            }
        }
        synchronized (received) {
            closed = true;
            received.notifyAll();
        }
    }

    /** Hands a message to the listening connection on port (or the lowest port when port < 0). */
    private static boolean deliver(Message msg, int toPort) {
        Connection target;
        synchronized (listening) {
            if (toPort >= 0) {
                target = listening.get(Integer.valueOf(toPort));
            } else {
                target = listening.isEmpty() ? null : listening.values().iterator().next();
            }
        }
        if (target == null) {
            System.err.println("SMS stand-in: no connection listens on port " + toPort + "; message dropped");
            return false;
        }
        MessageListener l;
        synchronized (target.received) {
            target.received.addLast(msg);
            target.received.notifyAll();
            l = target.messageListener;
        }
        if (l != null) {
            l.notifyIncomingMessage(target);
        }
        return true;
    }

    private static void startInboxWatcher() {
        if (inboxWatcher != null) {
            return;
        }
        inboxWatcher = new Thread("SMS stand-in inbox") {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                    String dir = System.getProperty(INBOX_PROPERTY);
                    File[] files = dir == null ? null : new File(dir).listFiles();
                    if (files == null) {
                        continue;
                    }
                    java.util.Arrays.sort(files);
                    for (File f : files) {
                        if (f.isFile() && f.getName().endsWith(".sms")) {
                            readInboxFile(f);
                        }
                    }
                }
            }
        };
        inboxWatcher.setDaemon(true);
        inboxWatcher.start();
    }

    private static void readInboxFile(File f) {
        String content;
        try {
            content = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
        } catch (IOException e) {
            return;
        }
        String from = "";
        int port = -1;
        int body = content.indexOf("\n\n");
        String header = body >= 0 ? content.substring(0, body) : content;
        String text = body >= 0 ? content.substring(body + 2) : "";
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        for (String line : header.split("\n")) {
            int c = line.indexOf(':');
            if (c < 0) {
                continue;
            }
            String key = line.substring(0, c).trim();
            String value = line.substring(c + 1).trim();
            if (key.equalsIgnoreCase("From")) {
                from = value.startsWith("sms://") ? value.substring(6) : value;
            } else if (key.equalsIgnoreCase("Port")) {
                port = Integer.parseInt(value);
            }
        }
        if (deliver(new Text("sms://" + from, text), port)) {
            f.renameTo(new File(f.getPath() + ".done"));
        }
    }

    private static String digits(String number) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            if (Character.isDigit(number.charAt(i))) {
                b.append(number.charAt(i));
            }
        }
        return b.toString();
    }

    private static String utc(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static class Base implements Message {
        private String address;
        private Date timestamp;

        Base(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        void stamp() {
            timestamp = new Date();
        }
    }

    private static final class Text extends Base implements TextMessage {
        private String text;

        Text(String address, String text) {
            super(address);
            this.text = text;
            if (text != null) {
                stamp();
            }
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    private static final class Binary extends Base implements BinaryMessage {
        private byte[] data;

        Binary(String address, byte[] data) {
            super(address);
            this.data = data;
            if (data != null) {
                stamp();
            }
        }

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }
    }
}
