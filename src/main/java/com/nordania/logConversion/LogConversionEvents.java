/*
 * Callbacks through which a log conversion reports its percentage, status text and completion.
 */
package com.nordania.logConversion;

public interface LogConversionEvents {
    public void updatePercentageCompletion(int percentage);

    public void updateStatusMessage(String message);

    public void updateCompletion(boolean complete);
}
