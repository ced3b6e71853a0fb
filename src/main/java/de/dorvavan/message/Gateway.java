/*
 * Models one network device as a mutable bean whose version strings and feature flags drive a set
 * of derived capability queries. getGatewayRevision maps hwv to a revision, and for f3 it also
 * uses swv and the firmware version. getGatewayVersion, the LED checks and the Kopp check all
 * switch on that revision. The feature-flag tests convert ff with Util.convertHexToBinary and read
 * one character position each. Several checks chain these tests, so sensor mode, time zone and the
 * version text all depend on isSupportExtender. Equality and hashing use only the MAC address,
 * ignoring case.
 */
package de.dorvavan.message;

import de.dorvavan.java.util.Util;
import de.dorvavan.model.UTCTime;

import java.net.DatagramSocket;
import java.net.InetAddress;

public class Gateway implements Cloneable {
	public enum GatewayRevision {
		V1, V2, V2S, V2SE, V3, V4, V_4, V_4_2, V_4_2_PLUS, INTERNORM, SIEGENIA, INTERNORM_V4_2, SIEGENIA_V4_2_PLUS, TEST, UNKNOWN
	}

	public enum FWVersionType {
		RELEASE, BETA, EXPERIMENT
	}

	/**
	 * Each mode carries a fixed two-character code that stringValue returns.
	 */
	public static enum RF868Mode {
		STANDARD("01"), FREE_CONTROL("03"), HOMEMATIC("0D"), FS20("13"), KOPP(
				"14"), ABUS("15");

		private final String strVal;

		private RF868Mode(String val) {
			strVal = val;

		}

		public String stringValue() {
			return strVal;
		}

	}

	public static enum GatewayState {
		FW, BL
	}

	public static enum RFfrequency {
		NULL, F433, F868, BOTH
	}

	/**
	 * ON and WHITE share code 05. resolveString matches the constant name ignoring case, so white
	 * gives WHITE, and an unknown or null name gives null.
	 */
	public static enum GatewayLedColor {
		ON("05"), OFF("00"), WHITE("05"), RED("01"), GREEN("03"), BLUE("02"), YELLOW(
				"04"), CYAN("07"), PURPLE("06");

		private final String strVal;

		private GatewayLedColor(String val) {
			strVal = val;
		}

		public String stringValue() {
			return strVal;
		}

		public static GatewayLedColor resolveString(String value) {
			for (GatewayLedColor item : GatewayLedColor.values()) {
				if (item.name().equalsIgnoreCase(value)) {
					return item;
				}
			}
			return null;
		}
	}

	public static enum GatewayKoppFreq {
		F00("00"), F01("01"), F02("02"), F03("03"), F04("04"), F05("05"), F06(
				"06"), F07("07");

		private final String strVal;

		private GatewayKoppFreq(String val) {
			strVal = val;
		}

		public String stringValue() {
			return strVal;
		}

		/**
		 * Matches by constant name, not by code: f03 gives F03, while 03 gives null.
		 */
		public static GatewayKoppFreq resolveString(String value) {
			for (GatewayKoppFreq item : GatewayKoppFreq.values()) {
				if (item.name().equalsIgnoreCase(value)) {
					return item;
				}
			}
			return null;
		}

		/**
		 * Returns the codes, not the names, in declaration order, from 00 through 07.
		 */
		public static String[] toStringArray() {
			String[] ret = new String[GatewayKoppFreq.values().length];
			int i = 0;
			for (GatewayKoppFreq item : GatewayKoppFreq.values()) {
				ret[i] = item.strVal;
				i++;
			}

			return ret;
		}
	}

	/**
	 * Public raw values with no accessors and no checks.
	 */
	public String RFM;
	public String TZ;
	private FWVersionType fwVersionType;
	private String eid = ""; // extender ID
	private String ff = ""; // feature flags
	private RF868Mode rf868Mode;
	private GatewayState gatewayState;
	private String adminPassword = "";
	private String hwv = "";
	private String swv;
	private String rfv;
	private String rff;

	private String name = "";
	private String uPassword = "";
	private String ipAddress = "0.0.0.0";

	private String subMask = "0.0.0.0";

	private String macAddress;
	private String gateway = "0.0.0.0";
	private String dnsServer = "0.0.0.0";

	private String tftpServer = "0.0.0.0";
	private boolean dhcp = false;
	/**
	 * The default n.a. splits into only two parts, so isSupportDhcpAndAdvanced stays false until a
	 * real firmware version is set.
	 */
	private String version = "n.a.";
	private RFfrequency rfConfig;
	private InetAddress bindAddress;
	private UTCTime utcTime;
	private String keeLoqID;

	/**
	 * Set only through setIncomeSocket, which also records bindAddress.
	 */
	private DatagramSocket incomeSocket;
	public void setUTCTime(UTCTime time){
		this.utcTime = time;
	}
	public UTCTime getUTCTime(){
		return utcTime;
	}
	
	public void setKeeLoqID(String keeloqID){
		this.keeLoqID = keeloqID;
	}
	
	public String getKeeLoqID(){
		return keeLoqID;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return uPassword;
	}

	public void setPassword(String password) {
		this.uPassword = password;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getSubMask() {
		return subMask;
	}

	public void setSubMask(String subMask) {
		this.subMask = subMask;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getDnsServer() {
		return dnsServer;
	}

	public void setDnsServer(String dnsServer) {
		this.dnsServer = dnsServer;
	}

	public void setDhcp(boolean dhcp) {
		this.dhcp = dhcp;
	}

	public boolean isDhcp() {
		return dhcp;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// lower-cased to stay consistent with the case-insensitive equals
		result = prime * result
				+ ((macAddress == null) ? 0 : macAddress.toLowerCase().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Two instances are equal when both MACs are null or when they match ignoring case. Every
		// other field is ignored, so an updated copy of the same device compares equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Gateway other = (Gateway) obj;
		if (macAddress == null) {
			if (other.macAddress != null)
				return false;
		} else if (!macAddress.equalsIgnoreCase(other.macAddress))
			return false;
		return true;
	}

	public void setFWVersion(String version) {
		this.version = version;
	}

	public String getFWVersion() {
		return this.version;
	}

	public void setTftpServer(String tftpServer) {
		this.tftpServer = tftpServer;
	}

	public String getTftpServer() {
		return tftpServer;
	}

	@Override
	public String toString() {
		// An empty name gives n.a., while a null name is returned as null.
		if (("").equals(name)) {
			return "n.a.";
		}
		return name;
	}

	/*
	 * Maps the hardware version (and for F3 also the software version) to a
	 * gateway revision.
	 */
	public GatewayRevision getGatewayRevision() {
		// For example, hwv F3 with firmware 2.1.2 gives V3 whatever swv holds, but F3 with
		// firmware 2.2.0 and swv f8 gives V_4.
		if ("".equals(hwv)) {
			return GatewayRevision.V1;
		} else if ("f8".equalsIgnoreCase(hwv)) {
			return GatewayRevision.V1;
		} else if ("f1".equalsIgnoreCase(hwv)) {
			return GatewayRevision.V2;
		} else if ("f2".equalsIgnoreCase(hwv)) {
			return GatewayRevision.V2S;
		} else if ("f3".equalsIgnoreCase(hwv)) {
			// v3 hwv
			if (version.equalsIgnoreCase("2.1.2")) {
				return GatewayRevision.V3;
			}

			// On f3 hardware, a missing or empty swv, or swv f0, falls back to V2.
			if (swv == null || swv.length() <= 0
					|| swv.equalsIgnoreCase("f0")) {
				return GatewayRevision.V2;
			} else if (swv.equalsIgnoreCase("f2")) {
				return GatewayRevision.SIEGENIA;
			} else if (swv.equalsIgnoreCase("f3") || swv.equalsIgnoreCase("f6")) {
				return GatewayRevision.V3;
			} else if (swv.equalsIgnoreCase("f8")) {
				return GatewayRevision.V_4;
			} else if (swv.equalsIgnoreCase("f5")) {
				return GatewayRevision.INTERNORM;
			} else {
				return GatewayRevision.UNKNOWN;
			}
		} else if ("f6".equalsIgnoreCase(hwv)) {
			return GatewayRevision.V4;
		} else if ("f5".equalsIgnoreCase(hwv)) {
			return GatewayRevision.TEST;
		} else if ("f4".equalsIgnoreCase(hwv)) {
			return GatewayRevision.V2SE;
		} else if ("2".equalsIgnoreCase(this.hwv)) {
			return GatewayRevision.V2;
		}
		else if ("f9".equalsIgnoreCase(hwv)) {
			return GatewayRevision.V_4_2;
		}
		else if ("fa".equalsIgnoreCase(hwv)) {
			return GatewayRevision.V_4_2_PLUS;
		}
		// Internorm Special Hardware for 4.2
		else if ("fb".equalsIgnoreCase(hwv)) {
			return GatewayRevision.INTERNORM_V4_2;
		}
		// Siegenia Special Hardware for 4.2 Plus
		else if ("fc".equalsIgnoreCase(hwv)) {
			return GatewayRevision.SIEGENIA_V4_2_PLUS;
		} else {
			return GatewayRevision.UNKNOWN;
		}
	}

	public void setHwv(String hwv) {
		this.hwv = hwv;
	}

	public String getHwv() {
		// Normalises the two values that getGatewayRevision treats like f8 and f1. The raw field
		// is unchanged, and the capability checks read that raw field directly.
		if (hwv.equals("")) {
			return "f8";
		}
		if (hwv.equals("2")) {
			return "f1";
		}
		return hwv;
	}

	public String getSWV() {
		// Only for F3 hardware on firmware 2.1.2, an absent swv (null, empty or the literal text
		// null) is reported as F3. getRFV defaults to 0101 and getRFF to 0001 under the same rule.
		if (this.hwv.equalsIgnoreCase("F3")
				&& version.equalsIgnoreCase("2.1.2")) {
			if (swv == null || swv.length() <= 0
					|| swv.equalsIgnoreCase("null")) {
				return "F3";
			} else {
				return swv;
			}
		}
		return swv;
	}

	public void setSWV(String swv) {
		this.swv = swv;
	}

	public String getRFV() {
		if (this.hwv.equalsIgnoreCase("F3")
				&& version.equalsIgnoreCase("2.1.2")) {
			if (rfv == null || rfv.length() <= 0 || rfv.equalsIgnoreCase("null")) {
				return "0101";
			} else {
				return rfv;
			}
		}
		return rfv;
	}

	public void setRFV(String rfv) {
		this.rfv = rfv;
	}

	public String getRFF() {
		if (this.hwv.equalsIgnoreCase("F3")
				&& version.equalsIgnoreCase("2.1.2")) {
			if (rff == null || rff.length() <= 0 || rff.equalsIgnoreCase("null")) {
				return "0001";
			} else {
				return rff;
			}
		}

		return rff;
	}

	public void setRFF(String rff) {
		this.rff = rff;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setGatewayState(GatewayState gatewayState) {
		this.gatewayState = gatewayState;
	}

	public GatewayState getGatewayState() {
		return this.gatewayState;
	}

	public void setRFfrequency(RFfrequency rfConfig) {
		this.rfConfig = rfConfig;
	}

	public RFfrequency getRFfrequency() {
		return this.rfConfig;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void setFwVersionType(FWVersionType fwVersion) {
		this.fwVersionType = fwVersion;
	}

	public FWVersionType getFwVersionType() {
		return this.fwVersionType;
	}

	public void setRf868Mode(RF868Mode rf868Mode) {
		this.rf868Mode = rf868Mode;
	}

	public RF868Mode getRf868Mode() {
		return this.rf868Mode;
	}

	// true for firmware versions of the form major.minor.patch with major 2..10
	public boolean isSupportDhcpAndAdvanced() {
		// For example, 2.5.0 splits into three parts with major 2, giving true, while 1.9.9 gives
		// false and a non-numeric major also gives false.
		String[] vers = version.split("\\.");
		if (vers.length != 3) {
			return false;
		} else {
			try {
				int major = Integer.parseInt(vers[0]);
				if (major < 2 || major > 10) {
					return false;
				} else {
					return true;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
	}

	public boolean isReachable() {
		// Waits at most 2000 ms for a reply. Any exception, such as a name that cannot be
		// resolved, counts as unreachable.
		try {
			InetAddress addr = InetAddress.getByName(ipAddress);
			if (addr.isReachable(2000)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

	}

	public void setFf(String ff) {
		this.ff = ff;
	}

	public String getFf() {
		return ff;
	}

	public void setEid(String eid) {
		this.eid = eid;
	}

	public String getEid() {
		return eid;
	}

	public boolean isSupportExtender() {
		// Order matters: an empty ff gives false before the f4 rule is reached, so f4 hardware
		// without flags is not treated as an extender. IR-only devices always count as extenders.
		if ("".equals(ff)) {
			return false;
		} else if (hwv != null && hwv.equalsIgnoreCase("f3") && swv != null
				&& swv.equalsIgnoreCase("f5")) {
			return false;
		} else if (hwv != null && hwv.equalsIgnoreCase("f4")) {
			return true;
		} else if (isIROnly()) {
			return true;
		}

		try {
			// Character index 6 of the converted flags marks extender support. A conversion
			// failure means no support.
			String bin = Util.convertHexToBinary(ff, 8);
			char bitChar = bin.charAt(6);

			if (bitChar != '1') {
				return false;
			} else {
				return true;
			}
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Any device that counts as an extender, apart from f4 hardware, loses sensor mode, so the
	 * result also depends on ff.
	 */
	public boolean isSupportSensorMode() {

		if (hwv != null && hwv.equalsIgnoreCase("f3") && swv != null
				&& swv.equalsIgnoreCase("f5")) {
			// not support sensor mode
			return false;
		} else if (hwv != null && hwv.equalsIgnoreCase("f4")) {
			// Support sensor mode
			return true;
		} else if (isIROnly()) {
			// not support sensor mode
			return false;
		} else if (isSupportExtender()) {
			// not support sensor mode
			return false;
		} else {
			return true;
		}
	}

	public boolean isSupportBandO() {
		if ("".equals(ff)) {
			return false;
		} else {
			try {
				String bin = Util.convertHexToBinary(ff, 8);
				// Character index 7 marks B&O support.
				char bitChar = bin.charAt(7);

				if (bitChar != '1') {
					return false;
				} else {
					return true;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
	}

	public boolean isIROnly() {
		if ("".equals(ff)) {
			return false;
		} else {
			try {
				String bin = Util.convertHexToBinary(ff, 8);
				// Character index 5 marks an IR-only device.
				char bitChar = bin.charAt(5);

				if (bitChar != '1') {
					return false;
				} else {
					return true;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
	}

	public boolean isRFOnly() {
		if ("".equals(ff)) {
			return false;
		} else {
			try {
				String bin = Util.convertHexToBinary(ff, 8);
				// Character index 4 marks an RF-only device.
				char bitChar = bin.charAt(4);

				if (bitChar != '1') {
					return false;
				} else {
					return true;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
	}

	// only F1, F3 and F6 hardware with feature flags set (and SWV other than F8)
	public boolean isSupportFeatureFlag() {

		if (hwv != null && (hwv.toLowerCase().equals("f1")
				|| hwv.toLowerCase().equals("f3")
				|| hwv.toLowerCase().equals("f6"))) {
			// Both null and empty flags count as absent here.
			if (ff != null && !ff.equals("")) {
				if ((swv != null && swv.equalsIgnoreCase("f8"))) {
					return false;
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Extenders and V1 devices are excluded first, and the rest follow the firmware major-version
	 * rule.
	 */
	public boolean isSupportTimeZone() {
		if (isSupportExtender()) {
			return false;
		} else if (getGatewayRevision() == GatewayRevision.V1) {
			return false;
		} else {
			if (isSupportDhcpAndAdvanced()) {
				return true;
			} else {
				return false;
			}
		}
	}

	public InetAddress getBindAddress() {
		return bindAddress;
	}

	/**
	 * The socket must be non-null. bindAddress captures its local address at this moment.
	 */
	public void setIncomeSocket(DatagramSocket broadcastSocket) {
		bindAddress = broadcastSocket.getLocalAddress();
		this.incomeSocket = broadcastSocket;
	}

	public DatagramSocket getIncomeSocket() {
		return incomeSocket;
	}

	public boolean isSupportEasysetup() {
		// compare the version 2.0.5
		int result = Util.compareRevision(getFWVersion(), "2.0.5");
		if (result >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * f4 hardware is excluded before the firmware is compared against 2.0.8.
	 */
	public boolean supportedEEPROMBackup() {
		// F4 do not support
		if (hwv.toLowerCase().equals("f4")) {
			return false;
		}

		// compare the version 2.0.8
		int result = Util.compareRevision(getFWVersion(), "2.0.8");
		if (result >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requires an RF chip as well as firmware at or above 2.5.0.
	 */
	public boolean supportedRFEEPROMBackup() {

		if (!isSupportRFChip()) {
			return false;
		}

		// compare the version 2.5.0
		int result = Util.compareRevision(getFWVersion(), "2.5.0");
		if (result >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * V2 and V3 get composed text from buildGatewayVersionDetail and V2SE from the F4 builder. The
	 * remaining revisions map to fixed labels, and both V_4 and V_4_2 read Gateway V4.
	 */
	public String getGatewayVersion() {
		GatewayRevision revision = getGatewayRevision();

		switch (revision) {
		case V1: {
			return "Gateway V1";
		}
		case V2: {
			return buildGatewayVersionDetail("V2");
		}
		case V2S: {
			return "SIEGENIA-AUBI Gateway";
		}
		case V2SE: {
			return buildF4GatewayVersionDetail("V2SE");
		}
		case V3: {
			return buildGatewayVersionDetail("V3");
		}
		case V4: {
			return "M-Bus Gateway";
		}
		case V_4: {
			return "Gateway V4";
		}
		case V_4_2: {
			return "Gateway V4";
		}
		case V_4_2_PLUS:
			return "Gateway V4+";
		case INTERNORM:
			return "Internorm Gateway";
		case INTERNORM_V4_2:
			return "Gateway V4 (Internorm)";
		case SIEGENIA:
			return "SIEGENIA-AUBI Gateway";
		case SIEGENIA_V4_2_PLUS:
			return "Gateway V4 (Siegenia)";
		default: {
			return "n.a";
		}
		}
	}

	/**
	 * The text depends only on whether any feature flags are present.
	 */
	private String buildF4GatewayVersionDetail(String version) {
		if (ff == null || ff.equals("") || ff.equalsIgnoreCase("null")) {
			return "IR Extender";
		}
		return "IR/RF Gateway/Extender V2";
	}

	private String buildGatewayVersionDetail(String version) {
		// Without flags the text is just Gateway plus the version. For example, flags that are
		// RF-only, non-extender, with B&O and energy meter set give RF Gateway V2 (PRE+E).
		if (ff == null || ff.equals("") || ff.equalsIgnoreCase("null")) {
			return "Gateway " + version;
		}

		String text = "";

		if (isIROnly()) {
			// IR
			text += "IR ";
		} else if (isRFOnly()) {
			text += "RF ";
		} else {
			text += "IR/RF ";
		}

		if (isSupportExtender()) {
			// Extender
			text += "Extender " + version + " ";
		} else {
			// Gateway
			text += "Gateway " + version + " ";
		}

		String extension = "";
		// The B&O bit reads as PRE on a non-IR, non-extender device and as B&O otherwise. The
		// energy-meter suffix +E is added only for that same non-IR, non-extender case.
		if (!isIROnly() && !isSupportExtender() && isSupportBandO()) {
			extension += "PRE";
		} else if (isSupportBandO()) {
			extension += "B&O";
		}

		if (!isIROnly() && !isSupportExtender() && isSupportEnergyMeter()) {
			// Plus E
			extension += "+E";
		}

		if (extension.length() > 0) {
			// extension exists
			text += "(" + extension + ")";
		}

		return text;
	}

	public boolean isSupportEnergyMeter() {
		if ("".equals(ff)) {
			return false;
		} else {
			try {
				String bin = Util.convertHexToBinary(ff, 8);
				char bitChar = bin.charAt(3);

				if (bitChar != '1') {
					return false;
				} else {
					return true;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
	}

	/**
	 * Reads the raw rfv field, so the 0101 default from getRFV does not count as an RF chip.
	 */
	public boolean isSupportRFChip() {
		if (rfv == null || rfv.length() <= 0 || rfv.equalsIgnoreCase("null")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * f4 hardware is excluded, and the rest need firmware at or above 2.5.0.
	 */
	public boolean isSupportSetGeolocation() {
		// F4 do not support
		if (hwv.toLowerCase().equals("f4")) {
			return false;
		}

		// compare the version 2.5.0
		int result = Util.compareRevision(getFWVersion(), "2.5.0");
		if (result >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the three 4.2-based revisions have a controllable LED, matching the non-empty cases of
	 * getGatewayLedCommands.
	 */
	public boolean isSupportGatewayLed() {
		GatewayRevision rev = getGatewayRevision();
		switch (rev) {
		case V_4_2_PLUS:
		case INTERNORM_V4_2:
		case SIEGENIA_V4_2_PLUS:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Only the V2, V2S, V2SE and V3 revisions qualify, and only on firmware at or above 2.8.0.
	 */
	public boolean isSupportKoppFrequency() {
		GatewayRevision rev = getGatewayRevision();

		switch (rev) {
		case V2:
		case V2S:
		case V2SE:
		case V3: {
			int result = Util.compareRevision(getFWVersion(), "2.8.0");
			if (result >= 0) {
				return true;
			}
			return false;
		}
		default:
			return false;
		}
	}

	/**
	 * Returns constant names rather than codes, with an empty first entry. The colour model lists
	 * eight choices; the Internorm and Siegenia variants list only ON and OFF. Other revisions get
	 * an empty array.
	 */
	public String[] getGatewayLedCommands() {
		GatewayRevision rev = getGatewayRevision();
		switch (rev) {
		case V_4_2_PLUS: {
			String[] ret = new String[9];
			ret[0] = "";
			ret[1] = GatewayLedColor.WHITE.name();
			ret[2] = GatewayLedColor.RED.name();
			ret[3] = GatewayLedColor.GREEN.name();
			ret[4] = GatewayLedColor.BLUE.name();
			ret[5] = GatewayLedColor.YELLOW.name();
			ret[6] = GatewayLedColor.CYAN.name();
			ret[7] = GatewayLedColor.PURPLE.name();
			ret[8] = GatewayLedColor.OFF.name();

			return ret;
		}
		case INTERNORM_V4_2:
		case SIEGENIA_V4_2_PLUS: {
			String[] ret = new String[3];
			ret[0] = "";
			ret[1] = GatewayLedColor.ON.name();
			ret[2] = GatewayLedColor.OFF.name();

			return ret;
		}
		default:
			return new String[0];
		}
	}

}
