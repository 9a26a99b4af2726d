package com.nordedex.geneious.common;

/**
 * Type of the running build.
 */
public class BuildType {
    public static boolean isDevelopment() {
        return ProductInfo.isDevelopment();
    }
}
