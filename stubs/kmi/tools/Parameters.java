package kmi.tools;

import java.util.Properties;

/**
 * Stand-in for the SMARTS host's parameter table (the host program is not
 * served by any registry): name/value pairs, as read from a .properties file.
 */
public class Parameters extends Properties
{
   // Returns the value of the named parameter, or null when absent:
   public String getValue(String nameStr)
   {
      return getProperty(nameStr);
   }

   // Returns the named parameter as an int, or the default when it is absent
   // or not a number:
   public int getInt(String nameStr,int defaultVal)
   {
      try
      {
         return Integer.parseInt(getProperty(nameStr,"").trim());
      }
      catch(NumberFormatException ex)
      {
         return defaultVal;
      }
   }
}
