package unnamed;

import com.nordedex.utilities.MessageListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Allows the sending / receiving of messages using multicast UDP.
 */
final class MulticastMessenger {
    /** The group licensed copies talk on; the setting "iseek.multicastGroup" points runs and tests at this machine. */
    public static final String GROUP_ADDRESS = System.getProperty("iseek.multicastGroup", "230.42.23.1");
    public static final int PORT = 9017;
    public static final int BUFFER_SIZE = 512;

    private static final int TIMEOUT_MS = 20000;
    private static final String SEPARATOR = ":";

    private InetAddress group;
    private MulticastSocket socket;
    private static final AtomicBoolean created = new AtomicBoolean(false);
    private final String instanceId;

    /**
     * The only way to obtain an instance of MulticastMessenger.
     *
     * @param messageListener to be informed of messages received.
     * @param instanceId an instance id used to distinguish Geneious instances from one another
     * @return a new MulticastMessenger
     */
    public static synchronized MulticastMessenger create(MessageListener<Message> messageListener, String instanceId) {
        if(instanceId.contains(SEPARATOR)) {
            throw new IllegalArgumentException(instanceId + " contains " + SEPARATOR + ", which it must not do.");
        }
        synchronized (created) {
            if(!created.get()) {
                created.set(true);
            }            

            return new MulticastMessenger(messageListener, instanceId);
        }
    }

    /**
     * No longer needed - close connections and allow to be garbage collected.
     */
    public void close() {
        synchronized (created) {
            try {
                created.set(false);
                if(socket != null) {
                    socket.leaveGroup(group);
                    socket = null;
                }
                group = null;
            } catch(IOException e) {
            }
        }
    }

    private MulticastMessenger(MessageListener<Message> messageListener, String instanceId) {
        this.instanceId = instanceId;

        try {
            group = InetAddress.getByName(GROUP_ADDRESS);
        } catch (UnknownHostException e) {
            DebugLog.warn("Could not obtain multicast group: " + e.getMessage());
        }
        try {
            socket = new MulticastSocket(PORT);
            socket.setSoTimeout(10000);
            socket.joinGroup(group);
        } catch (IOException e) {
            DebugLog.warn("Could not get multicast socket: " + e.getMessage());
        }
        if(group != null && socket != null) {
            DebugLog.info("Starting read thread");
            createReaderThread(socket, messageListener).start();
        }
    }

    static class Message {
        final String data;
        final String instanceId;

        Message(String data, String instanceId) {
            this.data = data;
            this.instanceId = instanceId;
        }

        public String toString() {
            return "data: " + data + " instance id: " + instanceId;
        }
    }
    
    private Thread createReaderThread(final MulticastSocket socket, final MessageListener<Message> listener) {
        return new Thread("Multicast Reader") {
            private static final int MAX_FAILURES = 30;
            public void run() {
                if(socket == null) {
                    DebugLog.warn("Could not multicast: group/socket not initialised");
                }

                int failCount = 0;

                while(failCount < MAX_FAILURES) {
                    try {
                        byte[] buf = new byte[BUFFER_SIZE];
                        DatagramPacket recv = new DatagramPacket(buf, buf.length);
                        socket.receive(recv);
                        String text = new String(recv.getData()).substring(0, recv.getLength());
                        int separatorIndex = text.indexOf(SEPARATOR);
                        if(separatorIndex >= 0 && separatorIndex+1 < text.length()) {
                            // format is: <instance id>:<message>
                            String instanceId = text.substring(0, separatorIndex);
                            String message = text.substring(separatorIndex+1);
                            if(!instanceId.equals(MulticastMessenger.this.instanceId)) { // it may be a message from us.
                                listener.messageReceived(new Message(message, instanceId));
                            }
                        }
                        failCount = 0;
                    } catch (SocketTimeoutException e) {
                        try {
                            DebugLog.info("Multicast Socket timed out...");
                            Thread.sleep(TIMEOUT_MS);    // avoid tight spinning!
                        } catch (InterruptedException e1) {
                            //next time round we'll see if we can call socket.receive()
                        }
                    } catch(Throwable e) {
                        try {
                            DebugLog.warn("Exception in read thread: " + e);
                            e.printStackTrace();
                            failCount++;
                            Thread.sleep(TIMEOUT_MS);    // avoid tight spinning!
                        } catch (InterruptedException e1) {
                            //next time round we'll see if we can call socket.receive()
                        }
                    }
                }
                DebugLog.warn("> " + MAX_FAILURES + " successive failures - giving up.");
            }
        };
    }

    /**
     * Attempts to send a message over a multicast UDP socket.
     *
     * @param message message to send
     * @return true if successful. (N.B. success is defined as the message finding its way into the OS buffer, delivery not guaranteed).
     */
    public boolean send(String message) {
        boolean success = false;
        MulticastSocket localSocket = socket;
        if(group != null && localSocket != null) {
            message = instanceId + ":" + message; // add the unique id to the message.
            DatagramPacket packet = new DatagramPacket(message.getBytes(), message.length(), group, PORT);
            DebugLog.info("Sending: " + message);
            try {
                localSocket.send(packet);
                success = true;
            } catch (IOException e) {
                DebugLog.warn("Failed to send multicast packet: " + e);
            }
        } else {
            DebugLog.warn("group/socket is null");
        }
        return success;
    }
}
