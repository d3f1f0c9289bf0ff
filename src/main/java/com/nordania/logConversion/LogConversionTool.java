/*
 * Command-line entry point that converts the log file named by the first argument and prints
 * progress and status messages as they arrive. The main thread polls every 10 ms until
 * updateCompletion sets finished to true.
 */
package com.nordania.logConversion;

public class LogConversionTool implements LogConversionEvents {
    public static void main(String [] args){
        if (args.length == 0){
            System.out.println("Need filename as argument");
            
            System.exit(0);
        }
        
        LogConversionTool logConversionTool = new LogConversionTool();
        
        // This instance is passed in to receive the callbacks, and main keeps no reference to the
        // conversion object.
        new LogConversion(args[0], logConversionTool, 16, new float[]{0.0f, 0.0f, 0.0f}, true);
        
        while (!logConversionTool.finished){
            try {Thread.sleep(10);}
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Written by the conversion callback and read by the main loop, so it is volatile.
     */
    private volatile boolean finished = false;

    public LogConversionTool() {
        
    }

    @Override
    public void updatePercentageCompletion(int percentage) {
        System.out.println(percentage + "% Complete");
    }

    @Override
    public void updateStatusMessage(String message) {
        System.out.println(message);
    }

    @Override
    public void updateCompletion(boolean complete) {
        // A call with false leaves the main loop polling, so only a true completion ends the
        // program.
        finished = complete;
    }

}
