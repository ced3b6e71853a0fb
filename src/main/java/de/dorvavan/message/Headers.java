/*
 * Collects prefix strings, each a short name followed by a colon, together with a line separator
 * and the SET prefix. The constructor is private, so the class only holds constants and is never
 * instantiated.
 */
package de.dorvavan.message;

public class Headers {

	public final static  String ID = "ID:";
	public final static String AUTH_HEADER = "AUTH:";
	public final static String VERSION_HEADER = "VER:";
	public final static String DHCP_HEADER = "DHCP:";
	public final static String MAC_HEADER = "MAC:";
	public final static String DNS_HEADER = "DNS:";
	public final static String GATEWAY_HEADER = "GW:";
	public final static String SUBNET_HEADER = "SN:";
	public final static String IP_HEADER = "IP:";
	public final static String NAME_HEADER = "NAME:";
	public final static String ADMIN_PASSWORD_HEADER = "APWD:";
	public final static String USER_PASSWORD_HEADER = "UPWD:";
	public final static String UPD_HEADER = "UPD:";
	public final static String TFTP_SERVER_HEADER = "TFTP:";
	public final static String RFM_HEADER = "RFM:";
	public final static String TIMEZONE_HEADER = "TZ:";
	public final static String EXTENDER_ID_HEADER = "EID:";
	public final static String FF_HEADER = "FF:";
	public final static String HWV_HEADER = "HWV:";
	public final static String SWV_HEADER = "SWV:";
	public final static String RFV_HEADER = "RFV:";
	public final static String RFF_HEADER = "RFF:";
		
	/**
	 * A single line feed, the same character that ends GetMessage's header.
	 */
	public final static String NEW_LINE = "\n";
	public final static String SET_HEADER = "SET:";
	
	
	private Headers(){}
}
