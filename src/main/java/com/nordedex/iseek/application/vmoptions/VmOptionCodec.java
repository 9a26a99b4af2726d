package com.nordedex.iseek.application.vmoptions;

/**
 * Interface that defines a means to convert VM options between String and Java representations.
 * E.g. This is used to convert "-Xmx1600m" to an Integer representing 1600.  Also can convert an Integer 1600
 * to "-Xmx1600M".
 * @param <E> The Java representation that is returned by {@code parse} and formatted with {@code format}
 */
public interface VmOptionCodec<E> {

    /**
     * Parse a representation of a VM option and store it in a Java object.
     * @param str The String form of the VM option
     * @return The java object form of the VM option, or null if {@code str} is not this option
     * @throws com.nordedex.iseek.application.vmoptions.VmOptionsUtils.VmOptionWasMalformedException Exception thrown if the vm option
     * was malformed and could not be parsed
     */
    E parse(String str) throws VmOptionsUtils.VmOptionWasMalformedException;
    
    /**
     * Format a value in Java representation to a String representation of the VM option.
     * @param value the value to format
     * @return The String representation of the Java object
     */
    String format(E value);
}
