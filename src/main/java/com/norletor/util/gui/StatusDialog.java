package com.norletor.util.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A dialog with a text and a progress bar, shown while a worker thread loads. The worker sets the
 * percentage and disposes the dialog; show() returns then, or at once when dispose() came first.
 * Showing and disposing both happen on the event thread, so neither can slip between the other's
 * steps.
 */
public class StatusDialog extends JDialog {
	private JProgressBar m_progressBar = new JProgressBar(0, 100);
	private volatile int m_loadPercentage = 0;
	private volatile boolean m_disposed = false;

	public StatusDialog(Frame parent, String title, boolean modal, String text) {
		super(parent, title, modal);
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(new JLabel(text), BorderLayout.NORTH);
		panel.add(m_progressBar, BorderLayout.CENTER);
		getContentPane().add(panel);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		pack();
		setSize(Math.max(getWidth(), 300), getHeight());
	}

	/**
	 * Centres the dialog over its parent, or over the screen without one.
	 */
	public void centerDialog() {
		setLocationRelativeTo(getParent());
	}

	public void setLoadPercentage(final int percentage) {
		m_loadPercentage = percentage;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				m_progressBar.setValue(percentage);
			}
		});
	}

	public int getLoadPercentage() {
		return m_loadPercentage;
	}

	public void show() {
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						show();
					}
				});
			}
			catch (InterruptedException e) {
			}
			catch (InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			}
			return;
		}
		if (!m_disposed)
			super.show();
	}

	public void dispose() {
		m_disposed = true;
		if (SwingUtilities.isEventDispatchThread())
			super.dispose();
		else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					StatusDialog.super.dispose();
				}
			});
		}
	}
}
