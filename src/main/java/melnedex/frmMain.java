/*
 * Shows a Swing window that listens on a TCP port and sorts each received text line into tabs by
 * its leading bracket tag. Pressing começa binds a ServerSocket on the typed port, and execute
 * then starts a reader thread that accepts a client, reads lines and hands each one to the event
 * thread to append. Pressing para sets the shared stop flag, interrupts that thread and closes
 * both sockets. The sockets, thread and stop flag are static fields shared by the handlers and the
 * thread, and começa and para are toggled so that only one of them is enabled at a time.
 */
package melnedex;

import static javax.swing.GroupLayout.DEFAULT_SIZE;
import static javax.swing.GroupLayout.PREFERRED_SIZE;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

public class frmMain extends JFrame {

	/**
	 * SimpleDateFormat is not thread-safe; it is only used inside the event-thread block of the
	 * reader, so one instance is enough.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private static int cont = 0;
	private static BufferedReader in;

	/**
	 * Replaced by each execute call; btnParaActionPerformed interrupts whichever thread was
	 * started last.
	 */
	public static Thread th;
	/**
	 * Stop flag written by the event thread and polled by the reader loop; the catch block also
	 * checks it so that an error caused by stopping does not trigger a second stop.
	 */
	public static boolean para = false;

	/**
	 * Static so the stop handler can close the listening socket and the accepted client that the
	 * reader thread opened; skt stays null until a client connects.
	 */
	public static ServerSocket srv;
	public static Socket skt;

	public frmMain() {
		initComponents();
	}

	private void initComponents() {

		jTabbedPane1 = new JTabbedPane();
		jScrollPane1 = new JScrollPane();
		txaTodas = new JTextArea();
		jScrollPane2 = new JScrollPane();
		txaAtual = new JTextArea();
		jScrollPane3 = new JScrollPane();
		txaTrace = new JTextArea();
		jScrollPane4 = new JScrollPane();
		txaUses = new JTextArea();
		jScrollPane5 = new JScrollPane();
		txaSQL = new JTextArea();
		jScrollPane6 = new JScrollPane();
		txaLogin = new JTextArea();
		jScrollPane7 = new JScrollPane();
		txaHandler = new JTextArea();
		jScrollPane8 = new JScrollPane();
		txaProfile = new JTextArea();
		jScrollPane9 = new JScrollPane();
		txaError = new JTextArea();
		jScrollPane10 = new JScrollPane();
		txaCustom = new JTextArea();
		btnPara = new JButton();
		lblCon = new JLabel();
		btnLimpa = new JButton();
		btnComeca = new JButton();
		btnSobre = new JButton();
		txtPorta = new JTextField();
		jLabel1 = new JLabel();
		chbLimpa = new JCheckBox();

		// EXIT_ON_CLOSE ends the whole JVM, which also ends a reader thread that is still blocked
		// in accept or readLine.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("MelneDex");
		setFont(new Font("Albertus", Font.PLAIN, 8));
		jTabbedPane1.setToolTipText("null");
		txaTodas.setColumns(20);
		txaTodas.setFont(new Font("Monospaced", Font.PLAIN, 12));
		txaTodas.setLineWrap(true);
		txaTodas.setRows(5);
		txaTodas.setWrapStyleWord(true);
		jScrollPane1.setViewportView(txaTodas);

		// Todas receives every line prefixed with its counter, while Pág.Atual below receives the
		// raw line without a number.
		jTabbedPane1.addTab("Todas", jScrollPane1);

		txaAtual.setColumns(20);
		txaAtual.setFont(new Font("Monospaced", Font.PLAIN, 12));
		txaAtual.setLineWrap(true);
		txaAtual.setRows(5);
		txaAtual.setWrapStyleWord(true);
		jScrollPane2.setViewportView(txaAtual);

		jTabbedPane1.addTab("Pág.Atual", jScrollPane2);

		txaTrace.setColumns(20);
		txaTrace.setFont(new Font("Monospaced", Font.PLAIN, 12));
		txaTrace.setLineWrap(true);
		txaTrace.setRows(5);
		txaTrace.setWrapStyleWord(true);
		jScrollPane3.setViewportView(txaTrace);

		jTabbedPane1.addTab("Trace", jScrollPane3);

		txaUses.setColumns(20);
		txaUses.setFont(new Font("Monospaced", Font.PLAIN, 12));
		txaUses.setLineWrap(true);
		txaUses.setRows(5);
		txaUses.setWrapStyleWord(true);
		jScrollPane4.setViewportView(txaUses);

		jTabbedPane1.addTab("Uses", jScrollPane4);

		txaSQL.setColumns(20);
		txaSQL.setFont(new Font("Monospaced", Font.PLAIN, 12));
		txaSQL.setLineWrap(true);
		txaSQL.setRows(5);
		txaSQL.setWrapStyleWord(true);
		jScrollPane5.setViewportView(txaSQL);

		jTabbedPane1.addTab("SQL", jScrollPane5);

		txaLogin.setColumns(20);
		txaLogin.setFont(new Font("Monospaced", Font.PLAIN, 12));
		txaLogin.setLineWrap(true);
		txaLogin.setRows(5);
		txaLogin.setWrapStyleWord(true);
		jScrollPane6.setViewportView(txaLogin);

		jTabbedPane1.addTab("Login", jScrollPane6);

		txaHandler.setColumns(20);
		txaHandler.setFont(new Font("Monospaced", Font.PLAIN, 12));
		txaHandler.setLineWrap(true);
		txaHandler.setRows(5);
		txaHandler.setWrapStyleWord(true);
		jScrollPane7.setViewportView(txaHandler);

		jTabbedPane1.addTab("Handler", jScrollPane7);

		txaProfile.setColumns(20);
		txaProfile.setFont(new Font("Monospaced", Font.PLAIN, 12));
		txaProfile.setLineWrap(true);
		txaProfile.setRows(5);
		txaProfile.setWrapStyleWord(true);
		jScrollPane8.setViewportView(txaProfile);

		jTabbedPane1.addTab("Profile", jScrollPane8);

		txaError.setColumns(20);
		txaError.setFont(new Font("Monospaced", Font.PLAIN, 12));
		txaError.setLineWrap(true);
		txaError.setRows(5);
		txaError.setWrapStyleWord(true);
		jScrollPane9.setViewportView(txaError);

		jTabbedPane1.addTab("Error", jScrollPane9);

		txaCustom.setColumns(20);
		txaCustom.setFont(new Font("Monospaced", Font.PLAIN, 12));
		txaCustom.setLineWrap(true);
		txaCustom.setRows(5);
		txaCustom
				.setToolTipText("o comportamento da guia [Custom] é diferente das demais: após entrar, só para quando ocorrer outra tag, como [SQL], [Trace], etc.");
		txaCustom.setWrapStyleWord(true);
		jScrollPane10.setViewportView(txaCustom);

		// Custom is the last tab; its content is chosen by a carry-over flag in the reader rather
		// than by a tag on each line.
		jTabbedPane1.addTab("Custom", jScrollPane10);

		btnPara.setText("para");
		// Disabled until a server is bound, because the stop handler dereferences th and srv.
		btnPara.setEnabled(false);
		btnPara.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnParaActionPerformed(evt);
			}
		});

		lblCon.setFont(new Font("Tahoma", Font.BOLD, 12));
		lblCon.setForeground(new Color(255, 51, 51));
		lblCon.setText("não conectado");

		btnLimpa.setText("limpa");
		btnLimpa.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnLimpaActionPerformed(evt);
			}
		});

		btnComeca.setText("começa");
		btnComeca.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnComecaActionPerformed(evt);
			}
		});

		btnSobre.setFont(new Font("Tahoma", Font.PLAIN, 10));
		btnSobre.setText("sobre");
		btnSobre.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnSobreActionPerformed(evt);
			}
		});

		// Default listening port; its text is parsed by Integer.parseInt when começa is pressed.
		txtPorta.setText("9999");

		jLabel1.setText("porta");

		// Read by the reader thread after each line to decide whether to clear all tabs once the
		// counter passes 1000.
		chbLimpa.setSelected(true);
		chbLimpa.setText("limpeza automatica a cada 1000 linhas");
		chbLimpa.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				chbLimpaActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Horizontally the tabs span the full width, and the toolbar row sits right-aligned:
		// começa, para and limpa, then the status label stretching from 252 pixels, then a column
		// holding the checkbox and the porta label, port field and sobre button.
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																Alignment.LEADING)
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addComponent(
																				jTabbedPane1,
																				DEFAULT_SIZE,
																				738,
																				Short.MAX_VALUE)
																		.addContainerGap())
														.addGroup(
																Alignment.TRAILING,
																layout
																		.createSequentialGroup()
																		.addComponent(
																				btnComeca)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				btnPara)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				btnLimpa)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				lblCon,
																				DEFAULT_SIZE,
																				252,
																				Short.MAX_VALUE)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addGroup(
																				layout
																						.createParallelGroup(
																								Alignment.LEADING)
																						.addComponent(
																								chbLimpa)
																						.addGroup(
																								layout
																										.createSequentialGroup()
																										.addComponent(
																												jLabel1)
																										.addGap(
																												4,
																												4,
																												4)
																										.addComponent(
																												txtPorta,
																												PREFERRED_SIZE,
																												41,
																												PREFERRED_SIZE)
																										.addGap(
																												108,
																												108,
																												108)
																										.addComponent(
																												btnSobre)))
																		.addGap(
																				16,
																				16,
																				16)))));
		// Vertically the buttons, status label and port field share one baseline row, the checkbox
		// sits on its own row below it, and the tabs take the remaining height starting from 488
		// pixels.
		layout
				.setVerticalGroup(layout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(btnPara)
														.addComponent(btnLimpa)
														.addComponent(lblCon,
																PREFERRED_SIZE,
																23,
																PREFERRED_SIZE)
														.addComponent(btnComeca)
														.addComponent(btnSobre)
														.addComponent(txtPorta,
																PREFERRED_SIZE,
																DEFAULT_SIZE,
																PREFERRED_SIZE)
														.addComponent(jLabel1))
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(chbLimpa)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(jTabbedPane1,
												DEFAULT_SIZE, 488,
												Short.MAX_VALUE)
										.addContainerGap()));
		// Centres the 778x604 window on screen; for a 1920x1080 screen the origin is
		// ((1920-778)/2, (1080-604)/2) = (571, 238).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setBounds((screenSize.width - 778) / 2, (screenSize.height - 604) / 2,
				778, 604);
	}

	private void btnParaActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			// para is set before the interrupt and the socket closes so that the reader, when its
			// blocked call throws, sees para as true and does not call this handler again.
			para = true;
			th.interrupt();
			lblCon.setText("não conectado");
			// Closing the server socket makes a blocked accept() in the reader thread throw, and
			// closing the client socket does the same to a blocked read, which ends that thread
			// through its catch block.
			srv.close();
			// A client socket exists only after accept has returned, so skt is null if stop is
			// pressed while still waiting.
			if (skt != null) {
				skt.close();
			}
			btnPara.setEnabled(false);
			btnComeca.setEnabled(true);
			txtPorta.setEnabled(true);
		} catch (Exception e) {
			// Any failure here, including a close that throws, leaves the buttons in their running
			// state and shows the message in a dialog.
			lblCon.setText("???");
			JOptionPane.showMessageDialog(this, "Erro na conexão: " + e.getMessage());
		}
	}

	/**
	 * Also called on the event thread with a null event for the reader's automatic clearing, so evt
	 * must not be used here.
	 */
	private void btnLimpaActionPerformed(java.awt.event.ActionEvent evt) {
		txaAtual.setText("");
		txaTodas.setText("");
		txaTrace.setText("");
		txaUses.setText("");
		txaSQL.setText("");
		txaLogin.setText("");
		txaHandler.setText("");
		txaProfile.setText("");
		txaError.setText("");
		txaCustom.setText("");
	}

	private void btnComecaActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			lblCon.setText("aguardando conexão...");
			// Binding happens here on the event thread; a non-numeric port throws
			// NumberFormatException and a port already in use throws from the constructor, and
			// both reach the catch and leave the buttons unchanged.
			srv = new ServerSocket(Integer.parseInt(txtPorta.getText()));
			// The label changes once the port is bound; waiting for the client itself happens
			// later, in the reader thread's accept.
			lblCon.setText("conectado ao Miolo");
			lblCon.repaint();
			// para is reset before execute so that a new reader thread does not exit at once on a
			// flag left over from an earlier stop.
			para = false;
			btnPara.setEnabled(true);
			btnComeca.setEnabled(false);
			txtPorta.setEnabled(false);
			// Returns right away; all blocking socket work runs on the thread that execute starts.
			execute();
		} catch (Exception e) {
			lblCon.setText("não conectado");
			JOptionPane.showMessageDialog(this, "Erro na conexão: " + e.getMessage());
		}
	}

	private void btnSobreActionPerformed(java.awt.event.ActionEvent evt) {
		// Opens the sobre window through frmSobre.main with no arguments.
		frmSobre.main(null);
	}

	private void chbLimpaActionPerformed(java.awt.event.ActionEvent evt) {
	}

	public void execute() {
		th = new Thread(new Runnable() {
			// This counter shadows the static cont of the class, and the nested event-thread block
			// below updates this one, so the numbering belongs to the current reader thread.
			int cont = 0;
			boolean flagCustom = false;
			// Kept as a field rather than a local so the nested event-thread Runnable can append
			// the newline to it; a captured local would have to be effectively final.
			String vRetorno;

			public void run() {
				try {
					// Blocks until the first client connects; the stop handler ends this wait by
					// closing srv.
					skt = srv.accept();
					in = new BufferedReader(new InputStreamReader(skt.getInputStream()));
					while ((!Thread.currentThread().isInterrupted()) && (!para)) {
						while ((vRetorno = in.readLine()) != null) {
							// The text areas are changed on the event thread only, so a click on
							// limpa cannot come between an append and the caret move after it.
							EventQueue.invokeAndWait(new Runnable() {
								public void run() {
									// readLine strips the line terminator, so one is added back
									// before the line is appended to any text area.
									vRetorno += '\n';
									cont++;
									if (vRetorno.startsWith("[RESET_LOG_MESSAGES]")) {
										txaAtual.setText("");
										txaAtual.append("[INIT] Processo iniciando em " + dateFormat.format(new Date()) + "\n");
										// cont++ runs before this reset, so the reset line itself
										// is shown as "0: [RESET_LOG_MESSAGES]..." and the next
										// line is numbered 1.
										cont = 0;
									}
									String vMensagem = cont + ": " + vRetorno;
									txaTodas.append(vMensagem);
									txaTodas.setCaretPosition(txaTodas.getDocument().getLength());
									// After the INIT header, Pág.Atual receives the reset line as
									// well, because this append is not skipped for it.
									txaAtual.append(vRetorno);
									txaAtual.setCaretPosition(txaAtual.getDocument().getLength());
									// The tag checks are independent ifs, so a line could match
									// more than one, but each tag tested is a prefix none of the
									// others share.
									if (vRetorno.startsWith("[TRACE]")) {
										txaTrace.append(vMensagem);
										txaTrace.setCaretPosition(txaTrace.getDocument().getLength());
										flagCustom = false;
									}
									if (vRetorno.startsWith("[USES]")) {
										txaUses.append(vMensagem);
										txaUses.setCaretPosition(txaUses.getDocument().getLength());
										flagCustom = false;
									}
									if (vRetorno.startsWith("[SQL]")) {
										txaSQL.append(vMensagem);
										txaSQL.setCaretPosition(txaSQL.getDocument().getLength());
										flagCustom = false;
									}
									if (vRetorno.startsWith("[LOGIN]")) {
										txaLogin.append(vMensagem);
										txaLogin.setCaretPosition(txaLogin.getDocument().getLength());
										flagCustom = false;
									}
									if (vRetorno.startsWith("[HANDLER]")) {
										txaHandler.append(vMensagem);
										txaHandler.setCaretPosition(txaHandler.getDocument().getLength());
										flagCustom = false;
									}
									if (vRetorno.startsWith("[PROFILE]")) {
										txaProfile.append(vMensagem);
										txaProfile.setCaretPosition(txaProfile.getDocument().getLength());
										flagCustom = false;
									}
									// Both spellings are tested because "[ERRORS]" does not start
									// with "[ERROR]": its seventh character is 'S', not ']'.
									if ((vRetorno.startsWith("[ERRORS]")) || (vRetorno.startsWith("[ERROR]"))) {
										txaError.append(vMensagem);
										txaError.setCaretPosition(txaError.getDocument().getLength());
										flagCustom = false;
									}
									// once a [CUSTOM] line arrives, every following line goes here until another tag shows up
									if ((vRetorno.startsWith("[CUSTOM]")) || (flagCustom)) {
										txaCustom.append(vMensagem);
										txaCustom.setCaretPosition(txaCustom.getDocument().getLength());
										flagCustom = true;
									}
								}
							});
							// Pauses the reader for 10 ms after each line, which caps intake at
							// roughly 100 lines per second and gives the event thread time to
							// repaint.
							Thread.sleep(10);
							// Checked on the reader thread after the line is shown: with cont at
							// 0, the 1001st line makes cont 1001, which exceeds 1000, so that line
							// is displayed and then all tabs are cleared.
							if ((cont > 1000) && (chbLimpa.isSelected())) {
								cont = 0;
								EventQueue.invokeAndWait(new Runnable() {
									public void run() {
										// Clearing goes through invokeAndWait so the text areas
										// are changed only on the event thread, and the next line
										// is read only after the clear has finished.
										btnLimpaActionPerformed(null);
									}
								});
							}
						}
						// client disconnected: wait for the next connection
						if (!in.ready()) {
							skt.close();
							skt = srv.accept();
							in = new BufferedReader(new InputStreamReader(skt.getInputStream()));
							Thread.sleep(100);
						}
					}
					// Reached only when the interrupt flag or para is seen after a reconnect pass;
					// a stop that closes the sockets usually leaves through the catch instead.
					System.out.println("SAIU DO LOOP!");
				} catch (Exception e) {
					System.out.println("Erro: " + e.getMessage());
					// A read error that para did not cause puts the window back in its stopped
					// state and releases both sockets, as para does.
					if (!para) {
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								btnParaActionPerformed(null);
							}
						});
					}
				}
			}
		});
		th.start();
	}

	public static void main(String args[]) {
		// The window is built and shown on the event thread; args is ignored.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				new frmMain().setVisible(true);
			}
		});
	}

	private JButton btnComeca;
	private JButton btnLimpa;
	private JButton btnPara;
	private JButton btnSobre;
	private JCheckBox chbLimpa;
	private JLabel jLabel1;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane10;
	private JScrollPane jScrollPane2;
	private JScrollPane jScrollPane3;
	private JScrollPane jScrollPane4;
	private JScrollPane jScrollPane5;
	private JScrollPane jScrollPane6;
	private JScrollPane jScrollPane7;
	private JScrollPane jScrollPane8;
	private JScrollPane jScrollPane9;
	private JTabbedPane jTabbedPane1;
	private JLabel lblCon;
	private JTextArea txaAtual;
	private JTextArea txaCustom;
	private JTextArea txaError;
	private JTextArea txaHandler;
	private JTextArea txaLogin;
	private JTextArea txaProfile;
	private JTextArea txaSQL;
	private JTextArea txaTodas;
	private JTextArea txaTrace;
	private JTextArea txaUses;
	private JTextField txtPorta;
}
