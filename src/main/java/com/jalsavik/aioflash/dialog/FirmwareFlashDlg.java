/*
 * Builds a fixed-size dialog with two progress bars, each with a caption under it: one for gateway
 * firmware and one for RF chip firmware. Above them is a MAC label, and below them a red hint to
 * re-plug the gateway's power. A GridBagLayout puts every component in column 1, with weighted
 * empty columns and rows around it, so the block stays centred. Each setter posts its change to
 * the Swing event thread with invokeLater, so it can be called from any thread and returns before
 * the change shows. The title bar's close button does nothing, so only code hides the dialog.
 */
package com.jalsavik.aioflash.dialog;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class FirmwareFlashDlg extends JDialog {

	private static final long serialVersionUID = 3839305857608151306L;

	private final JLabel lblFlashFirmware;
	private final JLabel lblFlashRFChipFirmware;
	private final JProgressBar flashFirmwareBar;
	private final JProgressBar flashRFChipFirmwareBar;
	/**
	 * Row 1 label; setGatewayMAC adds the MAC to its text.
	 */
	private JLabel lblFlashGatewayWith;
	private JLabel lblIfTheFlash;
	private JLabel lblPleaseRepluginThe;

	public FirmwareFlashDlg(Frame frame) {
		super(frame);
		setUndecorated(false);
		setResizable(false);
		// The close button is ignored, so the owner of the flash must hide the dialog.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// The 350 by 240 size stays; the position is replaced by setCenter at the end of the
		// constructor.
		setBounds(100, 100, 350, 240);
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 1 is a fixed 250 pixels; columns 0 and 2 have weight 1.0, so spare width is split
		// equally on both sides.
		gridBagLayout.columnWidths = new int[] { 0, 250, 0, 0 };
		// Rows 2 and 7 are 10-pixel gaps, rows 3 to 6 hold bar, caption, bar, caption, and rows 0
		// and 10 take weight 1.0 to centre the block vertically.
		gridBagLayout.rowHeights = new int[] { 0, 0, 10, 20, 14, 20, 14, 10, 0,
				0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 1.0, 0.0, 1.0,
				Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 1.0, 0.0, 0.0, 0.0, 0.0, 0.0,
				0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		lblFlashGatewayWith = new JLabel("Flash Gateway With MAC:");
		GridBagConstraints gbc_lblFlashGatewayWith = new GridBagConstraints();
		gbc_lblFlashGatewayWith.anchor = GridBagConstraints.WEST;
		gbc_lblFlashGatewayWith.insets = new Insets(0, 0, 5, 5);
		gbc_lblFlashGatewayWith.gridx = 1;
		gbc_lblFlashGatewayWith.gridy = 1;
		getContentPane().add(lblFlashGatewayWith, gbc_lblFlashGatewayWith);

		// Row 3, with its caption in row 4 directly below.
		flashFirmwareBar = new JProgressBar();
		GridBagConstraints gbc_flashFirmwareBar = new GridBagConstraints();
		gbc_flashFirmwareBar.fill = GridBagConstraints.HORIZONTAL;
		gbc_flashFirmwareBar.anchor = GridBagConstraints.NORTH;
		gbc_flashFirmwareBar.insets = new Insets(0, 0, 5, 5);
		gbc_flashFirmwareBar.gridx = 1;
		gbc_flashFirmwareBar.gridy = 3;
		getContentPane().add(flashFirmwareBar, gbc_flashFirmwareBar);

		lblFlashFirmware = new JLabel("Flash firmware");
		GridBagConstraints gbc_lblFlashFirmware = new GridBagConstraints();
		gbc_lblFlashFirmware.anchor = GridBagConstraints.WEST;
		gbc_lblFlashFirmware.fill = GridBagConstraints.VERTICAL;
		gbc_lblFlashFirmware.insets = new Insets(0, 0, 5, 5);
		gbc_lblFlashFirmware.gridx = 1;
		gbc_lblFlashFirmware.gridy = 4;
		getContentPane().add(lblFlashFirmware, gbc_lblFlashFirmware);

		flashRFChipFirmwareBar = new JProgressBar();
		GridBagConstraints gbc_flashRFChipFirmwareBar = new GridBagConstraints();
		gbc_flashRFChipFirmwareBar.fill = GridBagConstraints.HORIZONTAL;
		gbc_flashRFChipFirmwareBar.anchor = GridBagConstraints.NORTH;
		gbc_flashRFChipFirmwareBar.insets = new Insets(0, 0, 5, 5);
		gbc_flashRFChipFirmwareBar.gridx = 1;
		gbc_flashRFChipFirmwareBar.gridy = 5;
		getContentPane().add(flashRFChipFirmwareBar, gbc_flashRFChipFirmwareBar);

		lblFlashRFChipFirmware = new JLabel("Flash RF chip firmware");
		GridBagConstraints gbc_lblFlashRFChipFirmware = new GridBagConstraints();
		gbc_lblFlashRFChipFirmware.anchor = GridBagConstraints.WEST;
		gbc_lblFlashRFChipFirmware.insets = new Insets(0, 0, 5, 5);
		gbc_lblFlashRFChipFirmware.fill = GridBagConstraints.VERTICAL;
		gbc_lblFlashRFChipFirmware.gridx = 1;
		gbc_lblFlashRFChipFirmware.gridy = 6;
		getContentPane().add(lblFlashRFChipFirmware, gbc_lblFlashRFChipFirmware);

		// Rows 8 and 9 hold the two red hint lines under the bars.
		lblIfTheFlash = new JLabel(
				"If the flash process do not start automatically,");
		lblIfTheFlash.setForeground(Color.RED);
		GridBagConstraints gbc_lblIfTheFlash = new GridBagConstraints();
		gbc_lblIfTheFlash.anchor = GridBagConstraints.WEST;
		gbc_lblIfTheFlash.insets = new Insets(0, 0, 5, 5);
		gbc_lblIfTheFlash.gridx = 1;
		gbc_lblIfTheFlash.gridy = 8;
		getContentPane().add(lblIfTheFlash, gbc_lblIfTheFlash);

		lblPleaseRepluginThe = new JLabel(
				"Please re-plugin the power of the gateway.");
		lblPleaseRepluginThe.setForeground(Color.RED);
		GridBagConstraints gbc_lblPleaseRepluginThe = new GridBagConstraints();
		gbc_lblPleaseRepluginThe.anchor = GridBagConstraints.WEST;
		gbc_lblPleaseRepluginThe.insets = new Insets(0, 0, 5, 5);
		gbc_lblPleaseRepluginThe.gridx = 1;
		gbc_lblPleaseRepluginThe.gridy = 9;
		getContentPane().add(lblPleaseRepluginThe, gbc_lblPleaseRepluginThe);
		
		setCenter();
	}

	/**
	 * The value is on the bar's default 0 to 100 scale.
	 */
	public void setFlashFirmwareProgress(final int progress) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				flashFirmwareBar.setValue(progress);
			}
		});
	}

	public void setFlashRFChipFirmwareProgress(final int progress) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				flashRFChipFirmwareBar.setValue(progress);
			}
		});
	}

	/**
	 * The MAC goes straight after the colon with no space between them.
	 */
	public void setGatewayMAC(final String gatewayMac) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				lblFlashGatewayWith.setText("Flash Gateway With MAC:"
						+ gatewayMac);
			}
		});
	}

	/**
	 * Replaces the RF chip caption in row 6, not the MAC label.
	 */
	public void setProgressInfo(final String info) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				lblFlashRFChipFirmware.setText(info);
			}
		});
	}
	
	/**
	 * Centres over the owner: with an owner at (0,0) sized 800 by 600 and this 350 by 240 dialog,
	 * the result is ((800-350)/2, (600-240)/2) = (225, 180).
	 */
	public void setCenter() {
		Rectangle parentRect = getParent().getBounds();
		Rectangle selfRect = getBounds();
		int newX = (parentRect.width - selfRect.width) / 2 + parentRect.x;
		int newY = (parentRect.height - selfRect.height) / 2 + parentRect.y;
		setLocation(newX, newY);
	}

}
