// Stand-in for the activation client's OutputHandler (com.nordedex.activation): receives the lines that the
// activation tool writes.
package com.nordedex.activation;

public interface OutputHandler {
    void handleLine(String line);
}
