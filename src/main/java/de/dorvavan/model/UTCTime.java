/*
 * Decodes a one-byte time-zone setting into a daylight-saving flag and a time-zone code, keeping
 * both the binary and the hex text forms. Instances come only from the two static parsers, which
 * split the eight binary digits the same way. Static tables map each five-bit code to a "UTC±n"
 * label and each label to city names. Static helpers turn labels back into codes and list the
 * labels to offer.
 */
package de.dorvavan.model;

import de.dorvavan.java.util.Util;

import java.util.HashMap;
import java.util.Map;

public class UTCTime
{
   private static final Map<String, String> UTC_MAP = new HashMap<String, String>();
   private static final Map<String, String> CITY_MAP = new HashMap<String, String>();

   private String sommerTime;
   private String timezone;
   private String binFormat;
   private String hexFormat;

   static
   {
      // The first bit of a code is the sign and the other four the magnitude, e.g. "00101" is
      // UTC+5 and "10101" is UTC-5. "10000" and magnitudes above 12 have no entry.
      UTC_MAP.put("00000", "UTC");
      UTC_MAP.put("00001", "UTC+1");
      UTC_MAP.put("00010", "UTC+2");
      UTC_MAP.put("00011", "UTC+3");
      UTC_MAP.put("00100", "UTC+4");
      UTC_MAP.put("00101", "UTC+5");
      UTC_MAP.put("00110", "UTC+6");
      UTC_MAP.put("00111", "UTC+7");
      UTC_MAP.put("01000", "UTC+8");
      UTC_MAP.put("01001", "UTC+9");
      UTC_MAP.put("01010", "UTC+10");
      UTC_MAP.put("01011", "UTC+11");
      UTC_MAP.put("01100", "UTC+12");
      UTC_MAP.put("10001", "UTC-1");
      UTC_MAP.put("10010", "UTC-2");
      UTC_MAP.put("10011", "UTC-3");
      UTC_MAP.put("10100", "UTC-4");
      UTC_MAP.put("10101", "UTC-5");
      UTC_MAP.put("10110", "UTC-6");
      UTC_MAP.put("10111", "UTC-7");
      UTC_MAP.put("11000", "UTC-8");
      UTC_MAP.put("11001", "UTC-9");
      UTC_MAP.put("11010", "UTC-10");
      UTC_MAP.put("11011", "UTC-11");
      UTC_MAP.put("11100", "UTC-12");

      CITY_MAP.put("UTC-1", "Kap Verde, Azoren");
      CITY_MAP.put("UTC-2", "Mittelatlantik");
      CITY_MAP.put("UTC-3", "Montevideo, Greenland, Cayenne, Fortaleza, Buenos Aires, Brasilia");
      CITY_MAP.put("UTC-4", "Santiago, Georgetown, La Paz, Manaus, San Juan, Cuiaba, Atlantic(Kanada), Asuncion");
      CITY_MAP.put("UTC-5", "Indiana(Ost), Eastern Zeit(USA & Kanada), Bogota, Lima, Quito");
      CITY_MAP.put("UTC-6", "Saskatchewan, Mittelamerika, Guadalajara, Mexiko-Stadt, Monterrey, Central Zeit(USA & Kanada)");
      CITY_MAP.put("UTC-7", "Mountain Zeit(USA & Kanada), Chihuahua, La Paz, Mazatlan, Arizona");
      CITY_MAP.put("UTC-8", "Pacific Zeit(USA & Kanada), Niederkalifornien");
      CITY_MAP.put("UTC-9", "Alaska");
      CITY_MAP.put("UTC-10", "Hawaii");
      CITY_MAP.put("UTC-11", "Samoa");
      // UTC-12 has an empty city list.
      CITY_MAP.put("UTC-12", "");
      CITY_MAP.put("UTC", "Dublin, Edinburgh, Lisbon, London");
      CITY_MAP.put("UTC+1",
            "Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna, Prague, Budapest, Brussels, Copenhagen, Madrid, Paris, Warsaw");
      CITY_MAP.put("UTC+2", "Amman, Athens, Bucharest, Istanbul, Helsinki, Kiev, Kairo, Minsk");
      CITY_MAP.put("UTC+3", "Bagdad, Kuwait, Riad, Moskau, St. Petersburg, Wolgograd");
      CITY_MAP.put("UTC+4", "Abu Dhabi, Muskat, Baku, Eriwan, Port Louis, Tiflis");
      CITY_MAP.put("UTC+5", "Islamabad, Karatschi, Jekaterinburg, Taschkent");
      CITY_MAP.put("UTC+6", "Astana, Dakka, Nowosibirsk");
      CITY_MAP.put("UTC+7", "Bangkok, Hanoi, Jakarta, Krasnojarsk");
      CITY_MAP.put("UTC+8", "Irkutsk, Kuala Lumpur, Singapur, Beijing, HongKong, Urumchi, Perth, Taipeh, Ulan-Bator");
      CITY_MAP.put("UTC+9", "Jakutsk, Osaka, Sapporo, Tokio, Seoul");
      CITY_MAP.put("UTC+10", "Brisbane, Sydney, Guam, Hobart, Wladiwostok");
      CITY_MAP.put("UTC+11", "Magadan, Salomonene, Neu-Kaledonien");
      CITY_MAP.put("UTC+12", "Auckland, Wellington, Fidschi");
   }

   /**
    * Labels in ascending offset from UTC-11 to UTC+12; getUTCs returns this array itself, not a
    * copy.
    */
   private static final String[] UTC_LIST =
      { "UTC-11", "UTC-10", "UTC-9", "UTC-8", "UTC-7", "UTC-6", "UTC-5", "UTC-4", "UTC-3", "UTC-2", "UTC-1", "UTC",
            "UTC+1", "UTC+2", "UTC+3", "UTC+4", "UTC+5", "UTC+6", "UTC+7", "UTC+8", "UTC+9", "UTC+10", "UTC+11",
            "UTC+12" };

   /**
    * Private, so instances exist only through parseFromHexString and parseFromBinString.
    */
   private UTCTime()
   {
   }

   /**
    * Reverse lookup by scanning all entries, e.g. "UTC+3" gives "00011". An unknown label gives
    * "11111", a code with no entry in UTC_MAP.
    */
   public static String getBinFromUTC(String utc)
   {
      for (Map.Entry<String, String> entry : UTC_MAP.entrySet())
      {
         if (entry.getValue().equals(utc))
            return entry.getKey();
      }

      return "11111";
   }

   public static String[] getUTCs()
   {
      return UTC_LIST;
   }

   public static String getCityNameFromUTC(String utc)
   {
      // An unknown label gives an empty string instead of null.
      return CITY_MAP.get(utc) == null ? "" : CITY_MAP.get(utc);
   }

   public boolean isDaylightSaving()
   {
      // Only the pattern "001" means daylight saving; every other three-bit value yields false.
      if ("001".equals(sommerTime))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   public String getUTC()
   {
      // Returns null for any five-bit code missing from UTC_MAP.
      return UTC_MAP.get(this.timezone);
   }

   // first 3 bits: daylight saving flag, last 5 bits: timezone code
   public static UTCTime parseFromHexString(String date)
   {
      // Only the length is checked here; null or any length other than 2 throws
      // IllegalArgumentException naming the value.
      if (date != null && date.length() == 2)
      {
         String strBin = Util.convertHexToBinary(date, 8);
         UTCTime utcDate = new UTCTime();
         utcDate.sommerTime = strBin.substring(0, 3);
         utcDate.timezone = strBin.substring(3);
         utcDate.binFormat = strBin;
         utcDate.hexFormat = date;

         return utcDate;
      }
      else
      {
         throw new IllegalArgumentException(date + " format is not correct.");
      }
   }

   public static UTCTime parseFromBinString(String bin)
   {
      // Only the length is checked; digits other than 0 and 1 make Integer.parseInt throw
      // NumberFormatException.
      if (bin != null && bin.length() == 8)
      {
         UTCTime utcDate = new UTCTime();
         utcDate.sommerTime = bin.substring(0, 3);
         utcDate.timezone = bin.substring(3);
         utcDate.binFormat = bin;

         // Example: "00100101" parses to 37, giving hex "25", daylight flag "001" and code "00101"
         // (UTC+5). "00000101" gives 5, then "5", padded to "05". toHexString yields lowercase.
         int i = Integer.parseInt(bin, 2);
         utcDate.hexFormat = Integer.toHexString(i);
         if (utcDate.hexFormat.length() == 1)
         {
            utcDate.hexFormat = "0" + utcDate.hexFormat;
         }
         return utcDate;
      }
      else
      {
         throw new IllegalArgumentException(bin + " format is not correct. It should have 8 bits");
      }
   }

   public String getHexFormat()
   {
      return hexFormat;
   }

   public String getBinFormat()
   {
      return binFormat;
   }
}
