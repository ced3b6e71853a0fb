/*
 * Turns text replies from gateway devices, received as UDP datagrams, into Gateway objects. One
 * shared instance offers two parsers. The first reads a network-settings reply keyed by "D_"
 * prefixes. The second walks a general reply line by line and calls the matching Gateway setter
 * for each key prefix it recognises; it throws AuthErrorException or ErrorException, each carrying
 * an event, for an auth-failure or bare error reply. Lines with no recognised key are skipped, so
 * those Gateway fields stay unset.
 */
package de.dorvavan.message;

import de.dorvavan.exception.AuthErrorException;
import de.dorvavan.exception.ErrorException;
import de.dorvavan.java.services.event.AuthErrorEvent;
import de.dorvavan.java.services.event.GatewayErrorEvent;
import de.dorvavan.java.util.Util;
import de.dorvavan.model.UTCTime;

import java.net.DatagramPacket;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageFactory
{
  private static Log logger = LogFactory.getLog(MessageFactory.class);
  /**
   * Created eagerly when the class loads; getInstance hands every caller this same object.
   */
  private static MessageFactory INSTANCE = new MessageFactory();
  
  public static MessageFactory getInstance()
  {
    return INSTANCE;
  }
  
  public Gateway parserDhcpResponse(DatagramPacket dp)
  {
    // Only the first getLength() bytes are decoded, so leftover bytes in a reused buffer are not
    // read; decoding uses the platform default charset.
    String strMsg = new String(dp.getData(), 0, dp.getLength());
    // All four markers must occur somewhere in the text, in any order; if any is missing the
    // method returns null rather than a partly filled Gateway.
    if (strMsg != null && strMsg.contains("D_IP") && strMsg.contains("D_SN") && strMsg.contains("D_GW") && strMsg.contains("D_DNS"))
    {
        String[] lines = strMsg.split("\n");
        Gateway gateway = new Gateway();
        for (String line : lines)
        {
            // a reply may end its lines with "\r\n"
            line = line.replaceAll("\r$", "");
            line = line.replaceAll("\n", "");

            if (line.indexOf("D_IP:") == 0)
            {
                gateway.setIpAddress(line.substring(5));
            }
            else if (line.indexOf("D_SN:") == 0)
            {
                gateway.setSubMask(line.substring(5));
            }
            else if (line.indexOf("D_GW:") == 0)
            {
                gateway.setGateway(line.substring(5));
            }
            else if (line.indexOf("D_DNS:") == 0)
            {
                gateway.setDnsServer(line.substring(6));
            }

        }
        return gateway;
    }
    else
    {
        return null;
    }   
  }
  
  public Gateway parserGateway(DatagramPacket recvPacket, String msgRecv) throws AuthErrorException, ErrorException
  {
      // A reply shorter than 3 characters makes substring throw StringIndexOutOfBoundsException.
      // For an AUT reply, everything from index 4 on, trimmed, becomes the MAC address carried by
      // the thrown exception.
      if ("AUT".equals(msgRecv.substring(0,3)))
      {
          logger.debug("Auth is error!!");
          AuthErrorEvent authEvent = new AuthErrorEvent(this);
          String strMacAddress = msgRecv.substring(4,msgRecv.length()).trim();
          authEvent.setMacAddress(strMacAddress);
          AuthErrorException authError = new AuthErrorException();
          authError.setAuthErrorEvent(authEvent);
          throw authError;
      }
      
      // Only the exact text "ERR\n" counts as an error; "ERR\r\n" falls through to line parsing
      // and yields an empty Gateway.
      if ("ERR\n".equals(msgRecv))
      {
          GatewayErrorEvent event = new GatewayErrorEvent(this);
          event.setReason("Error occurs!!");
          ErrorException error = new ErrorException();
          error.setErrorEvent(event);
          throw error;
      }
      
      String[] lines = msgRecv.split("\n");
      Gateway gateway = new Gateway();
      for (String line : lines)
      {
          // a reply may end its lines with "\r\n"
          line = line.replaceAll("\r$", "");
          line = line.replaceAll("\n", "");
          // Every test anchors the key at index 0, so "FF:" does not match a "RFF:" line and "ID:"
          // does not match an "EID:" line.
          if (line.indexOf("NAME:") == 0)
          {
              gateway.setName(line.substring(5));
          }
          else if (line.indexOf("IP:") == 0)
          {
              gateway.setIpAddress(line.substring(3));
          }
          else if (line.indexOf("HWV:") == 0)
          {
              gateway.setHwv(line.substring(4));
          }
          else if (line.indexOf("SWV:") == 0)
          {
              gateway.setSWV(line.substring(4));
          }
          else if (line.indexOf("RFV:") == 0)
          {
              gateway.setRFV(line.substring(4));
          }        
          else if (line.indexOf("RFF:") == 0)
          {
              gateway.setRFF(line.substring(4));
          }         
          else if (line.indexOf("SN:") == 0)
          {
              gateway.setSubMask(line.substring(3));
          }
          else if (line.indexOf("GW:") == 0)
          {
              gateway.setGateway(line.substring(3));
          }
          else if (line.indexOf("DNS:") == 0)
          {
              gateway.setDnsServer(line.substring(4));
          }  
          else if (line.indexOf("MAC:") == 0)
          {
              // Any MAC line sets the FW state, even when its length matches neither form below.
              gateway.setGatewayState(Gateway.GatewayState.FW);
              // six raw MAC bytes follow the prefix
              if (line.length() == 10)
              {
                  StringBuilder sbMacAddr = new StringBuilder();
                  String strMacAddr = line.substring(4);
                  for (int i = 0; i < strMacAddr.length(); i++)
                  {
                      char ch = strMacAddr.charAt(i);
                      byte b = (byte)ch;
                      // Each byte becomes two lowercase hex digits plus "-", e.g. bytes 0x00 0x1A
                      // give "00-1a-"; the trailing dash is removed when stored.
                      sbMacAddr.append(String.format("%02x", Util.convertUnsignedByte(b)));
                      sbMacAddr.append("-");
                  }
                  
                  String strMac = sbMacAddr.toString();
                  gateway.setMacAddress(strMac.substring(0, strMac.length() - 1));
                  gateway.setHwv("f1");
                  // This form takes the IP from the datagram's sender address.
                  gateway.setIpAddress(recvPacket.getAddress().getHostAddress());
              }
              // MAC already in text form
              else if (line.length() == 21)
              {
                  // 21 = 4 prefix characters + 17, the length of six hex pairs joined by five
                  // separators; the text is stored unchanged.
                  gateway.setMacAddress(line.substring(4));
                  gateway.setHwv("f8");                  
              }
          }  
          else if (line.indexOf("UPWD:") == 0)
          {
              gateway.setPassword(line.substring(5));
          } 
          else if (line.indexOf("VER:") == 0)
          {
              gateway.setFWVersion(line.substring(4));
          }    
          else if (line.indexOf("TFTP:") == 0)
          {
              gateway.setTftpServer(line.substring(5));
          }
          else if (line.indexOf("DHCP:") == 0)
          {
              String value = line.substring(5);
              // Only the exact uppercase "TRUE" turns DHCP on; "true" or any other value turns it
              // off.
              if ("TRUE".equals(value))
              {
                  gateway.setDhcp(true);
              }
              else
              {
                  gateway.setDhcp(false);
              }
          }   
          else if (line.indexOf("ID:") == 0)
          {
              // raw packet: "ID:" + MAC bytes + hardware version byte + terminator
              StringBuilder sbMacAddr = new StringBuilder();
              // Reads the raw packet bytes instead of the decoded line. Bytes from index 3 (after
              // "ID:") up to length-3 form the MAC. Of the last two bytes, the first is the
              // hardware version and the second the terminator. For an 11-byte packet, indices
              // 3..8 give six MAC bytes and index 9 the version.
              byte[] data = Arrays.copyOf(recvPacket.getData(), recvPacket.getLength());
              for (int i = 3; i < data.length-2; i++)
              {
                  String hexValue = Integer.toHexString(Util.convertUnsignedByte(data[i]));
                  // Pads a single hex digit, e.g. 0x0A gives "0a".
                  if (hexValue.length() == 1)
                      hexValue = "0" + hexValue;
                  sbMacAddr.append(hexValue);
                  sbMacAddr.append("-");
              }      
              short hwVersion = Util.convertUnsignedByte(data[data.length -2]);
              
              String strMac = sbMacAddr.toString();
              // If no bytes lie between the prefix and the last two, strMac is empty and
              // substring(0, -1) throws StringIndexOutOfBoundsException.
              gateway.setMacAddress(strMac.substring(0, strMac.length() - 1));
              // Not padded, e.g. version byte 0x0F is stored as "f".
              gateway.setHwv(Integer.toHexString(hwVersion));
              gateway.setIpAddress(recvPacket.getAddress().getHostAddress());
              gateway.setGatewayState(Gateway.GatewayState.BL);
          }    
          else if (line.indexOf("RFM:") == 0)
          {
              // The raw code is kept in the RFM field as well as mapped to a mode. "01" is
              // compared case-sensitively, the other codes ignoring case. Any other value,
              // including an empty one, maps to FREE_CONTROL.
              String val = line.substring("RFM:".length());
              gateway.RFM = val;
              if ("01".equals(val))
              {
                  gateway.setRf868Mode(Gateway.RF868Mode.STANDARD);
              }
              else if ("0D".equalsIgnoreCase(val))
              {
                  gateway.setRf868Mode(Gateway.RF868Mode.HOMEMATIC);
              }
              else if ("13".equalsIgnoreCase(val))
              {
                  gateway.setRf868Mode(Gateway.RF868Mode.FS20);
              }
              else if ("14".equalsIgnoreCase(val))
              {
                  gateway.setRf868Mode(Gateway.RF868Mode.KOPP);
              }
              else if ("15".equalsIgnoreCase(val))
              {
                  gateway.setRf868Mode(Gateway.RF868Mode.ABUS);
              }
              else
              {
                  gateway.setRf868Mode(Gateway.RF868Mode.FREE_CONTROL);
              }
          }    
          else if (line.indexOf("TZ:") == 0)
          {
              String val = line.substring("TZ:".length());
              // The raw value is stored before parsing. A value that is not exactly two characters
              // makes parseFromHexString throw IllegalArgumentException, which leaves this method
              // uncaught.
              gateway.TZ = val;
              UTCTime utcTime = UTCTime.parseFromHexString(val);
              gateway.setUTCTime(utcTime);
          } 
          else if (line.indexOf("EID:") == 0)
          {
              String val = line.substring("EID:".length());
              gateway.setEid(val);
          }
          else if (line.indexOf("FF:") == 0)
          {
              String val = line.substring("FF:".length());
              gateway.setFf(val);
          }
      }
      
      // When no exception is thrown, a Gateway is always returned, even if no line matched.
      return gateway;
  }
}
