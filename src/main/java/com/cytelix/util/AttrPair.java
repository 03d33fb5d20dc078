package com.cytelix.util;

/**
 * A name and value pair, e.g. an attribute of an XML element.
 */
public class AttrPair {

   private String name;
   private String value;

   public AttrPair (String name, String value) {
      this.name = name;
      this.value = value;
   }

   public String getName () {
      return name;
   }

   public String getValue () {
      return value;
   }
} // end AttrPair
