/*
 * Lays out the recovery form and sends the user's choices to the AioFlashController singleton.
 * File fields open a filtered chooser on click and report the picked path to the controller at
 * once; the gateway version combo reports each new selection. Start gathers all field values into
 * one startService call, and only when that returns true does it show the busy animation and lock
 * the inputs; Stop calls stopService and unlocks them. The public setters queue their changes with
 * EventQueue.invokeLater, so other threads can fill in the fields.
 */
package com.jalsavik.aioflash;

import com.jalsavik.aioflash.controller.AioFlashController;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

public class RecoveryToolPanel extends JPanel{

	static final long serialVersionUID = 6829359467100233649L;
	
	private Logger logger = Logger.getLogger(RecoveryToolPanel.class);	
	
	private JLabel lblGif;
	private JButton btnStart;
	private JButton btnStop;
	private JTextField firmwareFile;
	private JTextField rfFirmwareFile;
	private JLabel lblGatewayVersion;
	private JComboBox gatewayVersionCombo;
	private JLabel lblAssignEleroAddr;
	private JCheckBox enableEleroAddrAssign;
	private JLabel lblEleroAddrCsv;
	private JTextField eleroAddrcsv;
	private JLabel lblifCsvFileHint;

	public RecoveryToolPanel(){
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Columns 0 and 4 are 20-pixel margins and the form sits in columns 1 to 3; with weight on
		// columns 0, 2, 3 and 4 and on rows 0 and 11, extra space spreads around the form and
		// keeps it centred vertically.
		gridBagLayout.columnWidths = new int[] {20, 0, 0, 0, 20, 0};
		// Row 8 is given a 70-pixel minimum height for the busy animation.
		gridBagLayout.rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 70, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[] { 1.0, 0.0, 1.0, 1.0, 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);

		JLabel lblAioFlashTool = new JLabel("a.i.o. Flash Tool v" + AioFlashApplication.VERSION);
		GridBagConstraints gbc_lblAioFlashTool = new GridBagConstraints();
		gbc_lblAioFlashTool.gridwidth = 3;
		gbc_lblAioFlashTool.insets = new Insets(0, 0, 5, 5);
		gbc_lblAioFlashTool.gridx = 1;
		gbc_lblAioFlashTool.gridy = 1;
		add(lblAioFlashTool, gbc_lblAioFlashTool);
		
		JLabel lblFirmwareFile = new JLabel("Firmware file");
		GridBagConstraints gbc_lblFirmwareFile = new GridBagConstraints();
		gbc_lblFirmwareFile.anchor = GridBagConstraints.EAST;
		gbc_lblFirmwareFile.insets = new Insets(0, 0, 5, 5);
		gbc_lblFirmwareFile.gridx = 1;
		gbc_lblFirmwareFile.gridy = 2;
		add(lblFirmwareFile, gbc_lblFirmwareFile);
						
		firmwareFile = new JTextField();
		firmwareFile.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent mouseEvent){
				// a disabled component still gets mouse events
				if (!mouseEvent.getComponent().isEnabled())
					return;
				final JFileChooser chooser = new JFileChooser();
				chooser.setFileFilter(new FileFilter() {			
					@Override
					public String getDescription() {
						return "Firmware file.(*.hex)";
					}
					
					@Override
					public boolean accept(File f) {
						String fileName = f.getName();
						// Directories are accepted so the user can browse into them; the suffix
						// test is case-sensitive, so a name ending in ".HEX" is not listed.
						return fileName.endsWith(".hex") || f.isDirectory();
					}
				});
				int result = chooser.showOpenDialog(RecoveryToolPanel.this);
		
				if (result != JFileChooser.APPROVE_OPTION)
					return;
											
				firmwareFile.setText(chooser.getSelectedFile().getAbsolutePath());
				// The field shows the full absolute path, and the controller receives that same
				// path trimmed.
				AioFlashController.getInstance().onSelectFirmware(firmwareFile.getText().trim());
			}
		});
		GridBagConstraints gbc_firmwareFile = new GridBagConstraints();
		gbc_firmwareFile.gridwidth = 2;
		gbc_firmwareFile.insets = new Insets(0, 0, 5, 5);
		gbc_firmwareFile.fill = GridBagConstraints.HORIZONTAL;
		gbc_firmwareFile.gridx = 2;
		gbc_firmwareFile.gridy = 2;
		add(firmwareFile, gbc_firmwareFile);
		firmwareFile.setColumns(10);
	
		JLabel lblRfFirmwareFile = new JLabel("RF Firmware file");
		// This label and the RF firmware field are created hidden and are never made visible in
		// this class, yet Start still reads the field, whose text can be set through
		// setrffirmwareFile.
		lblRfFirmwareFile.setVisible(false);
		GridBagConstraints gbc_lblRfFirmwareFile = new GridBagConstraints();
		gbc_lblRfFirmwareFile.anchor = GridBagConstraints.EAST;
		gbc_lblRfFirmwareFile.insets = new Insets(0, 0, 5, 5);
		gbc_lblRfFirmwareFile.gridx = 1;
		gbc_lblRfFirmwareFile.gridy = 3;
		add(lblRfFirmwareFile, gbc_lblRfFirmwareFile);				
		
		lblGif = new JLabel();
		lblGif.setVisible(false);
		
		// The icon is loaded from the classpath here but only attached to lblGif further down.
		ImageIcon workingIcon = new ImageIcon(AioFlashApplication.class.getResource("/com/jalsavik/aioflash/gui/res/loadingbig.gif"));	
		
		rfFirmwareFile = new JTextField();
		rfFirmwareFile.setVisible(false);
		rfFirmwareFile.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent mouseEvent){
				// a disabled component still gets mouse events
				if (!mouseEvent.getComponent().isEnabled())
					return;
				final JFileChooser chooser = new JFileChooser();
				chooser.setFileFilter(new FileFilter() {				
					@Override
					public String getDescription() {
						return "Firmware file.(*.hex)";
					}
					
					@Override
					public boolean accept(File f) {
						String fileName = f.getName();
						return fileName.endsWith(".hex") || f.isDirectory();
					}
				});
				int result = chooser.showOpenDialog(RecoveryToolPanel.this);
		
				if (result != JFileChooser.APPROVE_OPTION)
					return;
				
				rfFirmwareFile.setText(chooser.getSelectedFile().getAbsolutePath());
				AioFlashController.getInstance().onSelectRFChipFirmware(rfFirmwareFile.getText().trim());
			}
		});
		GridBagConstraints gbc_rfFirmwareFile = new GridBagConstraints();
		gbc_rfFirmwareFile.gridwidth = 2;
		gbc_rfFirmwareFile.insets = new Insets(0, 0, 5, 5);
		gbc_rfFirmwareFile.fill = GridBagConstraints.HORIZONTAL;
		gbc_rfFirmwareFile.gridx = 2;
		gbc_rfFirmwareFile.gridy = 3;
		add(rfFirmwareFile, gbc_rfFirmwareFile);
		rfFirmwareFile.setColumns(10);
	
		
		lblGatewayVersion = new JLabel("Gateway version");
		GridBagConstraints gbc_lblGatewayVersion = new GridBagConstraints();
		gbc_lblGatewayVersion.anchor = GridBagConstraints.EAST;
		gbc_lblGatewayVersion.insets = new Insets(0, 0, 5, 5);
		gbc_lblGatewayVersion.gridx = 1;
		gbc_lblGatewayVersion.gridy = 4;
		add(lblGatewayVersion, gbc_lblGatewayVersion);
		
		gatewayVersionCombo = new JComboBox();
		// Filling the combo before the listener is attached keeps the controller from being told
		// about the automatic selection of the first added item; the fill then clears the
		// selection back to -1.
		setGatewayVersion(AioFlashController.GATEWAY_VERSION);
		gatewayVersionCombo.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent event) {
				// A change of selection fires DESELECTED for the old item and SELECTED for the new
				// one; only the new item is sent to the controller.
				if(event.getStateChange() == ItemEvent.SELECTED){
					String item = (String)event.getItem();
					AioFlashController.getInstance().onSelectGatewayVersion(item.trim());
				}		
			}			
		});	
		GridBagConstraints gbc_gatewayVersionCombo = new GridBagConstraints();
		gbc_gatewayVersionCombo.gridwidth = 2;
		gbc_gatewayVersionCombo.insets = new Insets(0, 0, 5, 5);
		gbc_gatewayVersionCombo.fill = GridBagConstraints.HORIZONTAL;
		gbc_gatewayVersionCombo.gridx = 2;
		gbc_gatewayVersionCombo.gridy = 4;
		add(gatewayVersionCombo, gbc_gatewayVersionCombo);
		
		lblAssignEleroAddr = new JLabel("Assign Elero Addr:");
		GridBagConstraints gbc_lblAssignEleroAddr = new GridBagConstraints();
		gbc_lblAssignEleroAddr.anchor = GridBagConstraints.EAST;
		gbc_lblAssignEleroAddr.insets = new Insets(0, 0, 5, 5);
		gbc_lblAssignEleroAddr.gridx = 1;
		gbc_lblAssignEleroAddr.gridy = 5;
		add(lblAssignEleroAddr, gbc_lblAssignEleroAddr);
		
		enableEleroAddrAssign = new JCheckBox("");
		GridBagConstraints gbc_enableEleroAddrAssign = new GridBagConstraints();
		gbc_enableEleroAddrAssign.anchor = GridBagConstraints.WEST;
		gbc_enableEleroAddrAssign.insets = new Insets(0, 0, 5, 5);
		gbc_enableEleroAddrAssign.gridx = 2;
		gbc_enableEleroAddrAssign.gridy = 5;
		add(enableEleroAddrAssign, gbc_enableEleroAddrAssign);
		// The listener uses the CSV label, field and hint created further down; that works because
		// it can only run after the constructor has finished.
		enableEleroAddrAssign.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				JCheckBox checkbox = (JCheckBox) e.getSource();
				if (checkbox.isSelected()) {
					lblEleroAddrCsv.setVisible(true);
					eleroAddrcsv.setVisible(true);
					lblifCsvFileHint.setVisible(true);
				} else {
					lblEleroAddrCsv.setVisible(false);
					eleroAddrcsv.setVisible(false);
					lblifCsvFileHint.setVisible(false);
				}
			}
		});
		
		lblEleroAddrCsv = new JLabel("Elero Address CSV file:");
		lblEleroAddrCsv.setVisible(false);
		GridBagConstraints gbc_lblEleroAddressCsv = new GridBagConstraints();
		gbc_lblEleroAddressCsv.anchor = GridBagConstraints.EAST;
		gbc_lblEleroAddressCsv.insets = new Insets(0, 0, 5, 5);
		gbc_lblEleroAddressCsv.gridx = 1;
		gbc_lblEleroAddressCsv.gridy = 6;
		add(lblEleroAddrCsv, gbc_lblEleroAddressCsv);
		
		eleroAddrcsv = new JTextField();
		eleroAddrcsv.setVisible(false);
		GridBagConstraints gbc_eleroAddrcsv = new GridBagConstraints();
		gbc_eleroAddrcsv.gridwidth = 2;
		gbc_eleroAddrcsv.insets = new Insets(0, 0, 5, 5);
		gbc_eleroAddrcsv.fill = GridBagConstraints.HORIZONTAL;
		gbc_eleroAddrcsv.gridx = 2;
		gbc_eleroAddrcsv.gridy = 6;
		add(eleroAddrcsv, gbc_eleroAddrcsv);
		eleroAddrcsv.setColumns(10);
		// Unlike the other file fields, this one has no enabled check, and Start never disables
		// it.
		eleroAddrcsv.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent mouseEvent) {
				final JFileChooser chooser = new JFileChooser();
				chooser.setFileFilter(new FileFilter() {
					@Override
					public String getDescription() {
						return "Elero Address csv file.(*.csv)";
					}
					
					@Override
					public boolean accept(File f) {
						String fileName = f.getName();
						return fileName.endsWith(".csv") || f.isDirectory();
					}
				});
				int result = chooser.showOpenDialog(RecoveryToolPanel.this);
		
				if (result != JFileChooser.APPROVE_OPTION)
					return;
				
				eleroAddrcsv.setText(chooser.getSelectedFile().getAbsolutePath());
				AioFlashController.getInstance().onSelectEleroAddr(eleroAddrcsv.getText().trim());
			}
		});
		
		// Shown and hidden together with the CSV label and field by the checkbox listener above.
		lblifCsvFileHint = new JLabel("(if csv file is empty, then use internal address list)");
		lblifCsvFileHint.setVisible(false);
		GridBagConstraints gbc_lblifCsvFileHint = new GridBagConstraints();
		gbc_lblifCsvFileHint.gridwidth = 2;
		gbc_lblifCsvFileHint.insets = new Insets(0, 0, 5, 5);
		gbc_lblifCsvFileHint.gridx = 2;
		gbc_lblifCsvFileHint.gridy = 7;
		add(lblifCsvFileHint, gbc_lblifCsvFileHint);
		
		lblGif.setIcon(workingIcon);
		lblGif.setSize(200, 200);
		GridBagConstraints gbc_lblGif = new GridBagConstraints();
		gbc_lblGif.gridwidth = 3;
		gbc_lblGif.insets = new Insets(0, 0, 5, 5);
		gbc_lblGif.gridx = 1;
		gbc_lblGif.gridy = 8;
		add(lblGif, gbc_lblGif);
		
		btnStop = new JButton("Stop");
		btnStop.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				// a disabled component still gets mouse events
				if (!mouseEvent.getComponent().isEnabled())
					return;
				try {
					// The controls are unlocked only when stopService returns normally; on
					// IOException the error is logged and the panel stays in its running state.
					AioFlashController.getInstance().stopService();
					lblGif.setVisible(false);
					btnStart.setEnabled(true);
					btnStop.setEnabled(false);
					firmwareFile.setEnabled(true);
					rfFirmwareFile.setEnabled(true);
					// The Elero checkbox and CSV field are not touched here because Start never
					// disables them.
					gatewayVersionCombo.setEnabled(true);					
				} catch (IOException e) {
					logger.error("stop aio flash contoller service error.", e);
				}
			}
		});
		btnStart = new JButton("Start");
		btnStart.addMouseListener(new MouseAdapter(){			
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				// a disabled component still gets mouse events
				if (!mouseEvent.getComponent().isEnabled())
					return;
				try {
					String firmwarePath = firmwareFile.getText().trim();
					String rffirmwarePath = rfFirmwareFile.getText().trim();
					boolean isEnableEleroAddr = enableEleroAddrAssign.isSelected();
					// The CSV path is read even when the checkbox is off; the flag passed
					// alongside it tells the controller whether to use it.
					String eleroAddrCsvFile = eleroAddrcsv.getText().trim();
					
					String gatewayVersion = null;
					// With no selection the index is -1, for example right after construction, so
					// null is passed as the gateway version.
					int index = gatewayVersionCombo.getSelectedIndex();
					if (index >= 0) {
						gatewayVersion = (String)gatewayVersionCombo.getItemAt(index);
					}
					// If startService returns false, nothing in the panel changes and the user can
					// adjust the fields and press Start again.
					if(AioFlashController.getInstance().startService(firmwarePath, rffirmwarePath,gatewayVersion,isEnableEleroAddr,eleroAddrCsvFile)){
						lblGif.setVisible(true);
						btnStart.setEnabled(false);
						btnStop.setEnabled(true);
						firmwareFile.setEnabled(false);
						rfFirmwareFile.setEnabled(false);
						gatewayVersionCombo.setEnabled(false);
					}
				} catch (IOException e) {
					logger.error("start aio flash contoller service error.", e);
				}
			}
		});
		GridBagConstraints gbc_btnStart = new GridBagConstraints();
		gbc_btnStart.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnStart.insets = new Insets(0, 0, 5, 5);
		gbc_btnStart.gridx = 2;
		gbc_btnStart.gridy = 10;
		add(btnStart, gbc_btnStart);
		// At first only Start can be used; the two buttons then swap their enabled state on each
		// successful start or stop.
		btnStop.setEnabled(false);
		GridBagConstraints gbc_btnStop = new GridBagConstraints();
		gbc_btnStop.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnStop.insets = new Insets(0, 0, 5, 5);
		gbc_btnStop.gridx = 3;
		gbc_btnStop.gridy = 10;
		add(btnStop, gbc_btnStop);		
	}
	
	/**
	 * The text is set later on the event dispatch thread, so this can be called from a non-Swing
	 * thread; a null path throws NullPointerException on that thread, not in the caller.
	 */
	public void setfirmwareFile(final String filePath){
		EventQueue.invokeLater(new Runnable(){
			@Override
			public void run() {
				firmwareFile.setText(filePath.trim());
			}			
		});
	}
	
	public void setrffirmwareFile(final String filePath){
		EventQueue.invokeLater(new Runnable(){
			@Override
			public void run() {
				rfFirmwareFile.setText(filePath.trim());
			}			
		});
	}
	
	/**
	 * Replaces every item with the given array in order and then clears the selection; an empty
	 * array leaves the combo empty with nothing selected.
	 */
	private void setGatewayVersion(String[] gatewayVersion){
		gatewayVersionCombo.removeAllItems();
		for(String version : gatewayVersion){
			gatewayVersionCombo.addItem(version);
		}
		gatewayVersionCombo.setSelectedIndex(-1);
	}
	
	/**
	 * Matching ignores case, and the loop does not stop at the first hit, so with duplicates the
	 * last match is selected; with no match the current selection stays.
	 */
	public void setCurrentGatewayVersion(final String gatewayVersion){
		EventQueue.invokeLater(new Runnable(){
			@Override
			public void run() {
				for(int i =0 ; i < gatewayVersionCombo.getItemCount(); i++){
					String version = (String)gatewayVersionCombo.getItemAt(i);
					if(version.equalsIgnoreCase(gatewayVersion)){
						// Selecting an item fires the combo's item listener, so the matched
						// version is also sent to the controller's onSelectGatewayVersion.
						gatewayVersionCombo.setSelectedIndex(i);
					}
				}	
			}			
		});		
	}

	/**
	 * Only the field's text is set; the checkbox, the field's visibility and the controller are
	 * left unchanged.
	 */
	public void seteleroAddrCsvFile(final String filePath) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				eleroAddrcsv.setText(filePath.trim());
			}
		});
	}
}
