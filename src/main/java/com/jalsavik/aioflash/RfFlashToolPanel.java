/*
 * Builds a Swing panel for flashing RF firmware through a gateway: a gateway list on the left and,
 * on the right, the selected gateway's MAC, a firmware path field, a busy animation and
 * Refresh/Start/Stop buttons. The mouse listeners forward user actions to the
 * RfFlashToolController singleton, while the public callback methods let other code feed gateways
 * and a firmware path back in. Each callback queues its change onto the event dispatch thread. A
 * successful Start disables every input and enables Stop, and Stop reverses this, so only one of
 * the two buttons is active at a time.
 */
package com.jalsavik.aioflash;

import com.jalsavik.aioflash.controller.RfFlashToolController;

import de.dorvavan.message.Gateway;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

public class RfFlashToolPanel extends JPanel {
	private static final long serialVersionUID = -6972069212972047387L;
	/**
	 * Records failures from gateway search, service start and service stop; only search failures
	 * are also shown to the user.
	 */
	private Logger logger = Logger.getLogger(RfFlashToolPanel.class);
	private JTextField rffirmwareFileText;
	private JLabel lblGif;
	private JButton btnStart;
	private JButton btnStop;
	/**
	 * Raw JList whose entries are Gateway objects from gatewayListModel; selection is limited to
	 * one row so the MAC label and Start refer to a single gateway.
	 */
	private JList gatewayList;
	private DefaultListModel gatewayListModel;
	/**
	 * Shows the MAC of the selected gateway; clearGateway empties it.
	 */
	private JLabel lblgatewayMAC;

	public RfFlashToolPanel() {
		super();
		this.setLayout(new BorderLayout(0, 0));

		JSplitPane splitPane = new JSplitPane();
		this.add(splitPane);

		JScrollPane scrollPane = new JScrollPane();
		splitPane.setLeftComponent(scrollPane);
		scrollPane.setMinimumSize(new Dimension(120, 300));

		gatewayList = new JList();
		gatewayList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		gatewayList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				// The index is -1 when the selection is cleared. The label then keeps its previous
				// text, so clearGateway resets it separately.
				int i = gatewayList.getSelectedIndex();
				if (i != -1) {
					Gateway gateway = (Gateway) gatewayListModel.get(i);
					lblgatewayMAC.setText(gateway.getMacAddress());
				}

			}
		});
		gatewayListModel = new DefaultListModel();
		gatewayList.setModel(gatewayListModel);
		scrollPane.setViewportView(gatewayList);

		JPanel panel = new JPanel();
		splitPane.setRightComponent(panel);
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[] { 0, 0, 0, 0, 0, 0 };
		// Row 4 is given 70 pixels to reserve room for the busy animation, and row 5 stays empty
		// as a spacer. The 1.0 weights on rows 0 and 7 take up spare height, which keeps the
		// content vertically centred.
		gbl_panel.rowHeights = new int[] { 0, 0, 0, 0, 70, 0, 0, 0, 0 };
		gbl_panel.columnWeights = new double[] { 1.0, 0.0, 1.0, 1.0, 1.0,
				Double.MIN_VALUE };
		gbl_panel.rowWeights = new double[] { 1.0, 0.0, 0.0, 0.0, 0.0, 0.0,
				0.0, 1.0, Double.MIN_VALUE };
		panel.setLayout(gbl_panel);

		JLabel lblAioRfFlash = new JLabel("a.i.o. RF Flash Tool vBeta");
		GridBagConstraints gbc_lblAioRfFlash = new GridBagConstraints();
		gbc_lblAioRfFlash.gridwidth = 3;
		gbc_lblAioRfFlash.insets = new Insets(0, 0, 5, 5);
		gbc_lblAioRfFlash.gridx = 1;
		gbc_lblAioRfFlash.gridy = 1;
		panel.add(lblAioRfFlash, gbc_lblAioRfFlash);

		JLabel lblGatewayMac = new JLabel("Gateway MAC:");
		GridBagConstraints gbc_lblGatewayMac = new GridBagConstraints();
		gbc_lblGatewayMac.anchor = GridBagConstraints.EAST;
		gbc_lblGatewayMac.insets = new Insets(0, 0, 5, 5);
		gbc_lblGatewayMac.gridx = 1;
		gbc_lblGatewayMac.gridy = 2;
		panel.add(lblGatewayMac, gbc_lblGatewayMac);

		lblgatewayMAC = new JLabel("");
		GridBagConstraints gbc_lblgatewayMAC = new GridBagConstraints();
		gbc_lblgatewayMAC.anchor = GridBagConstraints.WEST;
		gbc_lblgatewayMAC.gridwidth = 2;
		gbc_lblgatewayMAC.insets = new Insets(0, 0, 5, 5);
		gbc_lblgatewayMAC.gridx = 2;
		gbc_lblgatewayMAC.gridy = 2;
		panel.add(lblgatewayMAC, gbc_lblgatewayMAC);

		JLabel lblRfFirmwareFile = new JLabel("RF Firmware file:");
		GridBagConstraints gbc_lblRfFirmwareFile = new GridBagConstraints();
		gbc_lblRfFirmwareFile.anchor = GridBagConstraints.EAST;
		gbc_lblRfFirmwareFile.insets = new Insets(0, 0, 5, 5);
		gbc_lblRfFirmwareFile.gridx = 1;
		gbc_lblRfFirmwareFile.gridy = 3;
		panel.add(lblRfFirmwareFile, gbc_lblRfFirmwareFile);

		rffirmwareFileText = new JTextField();
		// Clicking the field opens a file chooser. The field stays editable, though, and Start
		// reads whatever text it holds.
		rffirmwareFileText.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent mouseEvent) {
				// a disabled component still gets mouse events
				if (!mouseEvent.getComponent().isEnabled())
					return;
				JFileChooser chooser = new JFileChooser();
				chooser.setFileFilter(new FileFilter() {
					public String getDescription() {
						return "Firmware file.(*.hex)";
					}

					public boolean accept(File f) {
						String fileName = f.getName();
						// Directories are accepted so the user can navigate into them. The suffix
						// test is case-sensitive, so a file named FW.HEX is hidden.
						if (fileName.endsWith(".hex") || f.isDirectory()) {
							return true;
						} else {
							return false;
						}
					}
				});
				int result = chooser.showOpenDialog(RfFlashToolPanel.this);
				// Cancel or a dialog error leaves both the field and the controller unchanged.
				if (result != JFileChooser.APPROVE_OPTION) {
					return;
				}

				rffirmwareFileText.setText(chooser.getSelectedFile().getAbsolutePath());
				// Only a chooser selection notifies the controller; a path typed by hand reaches
				// it only when Start is pressed.
				RfFlashToolController.getInstance().onSelectRFChipFirmware(rffirmwareFileText.getText().trim());
			}
		});

		GridBagConstraints gbc_rffirmwareFileText = new GridBagConstraints();
		gbc_rffirmwareFileText.gridwidth = 2;
		gbc_rffirmwareFileText.insets = new Insets(0, 0, 5, 5);
		gbc_rffirmwareFileText.fill = GridBagConstraints.HORIZONTAL;
		gbc_rffirmwareFileText.gridx = 2;
		gbc_rffirmwareFileText.gridy = 3;
		panel.add(rffirmwareFileText, gbc_rffirmwareFileText);
		rffirmwareFileText.setColumns(10);

		lblGif = new JLabel();
		// Hidden until startService reports success, then shown while the service runs.
		lblGif.setVisible(false);
		// The leading slash makes this a classpath-absolute lookup, resolved through
		// AioFlashApplication's class loader.
		ImageIcon workingIcon = new ImageIcon(AioFlashApplication.class.getResource("/com/jalsavik/aioflash/gui/res/loadingbig.gif"));
		lblGif.setIcon(workingIcon);
		lblGif.setSize(200, 200);
		GridBagConstraints gbc_lblGif = new GridBagConstraints();
		gbc_lblGif.gridwidth = 3;
		gbc_lblGif.insets = new Insets(0, 0, 5, 5);
		gbc_lblGif.gridx = 1;
		gbc_lblGif.gridy = 4;
		panel.add(lblGif, gbc_lblGif);

		JButton btnRefreshGatewayList = new JButton("Refresh List");
		// A MouseListener reacts to clicks only, not to keyboard activation, and it still fires on
		// a disabled button, so each listener checks that its component is enabled.
		btnRefreshGatewayList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent mouseEvent) {
				// a disabled component still gets mouse events
				if (!mouseEvent.getComponent().isEnabled())
					return;
				try {
					RfFlashToolController.getInstance().searchGateway();
				} catch (IOException e) {
					// Unlike start and stop failures, a search failure is also reported in a
					// dialog.
					logger.error("gateway search error.", e);
					JOptionPane.showMessageDialog(RfFlashToolPanel.this, "Cannot search for gateways",
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		GridBagConstraints gbc_btnRefreshGatewayList = new GridBagConstraints();
		gbc_btnRefreshGatewayList.insets = new Insets(0, 0, 5, 5);
		gbc_btnRefreshGatewayList.gridx = 1;
		gbc_btnRefreshGatewayList.gridy = 6;
		panel.add(btnRefreshGatewayList, gbc_btnRefreshGatewayList);

		btnStart = new JButton("Start");
		btnStart.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// a disabled component still gets mouse events
				if (!e.getComponent().isEnabled())
					return;
				try {
					String firmwarePath = rffirmwareFileText.getText().trim();
					// If no row is selected, null is passed and startService decides what to do
					// with it; a false result leaves the panel unchanged.
					Gateway gateway = null;
					int i = gatewayList.getSelectedIndex();
					if (i != -1) {
						gateway = (Gateway) gatewayListModel.get(i);
					}
					// On success every input is disabled, so the firmware path and gateway cannot
					// change while the service runs. An IOException is only logged, and the panel
					// stays idle.
					if (RfFlashToolController.getInstance().startService(firmwarePath, gateway)) {
						lblGif.setVisible(true);
						btnStart.setEnabled(false);
						btnStop.setEnabled(true);
						btnRefreshGatewayList.setEnabled(false);
						rffirmwareFileText.setEnabled(false);
						gatewayList.setEnabled(false);
					}
				} catch (IOException ex) {
					logger.error("start aio rf flash contoller service error.", ex);
				}
			}
		});
		GridBagConstraints gbc_btnStart = new GridBagConstraints();
		gbc_btnStart.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnStart.insets = new Insets(0, 0, 5, 5);
		gbc_btnStart.gridx = 2;
		gbc_btnStart.gridy = 6;
		panel.add(btnStart, gbc_btnStart);

		btnStop = new JButton("Stop");
		btnStop.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// a disabled component still gets mouse events
				if (!e.getComponent().isEnabled())
					return;
				try {
					// The idle state is restored only if stopService returns normally. On an
					// IOException the panel stays in its running state and Stop remains enabled
					// for another try.
					RfFlashToolController.getInstance().stopService();
					lblGif.setVisible(false);
					btnStart.setEnabled(true);
					btnStop.setEnabled(false);
					btnRefreshGatewayList.setEnabled(true);
					rffirmwareFileText.setEnabled(true);
					gatewayList.setEnabled(true);
				} catch (IOException ex) {
					logger.error("stop aio flash contoller service error.", ex);
				}
			}
		});
		GridBagConstraints gbc_btnStop = new GridBagConstraints();
		gbc_btnStop.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnStop.insets = new Insets(0, 0, 5, 5);
		gbc_btnStop.gridx = 3;
		gbc_btnStop.gridy = 6;
		panel.add(btnStop, gbc_btnStop);
		// Starting with Stop disabled sets up the alternation: Start→running enables only Stop,
		// and Stop→idle enables only Start.
		btnStop.setEnabled(false);

	}

	/**
	 * Adds a gateway to the list unless the model already holds one equal to it. indexOf compares
	 * with Gateway.equals, so repeated reports of the same gateway produce one row.
	 */
	public void onGatewayFound(final Gateway gateway) {
		// Must update the UI through EDT.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// The model is otherwise touched only from listeners and other queued runnables,
				// so this lock guards these three callbacks against each other.
				synchronized (gatewayListModel) {
					int i = gatewayListModel.indexOf(gateway);
					if (i == -1) {
						gatewayListModel.addElement(gateway);
					}
				}
			}
		});
	}

	/**
	 * Replaces the list entry equal to the given gateway with the new object so the list shows its
	 * current state. Gateways not yet in the list are ignored rather than added. The MAC label is
	 * not refreshed here.
	 */
	public void onGatewayUpdate(final Gateway gateway) {
		// Must update the UI through EDT.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				synchronized (gatewayListModel) {
					int i = gatewayListModel.indexOf(gateway);
					if (i != -1) {
						gatewayListModel.setElementAt(gateway, i);
					}
				}
			}
		});
	}

	/**
	 * Empties the list and the MAC label. Clearing the model drops the selection, and the
	 * selection listener skips index -1, so the label has to be reset here.
	 */
	public void clearGateway() {
		// Must update the UI through EDT.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				synchronized (gatewayListModel) {
					lblgatewayMAC.setText("");
					gatewayListModel.clear();
				}
			}
		});
	}

	/**
	 * Only sets the field text and does not call onSelectRFChipFirmware. filePath must be
	 * non-null, because trim is called on it inside the queued runnable.
	 */
	public void setrffirmwareFile(final String filePath) {
		// Must update the UI through EDT.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				rffirmwareFileText.setText(filePath.trim());
			}
		});
	}
}
