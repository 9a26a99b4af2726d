package com.nordedex.utilities;

/**
 * Receives messages of one type.
 */
public abstract class MessageListener<T> {
    /**
     * @return true if the message was handled
     */
    public abstract boolean messageReceived(T message);
}
