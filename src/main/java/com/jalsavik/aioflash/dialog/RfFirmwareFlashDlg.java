/*
 * Builds a small undecorated dialog for one RF chip flash, with a chip info label, a progress bar
 * and a caption, centred over its owner. RfFlashToolController creates it once, resets and shows
 * it for each flash, feeds it packet percentages and hides it when the transfer ends or fails. Its
 * setters post their changes to the Swing event thread with invokeLater, so the transfer listener
 * can call them from its own thread.
 */
package com.jalsavik.aioflash.dialog;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class RfFirmwareFlashDlg extends JDialog {

	private static final long serialVersionUID = 3839305857608151306L;

	private final JLabel lblFlashRFChipFirmware;
	private final JProgressBar flashRFChipFirmwareBar;
	private JLabel lblFlashRfChipWith;

	public RfFirmwareFlashDlg(Frame frame) {
		super(frame);
		// With no title bar there is no close button, and the close operation is ignored too, so
		// only code hides it.
		setUndecorated(true);
		setResizable(false);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setBounds(100, 100, 350, 170);
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 1 is a fixed 250 pixels and the weighted columns 0 and 2 share the spare width,
		// which keeps the content centred.
		gridBagLayout.columnWidths = new int[] { 0, 250, 0, 0 };
		// Row 3 holds the 20-pixel bar and row 4 the 14-pixel caption; rows 0 and 5 carry weight
		// to centre them vertically.
		gridBagLayout.rowHeights = new int[] { 0, 0, 0, 20, 14, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 1.0, 0.0, 1.0,
				Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 1.0, 0.0, 0.0, 0.0, 0.0, 1.0,
				Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		lblFlashRfChipWith = new JLabel("Flash RF Chip With Info:");
		GridBagConstraints gbc_lblFlashRfChipWith = new GridBagConstraints();
		gbc_lblFlashRfChipWith.anchor = GridBagConstraints.WEST;
		gbc_lblFlashRfChipWith.insets = new Insets(0, 0, 5, 5);
		gbc_lblFlashRfChipWith.gridx = 1;
		gbc_lblFlashRfChipWith.gridy = 1;
		getContentPane().add(lblFlashRfChipWith, gbc_lblFlashRfChipWith);

		flashRFChipFirmwareBar = new JProgressBar();
		GridBagConstraints gbc_flashRFChipFirmwareBar = new GridBagConstraints();
		gbc_flashRFChipFirmwareBar.fill = GridBagConstraints.HORIZONTAL;
		gbc_flashRFChipFirmwareBar.anchor = GridBagConstraints.NORTH;
		gbc_flashRFChipFirmwareBar.insets = new Insets(0, 0, 5, 5);
		gbc_flashRFChipFirmwareBar.gridx = 1;
		gbc_flashRFChipFirmwareBar.gridy = 3;
		getContentPane().add(flashRFChipFirmwareBar, gbc_flashRFChipFirmwareBar);

		lblFlashRFChipFirmware = new JLabel("Flash RF chip firmware");
		GridBagConstraints gbc_lblFlashRFChipFirmware = new GridBagConstraints();
		gbc_lblFlashRFChipFirmware.anchor = GridBagConstraints.WEST;
		gbc_lblFlashRFChipFirmware.insets = new Insets(0, 0, 5, 5);
		gbc_lblFlashRFChipFirmware.fill = GridBagConstraints.VERTICAL;
		gbc_lblFlashRFChipFirmware.gridx = 1;
		gbc_lblFlashRFChipFirmware.gridy = 4;
		getContentPane().add(lblFlashRFChipFirmware, gbc_lblFlashRFChipFirmware);

		setCenter();
	}

	/**
	 * Expects a percentage on the bar's default 0 to 100 scale, as the controller works it out
	 * from the packet counts.
	 */
	public void setFlashRFChipFirmwareProgress(final int progress) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				flashRFChipFirmwareBar.setValue(progress);
			}
		});
	}

	public void setRfChipID(final String id) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// The id follows the label text after a space.
				lblFlashRfChipWith.setText("Flash RF Chip With Info: " + id);
			}
		});
	}

	/**
	 * Centres over the owner, the same way as in FirmwareFlashDlg; the controller calls it again
	 * after each show.
	 */
	public void setCenter() {
		Rectangle parentRect = getParent().getBounds();
		Rectangle selfRect = getBounds();
		int newX = (parentRect.width - selfRect.width) / 2 + parentRect.x;
		int newY = (parentRect.height - selfRect.height) / 2 + parentRect.y;
		setLocation(newX, newY);
	}
}
