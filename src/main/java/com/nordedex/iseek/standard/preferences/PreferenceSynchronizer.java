/*
 * Applies connection settings to the whole process. applyProxy rewrites the JVM proxy system
 * properties. A default Authenticator, installed once by the static initialiser, hands out the
 * current proxy credentials whenever a proxy asks for them. The setters and the password dialog
 * replace those credentials and the flag held beside them. detectProxyType probes a host and port
 * over plain sockets, first with an HTTP request and then with a SOCKS 5 greeting, and its result
 * fits the type argument of applyProxy. Both settings are volatile statics, so a value set on the
 * UI thread is seen on whichever thread the authenticator runs.
 */
package com.nordedex.iseek.standard.preferences;

import java.awt.Component;
import java.awt.GridLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Puts the connection settings into effect for the whole program: the proxy through the standard Java
 * proxy system properties (read by the default ProxySelector), and the proxy user name and password through
 * an {@link Authenticator} that answers proxy requests only.
 */
public class PreferenceSynchronizer {

    /**
     * Used as both the connect timeout and the read timeout of each probe, so a silent host fails
     * a probe after a few seconds instead of hanging detection.
     */
    static final int DETECT_TIMEOUT_MILLIS = 5000;

    /**
     * Read by the authenticator at each proxy challenge, so a new value takes effect on the next
     * challenge; null means no credentials are offered.
     */
    private static volatile PasswordAuthentication credentials;
    private static volatile boolean bypassLocal;

    static {
        // Runs once, when the class is first used. The authenticator reads the field at challenge
        // time rather than keeping a copy, so it never needs reinstalling.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Challenges from target servers rather than proxies get null here, so the proxy
                // user name and password go only to proxies.
                if (getRequestorType() == RequestorType.PROXY) {
                    return credentials;
                }
                return null;
            }
        });
    }

    public static void setCredentials(PasswordAuthentication proxyCredentials) {
        credentials = proxyCredentials;
    }

    public static PasswordAuthentication getProxyCredentials() {
        return credentials;
    }

    public static void setBypassLocal(boolean bypass) {
        bypassLocal = bypass;
    }

    public static boolean isBypassLocalSelected() {
        return bypassLocal;
    }

    /**
     * Uses this proxy for every later connection of the program.
     * @param type HTTP, SOCKS, or DIRECT / null for no proxy
     */
    public static void applyProxy(Proxy.Type type, String host, int port) {
        // All six properties are cleared first, so switching from HTTP to SOCKS, or to no proxy,
        // leaves no earlier host or port behind.
        String[] all = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "socksProxyHost", "socksProxyPort"};
        for (String property : all) {
            System.clearProperty(property);
        }
        // A null or DIRECT type, or a blank host, ends with every proxy property cleared, which
        // means direct connections.
        if (type == null || type == Proxy.Type.DIRECT || host == null || host.trim().length() == 0) {
            return;
        }
        String portText = Integer.toString(port);
        // An HTTP proxy serves both http and https URLs, so both property pairs get the same
        // trimmed host and port.
        if (type == Proxy.Type.HTTP) {
            System.setProperty("http.proxyHost", host.trim());
            System.setProperty("http.proxyPort", portText);
            System.setProperty("https.proxyHost", host.trim());
            System.setProperty("https.proxyPort", portText);
        } else if (type == Proxy.Type.SOCKS) {
            System.setProperty("socksProxyHost", host.trim());
            System.setProperty("socksProxyPort", portText);
        }
    }

    /**
     * Finds what kind of proxy listens at host:port by talking to it: first as an HTTP proxy, then as a SOCKS 5 proxy.
     * @return HTTP or SOCKS, or DIRECT if it is neither (or can't be reached)
     */
    public static Proxy.Type detectProxyType(String host, int port, Component parent) {
        // A blank host or a port of zero or less answers DIRECT without opening any socket.
        if (host == null || host.trim().length() == 0 || port <= 0) {
            return Proxy.Type.DIRECT;
        }
        // Each probe opens its own connection, so detection makes at most two connections; a host
        // that would pass both probes is reported as HTTP.
        if (answersAsHttpProxy(host.trim(), port)) {
            return Proxy.Type.HTTP;
        }
        if (answersAsSocks5Proxy(host.trim(), port)) {
            return Proxy.Type.SOCKS;
        }
        return Proxy.Type.DIRECT;
    }

    static boolean answersAsHttpProxy(String host, int port) {
        try (Socket socket = new Socket()) {
            // The same timeout covers connecting and each read; an unreachable, refusing or silent
            // host ends in an IOException, which becomes false.
            socket.connect(new InetSocketAddress(host, port), DETECT_TIMEOUT_MILLIS);
            socket.setSoTimeout(DETECT_TIMEOUT_MILLIS);
            OutputStream out = socket.getOutputStream();
            // The request uses an absolute URI, the form a proxy expects; any server whose reply
            // starts with "HTTP/" passes, whether or not it forwards requests.
            out.write(("HEAD http://" + host + ":" + port + "/ HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            byte[] start = new byte[5];
            int read = readFully(socket.getInputStream(), start);
            // Fewer than five bytes before end of stream, or any other five bytes, means not HTTP.
            return read == 5 && new String(start, StandardCharsets.US_ASCII).equals("HTTP/");
        } catch (IOException e) {
            return false;
        }
    }

    static boolean answersAsSocks5Proxy(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), DETECT_TIMEOUT_MILLIS);
            socket.setSoTimeout(DETECT_TIMEOUT_MILLIS);
            OutputStream out = socket.getOutputStream();
            // version 5, one method offered: no authentication
            out.write(new byte[]{5, 1, 0});
            out.flush();
            byte[] reply = new byte[2];
            // A SOCKS 5 server answers the greeting with two bytes, the version and then the
            // chosen method. Only the version byte is checked, so a server that refuses the
            // offered method still counts as SOCKS.
            return readFully(socket.getInputStream(), reply) == 2 && reply[0] == 5;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Loops because one read may return fewer bytes than asked for. It stops early only at end of
     * stream and returns the count actually read, which callers compare with the buffer length.
     */
    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int n = in.read(buffer, total, buffer.length - total);
            if (n < 0) break;
            total += n;
        }
        return total;
    }

    /**
     * Asks for the proxy user name and password, and whether to remember the password.
     */
    public static void showProxyPasswordDialog() {
        // The fields start from the current credentials; with none, both start empty.
        PasswordAuthentication current = credentials;
        JTextField userField = new JTextField(current == null ? "" : current.getUserName(), 20);
        JPasswordField passwordField = new JPasswordField(current == null ? "" : new String(current.getPassword()), 20);
        JCheckBox rememberBox = new JCheckBox("Remember password", bypassLocal);
        JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));
        panel.add(new JLabel("User name:"));
        panel.add(userField);
        panel.add(new JLabel("Password:"));
        panel.add(passwordField);
        panel.add(rememberBox);
        int choice = JOptionPane.showConfirmDialog(null, panel, "Proxy Password", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel, or closing the dialog, leaves the credentials and the flag unchanged.
        if (choice != JOptionPane.OK_OPTION) {
            return;
        }
        String user = userField.getText().trim();
        // A blank user name clears the credentials, so the authenticator then offers none.
        credentials = user.length() == 0 ? null : new PasswordAuthentication(user, passwordField.getPassword());
        bypassLocal = rememberBox.isSelected();
    }
}
