package com.cytelix.util;

import java.io.File;
import java.security.AccessController;

import sun.security.action.GetPropertyAction;

public class Util {

   // Lock for unique temp file names.
   private static final Object tmpFileLock = new Object();
   private static String tmpDir = null;
   private static long tmpCount = 0;

   /** Returns a literal for a SQL / PL-SQL query in form "'" + in + "'" */
   public static String strLiteral (String in) {
      in = (in != null ? in : "");
      StringBuffer ret = new StringBuffer ("'");
      for (int i=0; i<in.length(); i++) {
         char c = in.charAt(i);
         if (c == '\'') {
            ret.append ("''");
         } else {
            ret.append (c);
         }
      }
      ret.append ('\''); // Last.
      return ret.toString ();
   }

   /** Compresses out the redundant white space within a String. */
   public static String compress (String in) {
      String out = in.replace ('\t', ' ');
      int curPos = 0;
      while (true) {
         int newPos = out.indexOf ("  ", curPos);

         if (newPos < 0) {
            if (curPos == 0) return out;
            curPos = 0;
            continue;
         }
         out = out.substring (0, newPos) + " " + out.substring (newPos + 2);
         curPos = newPos;
      }
   }

   /** Returns the smaller of two non-negative values; if one is negative, returns the other. */
   public static int minPositive (int newVal, int curVal) {
      int ret = -1;

      // If either value is negative, take the other one.
      if (newVal < 0) {
         ret = curVal;
      } else if (curVal < 0) {
         ret = newVal;
      } else {

         // The least positive.
         if (newVal < curVal) {
            ret = newVal;
         } else {
            ret = curVal;
         }
      }
      return ret;
   }

   /** Returns true if input is null or empty string.*/
   public static boolean nullString (String str) {
      return (str == null || str.length() == 0);
   }

   // Name built from the current thread name, time and a count of the names given.
   public static String getTempName (String prefix) {
      String tmpName = "";
      synchronized (tmpFileLock) {
         tmpName = Thread.currentThread().getName() +
            System.currentTimeMillis() + "_" + (tmpCount++);
         tmpName = tmpName.replace ('-', '_').toUpperCase ();
      }
      return prefix + tmpName;
   }

   public static String getTempFileName (String prefix) {
      String tmpName = getTempName (prefix);
      String tmpDir = getTempDir ();
      if (tmpDir != null && !tmpDir.endsWith (File.separator)) {
         tmpDir += File.separator;
      }
      return (tmpDir + tmpName);
   }

   /**
    * Return a directory that is used for temporary files.
    *
    * @return      the directory path
    */
   public static String getTempDir () {
      synchronized (tmpFileLock) {
         if (tmpDir == null) { // Only need to find it once!
            final GetPropertyAction action = new GetPropertyAction ("java.io.tmpdir");
            tmpDir = AccessController.doPrivileged(action);
         }
      }
      return tmpDir;
   }

   /**
    * Return a safe label for any input string
    *
    * @return      the upper-case label
    */
   public static String nameLiteral (String in) {
      StringBuffer ret = new StringBuffer();
      char taboos [] = {
         ' ', '\t', '\n', '\r', '`', '~', '!', '@', '#', '$', '%', '^','&', '*', '(', ')', '-', '=', '+', '\\', '|',
         '[', ']', '{', '}', ';', ':', '\'', '"', '<', '>', ',', '.', '?', '/'};

      char c = in.length () > 0 ? in.charAt (0) : '_';
      if (Character.isLetter (c)) {
         ret.append (c);
      } else {
         ret.append ('_');
      }
      for (int i=1; i<in.length(); i++) {
         c = in.charAt (i);
         boolean replace = false;
         for (int j=0; j<taboos.length; j++) {
            if (taboos [j] == c) {
               replace = true;
               break;
            }
         }
         if (replace) {
            ret.append ('_');
         } else {
            ret.append (c);
         }
      }
      return ret.toString ().toUpperCase ();
   } // nameLiteral

   /**
    * Return true if one is actually changing value from another (or one is null and other is not)
    */
   public static boolean isChanged (Object oldValue, Object newValue) {

      if (oldValue != null && newValue != null) {
         if (oldValue.equals (newValue)) return false;
         return true;
      }

      // True if exactly one is null.
      return (oldValue == null ^ newValue == null);
   } // isChanged

} // end util
