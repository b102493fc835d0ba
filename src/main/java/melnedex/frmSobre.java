/*
 * Builds a small window with a bold program name above a one-line description, stacked by a
 * GroupLayout, sized to its labels and centred on the screen; main shows it on the event dispatch
 * thread.
 */
package melnedex;

import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * About window, opened by the main window's "sobre" button. Closing it disposes only this window.
 */
public class frmSobre extends JFrame {

	public frmSobre() {
		initComponents();
	}

	private void initComponents() {

		lblNome = new JLabel();
		lblDescricao = new JLabel();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Sobre");

		lblNome.setFont(new Font("Tahoma", Font.BOLD, 14));
		lblNome.setText("MelneDex");

		lblDescricao.setText("Recebe linhas de log por uma porta TCP e as separa em guias pela tag.");

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Both labels share one leading-aligned column between the container gaps, so the window
		// is as wide as the longer label, here the description.
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblNome)
						.addComponent(lblDescricao))
				.addContainerGap());
		// Vertically the name comes first, then the description after a related-component gap,
		// with container gaps at the top and bottom.
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(lblNome)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(lblDescricao)
				.addContainerGap());
		// pack must come first: setLocationRelativeTo(null) centres the window on the screen using
		// its current size.
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Builds and shows the window on the event dispatch thread. args is not used.
	 */
	public static void main(String args[]) {
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				new frmSobre().setVisible(true);
			}
		});
	}

	private JLabel lblDescricao;
	private JLabel lblNome;
}
