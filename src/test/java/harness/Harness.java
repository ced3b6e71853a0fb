package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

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
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.java.services.listener.GatewayDiscoveryListener;
import de.dorvavan.java.util.NetworkUtil;
import de.dorvavan.message.Gateway;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.rules.ExternalResource;

import com.sun.net.httpserver.HttpServer;

/**
 * What the tests share: the guard of the network harness (stubs/netns-run.sh), the gateway
 * stand-in in the gateway's namespace, and driving the Swing windows.
 */
public final class Harness {

	public static final String PROGRAM_ADDRESS = "10.77.0.1";
	public static final String GATEWAY_ADDRESS = "10.77.0.2";
	private static final String GATEWAY_NAMESPACE = "aioflash-gw";

	private Harness() {
	}

	/**
	 * Fails at once, before anything is sent, unless this test runs in the program's namespace of
	 * the harness, where 10.77.0.1 is the only address.
	 */
	public static void requireHarness() {
		List<String> addresses = new ArrayList<String>();
		for (InetAddress address : NetworkUtil.getHostAddresses()) {
			addresses.add(address.getHostAddress());
		}
		if (!addresses.equals(Collections.singletonList(PROGRAM_ADDRESS))) {
			fail("not inside the network harness (stubs/netns-run.sh), host addresses: " + addresses);
		}
	}

	/** Starts the gateway stand-in in the gateway's namespace; the guard runs first. */
	public static StandIn startGateway(String... options) throws IOException {
		requireHarness();
		return new StandIn(options);
	}

	/** The gateway stand-in, with what it printed. */
	public static final class StandIn implements AutoCloseable {
		private final Process process;
		/**
		 * Filled by the reader thread and read by the test thread; loops over it hold the list's
		 * lock.
		 */
		private final List<String> output = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Index of the first line that await has not yet passed over; only await moves it.
		 */
		private int cursor;

		private StandIn(String... options) throws IOException {
			List<String> command = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", GATEWAY_NAMESPACE,
					"java", "stubs/GatewayStandIn.java"));
			command.addAll(Arrays.asList(options));
			// Standard error is merged into standard output so the single reader thread sees both.
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String line;
					while ((line = in.readLine()) != null) {
						System.out.println("[gateway] " + line);
						output.add(line);
					}
				} catch (IOException e) {
					// the stand-in was stopped
				}
			});
			reader.setDaemon(true);
			reader.start();
			await("GatewayStandIn ready");
		}

		/** Waits for the next line, after the last one awaited, that contains the text. */
		public String await(String text) {
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				// Holding the lock keeps size and get consistent while the reader adds lines.
				synchronized (output) {
					for (int i = cursor; i < output.size(); i++) {
						if (output.get(i).contains(text)) {
							// Later awaits look only past this line, so lines must be awaited in
							// the order they were printed, and one printed line satisfies only one
							// await.
							cursor = i + 1;
							return output.get(i);
						}
					}
				}
				// The pause happens outside the lock so the reader can add lines meanwhile.
				pause(50);
			}
			throw new AssertionError("the gateway stand-in did not print \"" + text + "\"; it printed " + output);
		}

		/**
		 * Counts matches over all output, regardless of what await has passed.
		 */
		public int count(String text) {
			int count = 0;
			synchronized (output) {
				for (String line : output) {
					if (line.contains(text))
						count++;
				}
			}
			return count;
		}

		@Override
		public void close() throws InterruptedException {
			// destroy asks the process to end, and waitFor blocks until it has.
			process.destroy();
			process.waitFor();
		}
	}

	/** the gateway as the program's discovery service finds it */
	public static Gateway discoverGateway() throws Exception {
		requireHarness();
		// Filled by the discovery listener and taken here with a timeout.
		BlockingQueue<Gateway> found = new LinkedBlockingQueue<Gateway>();
		GatewayDiscoveryServiceFactory.getService().addListener(new GatewayDiscoveryListener() {
			public void onGatewayFound(GatewayDiscoveryEvent event) {
				found.add(event.getGateway());
			}

			public void onGatewayUpdate(GatewayDiscoveryEvent event) {
			}

			public void onAuthError(AuthErrorEvent event) {
			}

			public void onError(GatewayErrorEvent event) {
			}
		});
		// The MAC list is cleared before the service starts; the first gateway found within 10
		// seconds is returned, and any others stay in the queue.
		GatewayDiscoveryServiceFactory.getService().clearMacList();
		GatewayDiscoveryServiceFactory.getService().startService();
		Gateway gateway = found.poll(10, TimeUnit.SECONDS);
		if (gateway == null)
			fail("the discovery found no gateway");
		return gateway;
	}

	/** Records a firmware update's events: "startup", "start N" (packets), "packet", "end", "shutdown", "error". */
	public static final class UpdateEvents implements FWUpdateServiceListener {
		/**
		 * Events are queued in arrival order for assertNext.
		 */
		private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

		public void onServiceStartup(FWUpdateServiceStartEvent evt) {
			events.add("startup");
		}

		public void onServiceShutdown(FWUpdateServiceShutdownEvent evt) {
			events.add("shutdown");
		}

		public void onTransferStart(TransferStartEvent evt) {
			events.add("start " + evt.getNumberOfPackets());
		}

		public void onTransferEnd(TransferEndEvent evt) {
			events.add("end");
		}

		public void onOnePacketTransfered(PacketTransferedEvent evt) {
			events.add("packet");
		}

		public void onErrorOccurs(FWUpdateErrorEvent evt) {
			events.add("error");
		}

		/** the next events are these, and no others come within a second when none is expected */
		public void assertNext(String... expected) throws InterruptedException {
			// Each expected event must come next, within 10 seconds; events after them are not
			// checked.
			for (String event : expected) {
				assertEquals(event, events.poll(10, TimeUnit.SECONDS));
			}
			// With no arguments, it instead checks that nothing arrives within one second.
			if (expected.length == 0) {
				assertEquals(null, events.poll(1, TimeUnit.SECONDS));
			}
		}
	}

	/** A JUnit rule: an HTTP server on the loopback address that serves the added paths, 404 for others. */
	public static final class LocalSite extends ExternalResource {
		/**
		 * Maps a request path to its body; entries are added before requests reach the server.
		 */
		private final Map<String, byte[]> files = new HashMap<String, byte[]>();
		private HttpServer server;

		public LocalSite add(String path, byte[] body) {
			files.put(path, body);
			return this;
		}

		public String url(String path) {
			// Needs before() to have run, since the port is known only once the server is bound.
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}

		@Override
		protected void before() throws IOException {
			requireHarness();
			// Port 0 lets the system pick a free port, which url reads back.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				byte[] body = files.get(exchange.getRequestURI().getPath());
				// A length of -1 sends headers with no body, which is how the 404 is answered.
				exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
				try (OutputStream out = exchange.getResponseBody()) {
					if (body != null)
						out.write(body);
				}
			});
			server.start();
		}

		@Override
		protected void after() {
			// server stays null if before failed before creating it.
			if (server != null)
				server.stop(0);
		}
	}

	// ---- files ----------------------------------------------------------------------------

	public static File write(File file, byte[]... parts) throws IOException {
		// Overwrites the file and writes the parts one after another.
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (byte[] part : parts)
				out.write(part);
		}
		return file;
	}

	/** n bytes that end in a byte other than 0, as the stand-in trims the padding of the last packet */
	public static byte[] bytes(int n, int seed) {
		// The fixed seed gives the same bytes on every run; n must be at least 1, or setting the
		// last byte throws.
		byte[] bytes = new byte[n];
		new java.util.Random(seed).nextBytes(bytes);
		bytes[n - 1] = 0x55;
		return bytes;
	}

	/** what the stand-in prints for a complete image of these bytes */
	public static String image(String cmd, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		// The packet count rounds up to whole 262-byte packets: 524 bytes give (524 + 261) / 262 =
		// 2 packets, and 525 bytes give 3.
		return "RST: " + cmd + " image complete, " + ((data.length + 261) / 262) + " packets, " + data.length
				+ " bytes, crc32 " + String.format("%08x", crc.getValue());
	}

	// ---- Swing ----------------------------------------------------------------------------

	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		// invokeAndWait blocks until the call has run on the event dispatch thread and must not
		// itself be called from that thread; any Exception the call throws is kept and rethrown on
		// the caller's thread.
		EventQueue.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// The condition is evaluated on the event dispatch thread every 50 ms; the deadline is
		// checked only after a false result, so a condition that is true at once never times out.
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting until " + what);
			pause(50);
		}
	}

	/** the index-th component of the type in the tree below root */
	public static <T extends Component> T find(Container root, Class<T> type, int index) {
		// Collects all matches depth first, each parent before its children, and counts index in
		// that order; the root itself is not tested, and null is returned when there are too few
		// matches.
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found.size() > index ? found.get(index) : null;
	}

	private static <T extends Component> void collect(Container root, Class<T> type, List<T> found) {
		for (Component child : root.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				collect((Container) child, type, found);
		}
	}

	public static boolean hasLabel(Container root, String text) {
		// Each step calls find again, which walks the tree anew; the label text must be equal, not
		// just contained.
		for (int i = 0; find(root, JLabel.class, i) != null; i++) {
			if (text.equals(find(root, JLabel.class, i).getText()))
				return true;
		}
		return false;
	}

	/**
	 * Returns the first button in find's order whose text is equal, and fails the test when there
	 * is none.
	 */
	public static JButton button(Container root, String text) {
		for (int i = 0; find(root, JButton.class, i) != null; i++) {
			if (text.equals(find(root, JButton.class, i).getText()))
				return find(root, JButton.class, i);
		}
		throw new AssertionError("no button " + text);
	}

	/** The panels listen for mouse clicks, so a click is what is sent. */
	public static void click(Component component) {
		// invokeLater returns before the click is dispatched; the event is a single MOUSE_CLICKED
		// at 5,5 with no modifiers, sent straight to the component.
		EventQueue.invokeLater(() -> component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 5, 5, 1, false)));
	}

	public static <T extends Window> T window(Class<T> type) throws Exception {
		return window(type, true);
	}

	/** the window of the type, once it is shown or, when it need not be, once it exists */
	public static <T extends Window> T window(Class<T> type, boolean shown) throws Exception {
		AtomicReference<T> found = new AtomicReference<T>();
		// When several windows match, the last one in Window.getWindows order is kept; with shown
		// false, a hidden window counts too.
		waitUntil("a " + type.getSimpleName() + " is there", () -> {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && (window.isShowing() || !shown))
					found.set(type.cast(window));
			}
			return found.get() != null;
		});
		return found.get();
	}

	/** Waits for a message dialog, closes it as the user would and returns its message. */
	public static String closeMessageDialog() throws Exception {
		AtomicReference<JOptionPane> pane = new AtomicReference<JOptionPane>();
		waitUntil("a message dialog is shown", () -> {
			for (Window window : Window.getWindows()) {
				// Looks for a showing JDialog that holds a JOptionPane; when several match, the
				// last one found is used.
				if (window instanceof JDialog && window.isShowing()
						&& find((JDialog) window, JOptionPane.class, 0) != null)
					pane.set(find((JDialog) window, JOptionPane.class, 0));
			}
			return pane.get() != null;
		});
		return onEdt(() -> {
			// The value is set on the event dispatch thread, as Swing expects; String.valueOf
			// turns a non-string message into its toString and a null one into "null".
			pane.get().setValue(JOptionPane.OK_OPTION);
			return String.valueOf(pane.get().getMessage());
		});
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers can still see it; the sleep then ends
			// early.
			Thread.currentThread().interrupt();
		}
	}
}
