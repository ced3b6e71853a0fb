/*
 * Drives a gateway flashing tool. One shared controller keeps the chosen firmware paths, the
 * selected gateway version and the Elero options, and stores the paths in user preferences.
 * startService checks the inputs and starts a discovery loop that polls the network every 200 ms.
 * The first gateway found in state BL whose hwv matches the selection stops that loop, gets the
 * progress dialog and is flashed. When flashing ends, whether it succeeds or fails, the dialog
 * closes and discovery starts again, so gateways are handled one after another.
 */
package com.jalsavik.aioflash.controller;

import com.jalsavik.aioflash.AioFlashWindow;
import com.jalsavik.aioflash.dialog.FirmwareFlashDlg;
import com.jalsavik.aioflash.extension.elero.EleroAddress;
import com.jalsavik.aioflash.extension.elero.EleroAddressInitializer;

import de.dorvavan.java.services.GatewayDiscoveryServiceFactory;
import de.dorvavan.java.services.event.AuthErrorEvent;
import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.FWUpdateServiceShutdownEvent;
import de.dorvavan.java.services.event.FWUpdateServiceStartEvent;
import de.dorvavan.java.services.event.GatewayDiscoveryEvent;
import de.dorvavan.java.services.event.GatewayErrorEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferEndEvent;
import de.dorvavan.java.services.event.TransferStartEvent;
import de.dorvavan.java.services.impl.FirmwareUpdateServiceUDPCMDImpl;
import de.dorvavan.java.services.impl.FirmwareUpdateServiceUDPNewImpl;
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.java.services.listener.GatewayDiscoveryListener;
import de.dorvavan.message.Gateway;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * All state lives in instance fields of one shared instance. The flash listeners read
 * currentGateway, isAssignEleroAddr and eleroAddrIniter when their events arrive, so these must be
 * set before a flash starts.
 */
public class AioFlashController {
	
	/**
     * 存储上次固件地址的名称
     */
	private static final String FIRMWARE_PATH = "firmware_file_path";
	/**
	 * Preference keys: the constructor reads them with "" as the default, and the onSelect methods
	 * write them.
	 */
	private static final String RF_FIRMWARE_PATH = "rf_firmware_file_path";

	/**
	 * 网关版本列表
	 */
	public static final String[] GATEWAY_VERSION = new String[] { "F1", "F2", "F3", "F4", "F9", "FA", "FB", "FC"};
	
	/**
     * 存储上次Elero地址分配CSV地址的名称
     */
	private static final String ELERO_ADDR_CSV_PATH = "elero_addr_csv_file_path";
	
	/**
	 * Logger
	 */
	private Logger logger = Logger.getLogger(AioFlashController.class);

	/**
	 * Created lazily by getInstance; the constructor is private, so every caller shares this one
	 * object.
	 */
	private static AioFlashController instance;
	
	private AioFlashWindow mainWindow;
	
	private FirmwareFlashDlg firmwareFlashDlg;
	
	/**
	 * Set by onGatewayFound before flashing. The flash listeners use it for the MAC lookup, the
	 * reachability checks and the IP that receives the Elero address.
	 */
	private Gateway currentGateway;
	
	/**
	 * Compared with a discovered gateway's hwv in isGatewaySuitable. It stays null until
	 * startService or onSelectGatewayVersion sets it, and while it is null no gateway matches.
	 */
	private String currentGatewayVersion;

	/**
	 * 当前固件路径
	 */
	private String currentFirmware;

	/**
	 * 当前RF模块固件路径
	 */
	private String currentRFFirmware;

	/**
	 * Non-null only while discovery runs. The null checks on this field and on the listener let
	 * stopGatewayDiscoveryService be called twice without effect.
	 */
	private Timer gatewaySearchMessageTimer;
	
	private GatewayDiscoveryListener gatewayDiscoveryListener;
	
	/**
	 * 当前Elero分配地址CSV文件
	 */
	private String currentEleroAddrCsv;
	
	/**
	 * 是否分配Elero地址，这个在网关固件升级后，使用
	 */
	private boolean isAssignEleroAddr;
	
	/**
	 * Elero网关地址分配类
	 */
	private EleroAddressInitializer eleroAddrIniter;
	
	/**
	 * Starts the discovery service once for the whole run; the later start and stop methods only
	 * add or remove a listener and the polling timer. A start failure is logged and construction
	 * goes on. The last used paths come back from preferences, empty when never stored.
	 */
	private AioFlashController() {
		try {
			GatewayDiscoveryServiceFactory.getService().startService();
		} catch (IOException e) {
			logger.error("can not start gateway discovery service.", e);
		}
		
		Preferences pref = Preferences.userNodeForPackage(AioFlashController.class);
		currentFirmware = pref.get(FIRMWARE_PATH, "");
		currentRFFirmware = pref.get(RF_FIRMWARE_PATH, "");
		currentEleroAddrCsv = pref.get(ELERO_ADDR_CSV_PATH, "");
		
		eleroAddrIniter = new EleroAddressInitializer();
	}

	public static AioFlashController getInstance() {
		if (instance == null) {
			instance = new AioFlashController();
		} 

		return instance;
	}
	
	/**
	 * Builds the window once and refills it from the stored paths on every call. onSelectFirmware
	 * writes the same firmware path back to preferences.
	 */
	public void showMainWindow() {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					if (mainWindow == null) {
						mainWindow = new AioFlashWindow();
					}
					
					mainWindow.setfirmwareFile(currentFirmware);
					onSelectFirmware(currentFirmware);
					mainWindow.setrffirmwareFile(currentRFFirmware);
					mainWindow.setVisible(true);
					
					mainWindow.getRecoveryToolPanel().seteleroAddrCsvFile(currentEleroAddrCsv);
					
					RfFlashToolController.getInstance().setView(mainWindow.getRfFlashToolPanel());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 显示闪存固件窗口
	 * 
	 * @param gatewayMac
	 */
	public void showFirmwareFlashDlg(final String gatewayMac) {
		// Waits until the dialog is there: the flash that follows reports its progress to it.
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					try {
						if (firmwareFlashDlg == null) {
							firmwareFlashDlg = new FirmwareFlashDlg(mainWindow);
						}
						firmwareFlashDlg.setFlashFirmwareProgress(0);
						firmwareFlashDlg.setFlashRFChipFirmwareProgress(0);
						firmwareFlashDlg.setGatewayMAC(gatewayMac);
					
						firmwareFlashDlg.setVisible(true);
						firmwareFlashDlg.setCenter();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 关闭闪存固件窗口
	 */
	public void closeFirmwareFlashDlg() {
		// Hides the dialog without disposing it, so showFirmwareFlashDlg reuses the same instance
		// for the next gateway.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					if (firmwareFlashDlg != null) {
						firmwareFlashDlg.setVisible(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	/**
	 * Returns false after showing an error dialog when any check fails. True means discovery is
	 * running and flashing will start by itself once a matching gateway appears. Throws
	 * IOException when the CSV file cannot be opened or discovery cannot start.
	 */
	public boolean startService(String gatewayFirmware, String rfFirmware,String gatewayVersion,boolean isEnableEleroAddr,String eleroAddrCsvFile) throws IOException {

		// The choices are stored in preferences before they are checked, so even a path that fails
		// validation is remembered for the next start.
		onSelectFirmware(gatewayFirmware);
		onSelectRFChipFirmware(rfFirmware);
		
		onSelectEleroAddr(eleroAddrCsvFile);
		
		currentGatewayVersion = gatewayVersion;

		if(currentFirmware == null || currentFirmware.length() <= 0) {
			JOptionPane.showMessageDialog(mainWindow, "Please select the gateway firmware file",
					"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		File file = new File(currentFirmware);
		if(!file.exists()){
			JOptionPane.showMessageDialog(mainWindow, "Gateway firmware file does not exist",
					"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// The RF firmware is optional: an empty path passes, and only a non-empty path that does
		// not exist stops here.
		file = new File(currentRFFirmware);
		if(currentRFFirmware.length() > 0 && !file.exists()){
			JOptionPane.showMessageDialog(mainWindow, "RF chip firmware file does not exist",
					"Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
		
		if(currentGatewayVersion == null || currentGatewayVersion.length() <= 0) {
			JOptionPane.showMessageDialog(mainWindow, "Please select the gateway version",
					"Error", JOptionPane.ERROR_MESSAGE);
			return false;
				}
		
		// With Elero assignment on, an empty CSV path passes the check and a null stream goes to
		// setAddressLib; a non-empty path must exist.
		if(isEnableEleroAddr){
			File csvFile = new File(eleroAddrCsvFile);
			if(eleroAddrCsvFile.length() > 0 && !csvFile.exists()){
				JOptionPane.showMessageDialog(mainWindow, " elero address csv file does not exist",
						"Error", JOptionPane.ERROR_MESSAGE);
						return false;
			}
			
			//加载分配csv文件
			InputStream in = null;
			if(eleroAddrCsvFile.length() != 0){
				in = new FileInputStream(new File(eleroAddrCsvFile));
			}
			
			// A false result clears the CSV field in the recovery panel, so the rejected file is
			// no longer shown as selected.
			boolean success = eleroAddrIniter.setAddressLib(in);
			if(!success){
				JOptionPane.showMessageDialog(mainWindow, "load elero address csv file error.",
						"Error", JOptionPane.ERROR_MESSAGE);
				
				mainWindow.getRecoveryToolPanel().seteleroAddrCsvFile("");
				
				return false;
			}
		}
		
		// Set only after every check passes; the flash listeners read it later to decide whether
		// to assign an Elero address.
		this.isAssignEleroAddr = isEnableEleroAddr;
		
		//启动Gateway 发现服务
		startGatewayDiscoveryService();
		
		return true;
	}

	/**
	 * Stops only the polling and the listener; the discovery service started in the constructor
	 * keeps running.
	 */
	public void stopService() throws IOException {
		stopGatewayDiscoveryService();
	}

	/**
	 * 启动Gateway发现服务
	 * 
	 * @throws IOException
	 */
	public void startGatewayDiscoveryService() throws IOException{
		// A fresh listener is made on each start. Only found gateways are acted on; updates and
		// errors are ignored.
		gatewayDiscoveryListener = new GatewayDiscoveryListener() {
			@Override
			public void onGatewayUpdate(GatewayDiscoveryEvent event) {
			}

			@Override
			public synchronized void onGatewayFound(GatewayDiscoveryEvent event) {
				Gateway gw = event.getGateway();
				
	        	// Discovery stops first, so later replies do not start a second flash. The call
	        	// then blocks until the dialog is shown and only then begins flashing.
	        	if(isGatewaySuitable(gw)){
	        		System.out.println("find gateway: "+gw);
	        		currentGateway = gw;
	        		
	        		try {
						stopGatewayDiscoveryService();
						
						showFirmwareFlashDlg(gw.getMacAddress());
						//闪存网关固件
						startFlashGatewayFirmwareService();
						
					} catch (IOException e) {
						e.printStackTrace();
					}
	        	}
			}

			@Override
			public void onError(GatewayErrorEvent event) {
			}

			@Override
			public void onAuthError(AuthErrorEvent event) {
			}
		};
		
		GatewayDiscoveryServiceFactory.getService().addListener(gatewayDiscoveryListener);
		
		// Daemon timer that fires at once and then every 200 ms. Each tick clears the service's
		// MAC list before sending a new query.
		gatewaySearchMessageTimer = new Timer("gateway search message timer", true);
		gatewaySearchMessageTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					GatewayDiscoveryServiceFactory.getService().clearMacList();
					GatewayDiscoveryServiceFactory.getService().sendGetMessage();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, 0, 200);
	}
	
	/**
	 * 停止Gateway发现服务
	 * 
	 * @throws IOException
	 */
	public void stopGatewayDiscoveryService() throws IOException{
        if (gatewaySearchMessageTimer != null) {
        	gatewaySearchMessageTimer.cancel();
        	gatewaySearchMessageTimer = null;
        }

        if (gatewayDiscoveryListener != null) {
        	GatewayDiscoveryServiceFactory.getService().removeListener(gatewayDiscoveryListener);
        	gatewayDiscoveryListener = null;
        }
	}
	
	/**
	 * 修改网关固件
	 */
	public void startFlashGatewayFirmwareService() {
		// Progress goes to two bars. Packets before the first transfer end count toward the
		// gateway firmware bar, and later ones count toward the RF chip bar. Each onTransferStart
		// resets the counter, so each stage starts at zero.
		FirmwareUpdateServiceUDPNewImpl service = new FirmwareUpdateServiceUDPNewImpl();
		
		FWUpdateServiceListener listener = new FWUpdateServiceListener() {
			// Counts are per transfer. For example, packet 37 of 120 shows 37*100/120 = 30 percent
			// with integer division.
			private int packageCount;
			private int currentCount;
			/**
			 * 是否结束闪存网关固件
			 */
			private boolean flashGatewayFirmwareFinish = false;
			
			@Override
			public void onTransferStart(TransferStartEvent event) {
				packageCount = event.getNumberOfPackets();
				currentCount = 0;
				
				// When an Elero address is listed for this gateway's MAC, the message shows its
				// node ID in hex, e.g. node ID 26 shows as 1A; otherwise a plain message is shown.
				// The return keeps the second message from overwriting the first.
				if(isAssignEleroAddr){
					final EleroAddress eleroAddress = eleroAddrIniter.getEleroAddress(currentGateway.getMacAddress());
					if(eleroAddress != null){
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								try {
									if (firmwareFlashDlg != null) {
										firmwareFlashDlg.setProgressInfo(String.format("Flash RF chip firmware with Elero Node ID: %X", eleroAddress.nodeID));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						
						return;
					}
				}
				
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						try {
							if (firmwareFlashDlg != null) {
								firmwareFlashDlg.setProgressInfo(String.format("Flash RF chip firmware"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			@Override
			public void onTransferEnd(TransferEndEvent event) {
				if (!flashGatewayFirmwareFinish) {
					flashGatewayFirmwareFinish = true;
				}
			}

			@Override
			public void onServiceStartup(FWUpdateServiceStartEvent event) {
			}

			// Tries the reachability check up to 10 times and goes on whether or not the gateway
			// answered. It then writes the Elero address to the gateway's IP when one is listed
			// for its MAC.
			@Override
			public void onServiceShutdown(FWUpdateServiceShutdownEvent event) {
				//升级完成
				//等待网关上线
				for (int retry = 10; retry > 0; retry--) {
					/* wait for gateway to become online */
					if (currentGateway.isReachable()) {
						break;
					}
				}
				//分配Elero地址
				if(isAssignEleroAddr){
					EleroAddress eleroAddress = eleroAddrIniter.getEleroAddress(currentGateway.getMacAddress());
					if(eleroAddress != null){
						eleroAddrIniter.setEleroAddressToGateway(currentGateway.getIpAddress(), eleroAddress);
					}
				}
				// Closing the dialog and restarting discovery readies the tool for the next
				// gateway; the error path does the same.
				closeFirmwareFlashDlg();
				try {
					startGatewayDiscoveryService();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onOnePacketTransfered(PacketTransferedEvent event) {
				currentCount++;
				
				if (!flashGatewayFirmwareFinish) {
					//step 1
					firmwareFlashDlg.setFlashFirmwareProgress(currentCount * 100 / packageCount);
				} else {
					//step 2
					firmwareFlashDlg.setFlashRFChipFirmwareProgress(currentCount * 100 / packageCount);
					
				}
			}
			
			@Override
			public void onErrorOccurs(FWUpdateErrorEvent event) {
				JOptionPane.showMessageDialog(firmwareFlashDlg,
						"Firmware updated error.", "Error",
						JOptionPane.ERROR_MESSAGE);
				closeFirmwareFlashDlg();
				try {
					startGatewayDiscoveryService();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		
		
		// Uses currentFirmware and currentGateway as they stand; onGatewayFound sets the gateway
		// just before calling this.
		service.startService(new File(currentFirmware), currentGateway, listener, false);
		
	}
	
	/**
	 * 修改RF模块固件
	 */
	public void startFlashRFFirmware(){
		// Sends the RF firmware through a separate command-based update service, which gets the
		// file name and its parent directory separately.
		final FirmwareUpdateServiceUDPCMDImpl service = new FirmwareUpdateServiceUDPCMDImpl("RFU");
		
		FWUpdateServiceListener listener = new FWUpdateServiceListener() {
			private int packageCount;
			private int currentCount;
			
			@Override
			public void onTransferStart(TransferStartEvent event) {
				packageCount = event.getNumberOfPackets();
			}

			@Override
			public void onTransferEnd(TransferEndEvent event) {
				// Detaches the listener and shuts the service down first. Then, like the gateway
				// flash, it checks reachability up to 5 times, assigns the Elero address if
				// enabled, closes the dialog and restarts discovery.
				service.addFWUpdateServiceListener(null);
				service.shutDown();

				int retry = 5;
				while (retry > 0) {
					if (currentGateway.isReachable()) {
						break;
					}
					retry--;
				}
				
				//分配Elero地址
				if(isAssignEleroAddr){
					EleroAddress eleroAddress = eleroAddrIniter.getEleroAddress(currentGateway.getMacAddress());
					if(eleroAddress != null){
						eleroAddrIniter.setEleroAddressToGateway(currentGateway.getIpAddress(), eleroAddress);
					}
				}
				closeFirmwareFlashDlg();
				try {
					startGatewayDiscoveryService();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onServiceStartup(FWUpdateServiceStartEvent event) {
			}

			@Override
			public void onServiceShutdown(FWUpdateServiceShutdownEvent event) {
			}

			@Override
			public void onOnePacketTransfered(PacketTransferedEvent event) {
				currentCount++;
				//步骤二
				firmwareFlashDlg.setFlashRFChipFirmwareProgress(currentCount * 100 / packageCount);
			}
			
			@Override
			public void onErrorOccurs(FWUpdateErrorEvent event) {
				JOptionPane.showMessageDialog(firmwareFlashDlg,
						"RF Firmware updated error.", "Error",
						JOptionPane.ERROR_MESSAGE);
				closeFirmwareFlashDlg();
				try {
					startGatewayDiscoveryService();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		};
		
		try {
			String path = currentRFFirmware;
			
			File file = new File(path);

			service.addFWUpdateServiceListener(listener);
			service.setFWFileName(file.getName());
			service.startService(file.getParentFile(), currentGateway);

			// Waits up to 60000 ms for the gateway's IP to answer before pushing; pushing starts
			// whatever the outcome.
			InetAddress.getByName(currentGateway.getIpAddress()).isReachable(60000);
			
			service.startPushing();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Sets the path and writes it to preferences at once. A flush failure is only logged, so the
	 * current run still uses the path even if it is not stored.
	 */
	public void onSelectFirmware(String firmwareFile) {
		currentFirmware = firmwareFile;

		Preferences pref = Preferences.userNodeForPackage(AioFlashController.class);
		pref.put(FIRMWARE_PATH, firmwareFile);
		
		try {
			pref.flush();
		} catch (BackingStoreException e) {
			logger.error("can not store firmware file path to preference", e);
		}
	}

	public void onSelectRFChipFirmware(String rfFirmwareFile) {
		currentRFFirmware = rfFirmwareFile;

		Preferences pref = Preferences.userNodeForPackage(AioFlashController.class);
		pref.put(RF_FIRMWARE_PATH, rfFirmwareFile);
		
		try {
			pref.flush();
		} catch (BackingStoreException e) {
			logger.error("can not store firmware file path to preference", e);
		}
	}
	
	public void onSelectEleroAddr(String csvFile) {
		currentEleroAddrCsv = csvFile;

		Preferences pref = Preferences.userNodeForPackage(RfFlashToolController.class);
		pref.put(ELERO_ADDR_CSV_PATH, csvFile);
		
		try {
			pref.flush();
		} catch (BackingStoreException e) {
			logger.error("can not store elero addr csv file path to preference", e);
		}
	}

    /**
     * Unlike the paths, the version is kept only in memory.
     */
    public void onSelectGatewayVersion(String gatewayVersion) {

        currentGatewayVersion = gatewayVersion;
    }
	
    /**
     * Only a gateway in state BL whose hwv equals the selected version, ignoring case, qualifies;
     * for example, the selection "f3" matches hwv "F3".
     */
    private boolean isGatewaySuitable(Gateway gateway){
    	Gateway.GatewayState state = gateway.getGatewayState();
		if(state == Gateway.GatewayState.BL){
			String hwv = gateway.getHwv();
			if(currentGatewayVersion != null && currentGatewayVersion.equalsIgnoreCase(hwv)){
				return true;
			}
		} 
		return false;
    }



}
