/*
 * Starts the program once through Main.main and drives its window only through Swing lookups: the
 * port field, buttons found by their text, and the text area inside each tab. Every test uses one
 * port that was free at class start, sends log lines to it over short TCP connections and polls
 * the tabs until the expected text appears. Before each test the tabs are cleared with limpa, and
 * after each one a running server is stopped with para, so tests share one window but neither its
 * text nor a listening server. All polling goes through waitFor, which fails after two minutes.
 */
package melnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the real main window, started as the jar starts it, through its own buttons and tabs.
 */
public class frmMainTest {

	/**
	 * Titles of the tabs that allTabsEmpty and the fill checks walk through.
	 */
	private static final String[] TABS = { "Todas", "Pág.Atual", "Trace", "Uses", "SQL", "Login", "Handler",
			"Profile", "Error", "Custom" };
	private static Frame frame;
	private static int port;

	@BeforeClass
	public static void startProgram() throws Exception {
		// Port 0 lets the system pick a free port; the socket closes at once so the program can
		// listen on that number later.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Main.main(null);
		// The window appears asynchronously, so its title is polled for before the frame is kept.
		waitFor(() -> frame("MelneDex") != null);
		frame = frame("MelneDex");
	}

	@Before
	public void clearTabs() throws Exception {
		click("limpa");
		waitFor(() -> allTabsEmpty());
	}

	@After
	public void stopServer() throws Exception {
		// The server is stopped only if it is running. Waiting for começa to be enabled again
		// keeps the next test from starting while the port is still bound.
		if (button("para").isEnabled()) {
			click("para");
			waitFor(() -> button("começa").isEnabled());
		}
	}

	@Test
	public void linesAreRoutedToTheTabsOfTheirTags() throws Exception {
		start();
		// The assertions below expect [ERRORS] to share the Error tab with [ERROR], and the
		// untagged plain after [CUSTOM] to go to Custom. The untagged after that follows [SQL] s2
		// reaches no tag tab.
		String all = "[TRACE] t\n[USES] u\n[SQL] s\n[LOGIN] l\n[HANDLER] h\n[PROFILE] p\n[ERROR] e1\n[ERRORS] e2\n"
				+ "[CUSTOM] c\nplain\n[SQL] s2\nafter\n";
		send(all);
		waitFor(() -> unnumbered("Todas").equals(all));
		assertEquals(all, tab("Pág.Atual"));
		assertEquals("[TRACE] t\n", unnumbered("Trace"));
		assertEquals("[USES] u\n", unnumbered("Uses"));
		assertEquals("[SQL] s\n[SQL] s2\n", unnumbered("SQL"));
		assertEquals("[LOGIN] l\n", unnumbered("Login"));
		assertEquals("[HANDLER] h\n", unnumbered("Handler"));
		assertEquals("[PROFILE] p\n", unnumbered("Profile"));
		assertEquals("[ERROR] e1\n[ERRORS] e2\n", unnumbered("Error"));
		assertEquals("[CUSTOM] c\nplain\n", unnumbered("Custom"));

		// After a reset line, Todas keeps every line, but Pág.Atual is expected to restart with a
		// timestamped [INIT] line followed by the reset line and x.
		send("[RESET_LOG_MESSAGES]\nx\n");
		waitFor(() -> unnumbered("Todas").endsWith("[RESET_LOG_MESSAGES]\nx\n"));
		assertTrue(tab("Pág.Atual"), tab("Pág.Atual").matches(
				"\\[INIT\\] Processo iniciando em \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\n\\[RESET_LOG_MESSAGES\\]\nx\n"));
	}

	@Test
	public void aSecondClientIsServedAfterTheFirstDisconnects() throws Exception {
		start();
		// Each send opens and closes its own connection, so the second line arrives only if the
		// server accepts a new client after the first one leaves.
		send("[SQL] primeiro\n");
		waitFor(() -> unnumbered("SQL").equals("[SQL] primeiro\n"));
		send("[SQL] segundo\n");
		waitFor(() -> unnumbered("SQL").equals("[SQL] primeiro\n[SQL] segundo\n"));
	}

	@Test
	public void paraReleasesThePortAndComecaWorksAgain() throws Exception {
		start();
		try (Socket idle = new Socket("localhost", port)) {
			idle.getOutputStream().write("[TRACE] parado\n".getBytes("UTF-8"));
			waitFor(() -> unnumbered("Trace").equals("[TRACE] parado\n"));
			click("para");
			// the idle client is disconnected, not left to a reader that outlives para
			idle.setSoTimeout(120000);
			// read returns -1 only at end of stream. The timeout turns a connection that stays
			// open into an exception instead of a hang.
			assertEquals(-1, idle.getInputStream().read());
		}
		assertStopped();
		start();
		send("[TRACE] de novo\n");
		waitFor(() -> unnumbered("Trace").equals("[TRACE] parado\n[TRACE] de novo\n"));
	}

	@Test
	public void aResetConnectionStopsListeningAndReleasesThePort() throws Exception {
		start();
		try (Socket client = new Socket("localhost", port)) {
			client.getOutputStream().write("[SQL] antes\n".getBytes("UTF-8"));
			waitFor(() -> unnumbered("SQL").equals("[SQL] antes\n"));
			// Linger on with a zero timeout makes close reset the connection rather than end it
			// normally. The program is expected to stop listening and show não conectado.
			client.setSoLinger(true, 0);
		}
		assertStopped();
		assertTrue(find(frame, JLabel.class, "não conectado") != null);
	}

	@Test
	public void limpaEmptiesEveryTab() throws Exception {
		start();
		// One line per tag, with [CUSTOM] last, so a filled Custom tab means every line has been
		// handled.
		send("[TRACE] t\n[USES] u\n[SQL] s\n[LOGIN] l\n[HANDLER] h\n[PROFILE] p\n[ERROR] e\n[CUSTOM] c\n");
		waitFor(() -> !tab("Custom").isEmpty());
		for (String title : TABS) {
			assertFalse(title, tab(title).isEmpty());
		}
		click("limpa");
		waitFor(() -> allTabsEmpty());
	}

	@Test
	public void comecaWithABadPortShowsTheErrorAndChangesNoButton() throws Exception {
		// A non-numeric port and a port held open by the test are both expected to bring up the
		// error dialog and leave the buttons as they were.
		setPort("abc");
		assertStartFails();
		try (ServerSocket taken = new ServerSocket(0)) {
			setPort(String.valueOf(taken.getLocalPort()));
			assertStartFails();
		}
	}

	@Test
	public void sobreOpensTheAboutWindowAndClosingItKeepsTheMainWindow() throws Exception {
		click("sobre");
		waitFor(() -> frame("Sobre") != null);
		Frame sobre = frame("Sobre");
		// Sending WINDOW_CLOSING on the event thread acts like the user closing the window.
		// Disposal makes it non-displayable, and the main frame must still be showing.
		EventQueue.invokeAndWait(() -> sobre.dispatchEvent(new WindowEvent(sobre, WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> !sobre.isDisplayable());
		assertTrue(frame.isShowing());
	}

	@Test
	public void linesAreNumberedFromOneAndAResetLineIsZero() throws Exception {
		start();
		// Worked numbers: a, b and c get 1, 2 and 3, the reset line gets 0, and d starts again at
		// 1. Tag tabs keep the number each line has in Todas, so SQL shows 1, 3, 1.
		send("[SQL] a\n[TRACE] b\n[SQL] c\n[RESET_LOG_MESSAGES]\n[SQL] d\n");
		waitFor(() -> tab("Todas").endsWith("[SQL] d\n"));
		assertEquals("1: [SQL] a\n2: [TRACE] b\n3: [SQL] c\n0: [RESET_LOG_MESSAGES]\n1: [SQL] d\n", tab("Todas"));
		assertEquals("1: [SQL] a\n3: [SQL] c\n1: [SQL] d\n", tab("SQL"));
		assertEquals("2: [TRACE] b\n", tab("Trace"));
	}

	@Test
	public void theTickedBoxClearsEveryTabWhenLine1001Arrives() throws Exception {
		start();
		String[] tags = { "[TRACE]", "[USES]", "[SQL]", "[LOGIN]", "[HANDLER]", "[PROFILE]", "[ERROR]", "[CUSTOM]" };
		StringBuilder lines = new StringBuilder();
		// tags[i % 8] starts at [USES] for i = 1 and ends at [TRACE] for i = 1000, giving each tag
		// 125 lines.
		for (int i = 1; i <= 1000; i++) {
			lines.append(tags[i % tags.length] + " " + i + "\n");
		}
		send(lines.toString());
		waitFor(() -> tab("Todas").endsWith(" 1000\n"));
		// split drops the trailing empty string, so the count equals the number of lines.
		assertEquals(1000, tab("Todas").split("\n").length);
		for (String title : TABS) {
			assertFalse(title, tab(title).isEmpty());
		}
		send("[SQL] 1001\n");
		waitFor(() -> allTabsEmpty());
	}

	private void assertStartFails() throws Exception {
		click("começa");
		waitFor(() -> dialog() != null);
		JDialog dialog = dialog();
		JOptionPane pane = find(dialog, JOptionPane.class, null);
		assertTrue(String.valueOf(pane.getMessage()), String.valueOf(pane.getMessage()).startsWith("Erro na conexão: "));
		assertTrue(find(frame, JLabel.class, "não conectado") != null);
		assertTrue(button("começa").isEnabled());
		assertFalse(button("para").isEnabled());
		// Setting the pane's value closes the dialog that JOptionPane built, just as pressing OK
		// would.
		EventQueue.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		waitFor(() -> !dialog.isShowing());
	}

	/** The port refuses clients and the buttons are back in their start state. */
	private void assertStopped() throws Exception {
		// A refused connection means nothing is listening. An accepted connection or any other I/O
		// error means the server may still be up, so polling goes on.
		waitFor(() -> {
			try (Socket client = new Socket("localhost", port)) {
				return false;
			} catch (ConnectException refused) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		waitFor(() -> button("começa").isEnabled() && field().isEnabled());
		assertFalse(button("para").isEnabled());
	}

	private static void start() throws Exception {
		setPort(String.valueOf(port));
		click("começa");
		waitFor(() -> button("para").isEnabled());
	}

	private static void send(String lines) throws IOException {
		try (Socket client = new Socket("localhost", port)) {
			client.getOutputStream().write(lines.getBytes("UTF-8"));
		}
	}

	private static void setPort(String text) throws Exception {
		// invokeAndWait ensures the text is in the field before a later click, queued on the same
		// thread, reads it.
		EventQueue.invokeAndWait(() -> field().setText(text));
	}

	private static void click(String text) {
		// invokeLater keeps the test thread free while a modal dialog opened by the click is
		// showing, so callers must poll for the click's effect.
		EventQueue.invokeLater(() -> button(text).doClick());
	}

	private static boolean allTabsEmpty() {
		for (String title : TABS) {
			if (!tab(title).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	private static String tab(String title) {
		JTabbedPane tabs = find(frame, JTabbedPane.class, null);
		// Each tab holds a scroll pane whose view is the JTextArea being read.
		JScrollPane scroll = (JScrollPane) tabs.getComponentAt(tabs.indexOfTab(title));
		return ((JTextArea) scroll.getViewport().getView()).getText();
	}

	/** The tab's text without the line numbers, which another test checks. */
	private static String unnumbered(String title) {
		// (?m) makes ^ match at every line start, so the "N: " prefix is removed from each line,
		// not just the first.
		return tab(title).replaceAll("(?m)^\\d+: ", "");
	}

	private static JTextField field() {
		return find(frame, JTextField.class, null);
	}

	private static AbstractButton button(String text) {
		return find(frame, AbstractButton.class, text);
	}

	private static Frame frame(String title) {
		for (Frame f : Frame.getFrames()) {
			// Only showing frames count, so a disposed window with the same title is not found.
			if (f.isShowing() && title.equals(f.getTitle())) {
				return f;
			}
		}
		return null;
	}

	private static JDialog dialog() {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w instanceof JDialog) {
				return (JDialog) w;
			}
		}
		return null;
	}

	/** The first component of the given type, and with the given text when text is not null. */
	private static <T extends Component> T find(Container root, Class<T> type, String text) {
		// Depth-first search. Text is compared only for labels and buttons, so any other type with
		// a non-null text never matches.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(c instanceof JLabel ? ((JLabel) c).getText()
					: c instanceof AbstractButton ? ((AbstractButton) c).getText() : null))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 120000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			// Polls every 20 ms until the condition holds or the 120-second deadline passes.
			Thread.sleep(20);
		}
	}
}
