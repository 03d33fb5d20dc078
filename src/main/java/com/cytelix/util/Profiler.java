package com.cytelix.util;

import java.util.Date;

/**
 * <p>This is a simple profiler class. First construct it (optionally give it a label to differentiate
 * profilers) by passing a String to the constructor. <p> Now send the measure() message
 * to the profiler and the string above, along with the time since construction is echoed
 * to std out.
 */

public class Profiler {
   /** The label String to differentiate profilers */
   private String   msg;
   /** The start time for this profiler */
   private long   startTime;

   /**
    * This is the constructor for a profiler. The param msg is meant to hold a line to differentiate
    * this profiler from others. In the constructor we make note of the time (ms) that the profiler was
    * constructed (created).
    *
    * @param       msg     a label for this profiler
    */
   public Profiler (String msg) {
      this.msg = msg;
      startTime = (new Date()).getTime();
   }

   /**
    * This is the measure message that when received causes the profiler to calculate the time since
    * creation in milli-seconds and echo it to std-out.
    */
   public void measure() {
      long endTime = (new Date()).getTime();
      System.out.println("\t\t"+msg+": duration "+(endTime-startTime)+" ms.");
   }
}
// end Profiler
