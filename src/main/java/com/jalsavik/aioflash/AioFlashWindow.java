/*
 * Builds the application's main frame: a tab pane that fills the window and holds a recovery panel
 * and an RF flash panel, each created once and kept in fields. Selecting the RF tab asks the RF
 * flash controller singleton to search for gateways, and reports a failure in a dialog. The three
 * setters only forward values to the recovery panel, which queues them on the Swing event thread.
 */
package com.jalsavik.aioflash;

import com.jalsavik.aioflash.controller.RfFlashToolController;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AioFlashWindow extends JFrame {
	private static final long serialVersionUID = 5867219361648806958L;
	private JTabbedPane tabbedPane;
	
	private RecoveryToolPanel recoveryToolPanel;
	private RfFlashToolPanel  rfFlashToolPanel;

	public AioFlashWindow() {
		initialize();
	}

	private void initialize() {
		setBounds(100, 100, 500, 450);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);		
		
		GridBagConstraints gbc_tabbedPane = new GridBagConstraints();
		gbc_tabbedPane.insets = new Insets(0, 0, 5, 5);
		gbc_tabbedPane.fill = GridBagConstraints.BOTH;
		gbc_tabbedPane.gridx = 0;
		gbc_tabbedPane.gridy = 0;

		// With BorderLayout, the tab pane added below without a constraint goes to CENTER and
		// fills the whole content pane.
		getContentPane().setLayout(new BorderLayout(0, 0));
		
		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				JTabbedPane tabSource = (JTabbedPane)event.getSource();
				// The tab is matched by its title, so the text checked here must stay equal to the
				// title given to the RF tab below.
				String tab = tabSource.getTitleAt(tabSource.getSelectedIndex());
				// Switching to the RF flash tab starts a gateway search
				if (tab.equals("RF Flash Tool")) {
					try {
						RfFlashToolController.getInstance().searchGateway();
					} catch (IOException e) {
						// the tab still switches; the user is told that no search was made
						e.printStackTrace();
						JOptionPane.showMessageDialog(AioFlashWindow.this, "Cannot search for gateways",
								"Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		getContentPane().add(tabbedPane);
		
		recoveryToolPanel = new RecoveryToolPanel();
		// When this first tab is added, the pane selects it and fires a change event; its title is
		// "Recovery Tool", so no gateway search starts during construction.
		tabbedPane.addTab("Recovery Tool", null, recoveryToolPanel, null);

		rfFlashToolPanel = new RfFlashToolPanel();
		tabbedPane.addTab("RF Flash Tool",  null, rfFlashToolPanel, null);

	}
	
	public void setfirmwareFile(String currentFirmware) {
		recoveryToolPanel.setfirmwareFile(currentFirmware);
	}
	
	/**
	 * This also forwards to the recovery panel, not to the RF flash panel.
	 */
	public void setrffirmwareFile(String currentRFFirmware) {
		recoveryToolPanel.setrffirmwareFile(currentRFFirmware);
	}
	
	public void setCurrentGatewayVersion(String gatewayVersion){
		recoveryToolPanel.setCurrentGatewayVersion(gatewayVersion);
	}
	
	public RfFlashToolPanel getRfFlashToolPanel() {
		return rfFlashToolPanel;
	}

	public RecoveryToolPanel getRecoveryToolPanel() {
		return recoveryToolPanel;
	}

}
