// Stand-in for the FlexNet Publisher Java client's FlexlmException (com.macrovision.flexlm): a licence
// error with a major and minor error number.
package com.macrovision.flexlm;

public class FlexlmException extends Exception {
    private final int majorErrorNumber;
    private final int minorErrorNumber;

    public FlexlmException(int majorErrorNumber, int minorErrorNumber) {
        super("FlexNet error " + majorErrorNumber + "," + minorErrorNumber);
        this.majorErrorNumber = majorErrorNumber;
        this.minorErrorNumber = minorErrorNumber;
    }

    public String getBasicMessage() {
        return getMessage();
    }
}
