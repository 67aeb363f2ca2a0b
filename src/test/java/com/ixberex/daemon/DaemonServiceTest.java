/*
 * Tests DaemonService, a polling thread that reads defs/DaemonServices.xml under a root folder,
 * and DaemonServiceServlet, which starts and stops that thread. Each test writes the XML into a
 * temporary folder with write, starts a daemon with start, then waits through next on Recording's
 * static queue to see which services ran and with what parameters. Recording's static lists and
 * latch are shared by every test, so stop releases any held run, clears them and ends the daemon
 * after each test.
 */
package com.ixberex.daemon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ixberex.daemon.servlet.DaemonServiceServlet;

public class DaemonServiceTest {

	/** The service the test files list: init records what it got, run records that it ran. */
	public static class Recording implements DaemonServiceInterface {
		/**
		 * A Vector, since the daemon thread adds to it while the test thread reads it; the order
		 * of entries is the order of init calls.
		 */
		static final List<Recording> inited = new Vector<Recording>();
		static final BlockingQueue<Recording> ran = new LinkedBlockingQueue<Recording>();
		/**
		 * A count of zero lets run return at once; a test swaps in a count of one to keep a
		 * service running until stop counts it down.
		 */
		static CountDownLatch hold = new CountDownLatch(0);

		String[] params;
		String path;

		public void init(String[] params, String path) {
			this.params = params;
			this.path = path;
			inited.add(this);
		}

		public void run() {
			// Added before waiting, so the test sees the run even while the service is held.
			ran.add(this);
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DaemonService daemon;

	@After
	public void stop() throws Exception {
		// Releases a held run first, so the daemon has no service still running when it is
		// stopped.
		Recording.hold.countDown();
		Recording.inited.clear();
		Recording.ran.clear();
		if (daemon != null) {
			// The flag ends the loop and the interrupt wakes a sleeping thread; the join is
			// bounded so a stuck thread cannot hang the suite.
			daemon.setAllDone(true);
			daemon.interrupt();
			daemon.join(5000);
		}
	}

	/** Writes defs/DaemonServices.xml with one servicos element per {nome, periodicidade, inicio, parametros}. */
	private void write(String classe, String[]... servicos) throws Exception {
		StringBuilder xml = new StringBuilder("<daemon>");
		for (String[] s : servicos)
			xml.append("<servicos><nome>").append(s[0]).append("</nome><periodicidade>").append(s[1])
				.append("</periodicidade><inicio>").append(s[2]).append("</inicio><classe>").append(classe)
				.append("</classe><parametros>").append(s[3]).append("</parametros></servicos>");
		File defs = new File(folder.getRoot(), "defs");
		defs.mkdirs();
		Files.write(new File(defs, "DaemonServices.xml").toPath(), xml.append("</daemon>").toString().getBytes("UTF-8"));
	}

	private void write(String[]... servicos) throws Exception {
		write(Recording.class.getName(), servicos);
	}

	private DaemonService start() {
		daemon = new DaemonService(folder.getRoot().getPath());
		daemon.start();
		return daemon;
	}

	private static Recording next(long seconds) throws InterruptedException {
		Recording r = Recording.ran.poll(seconds, TimeUnit.SECONDS);
		assertNotNull("no service ran", r);
		return r;
	}

	@Test
	public void servletStartsAndStopsThePollingThread() throws Exception {
		write(new String[] { "r", "randomly", "", "a,b,c" });
		final String root = folder.getRoot().getPath();
		// One proxy serves as both config and context: getServletContext returns the proxy itself
		// and getRealPath returns the temporary root, so the servlet's daemon reads the file
		// written above.
		Object config = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { ServletConfig.class, ServletContext.class }, (proxy, method, args) ->
				method.getName().equals("getServletContext") ? proxy : method.getName().equals("getRealPath") ? root : null);
		DaemonServiceServlet servlet = new DaemonServiceServlet();
		servlet.init((ServletConfig) config);

		Recording r = next(10);
		// The test expects "a,b,c" to be split on commas, with the real path handed to init as
		// path.
		assertArrayEquals(new String[] { "a", "b", "c" }, r.params);
		assertEquals(root, r.path);

		servlet.destroy();
		// The test has no handle on the servlet's thread, so it checks every live DaemonService
		// thread.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof DaemonService) {
				t.join(5000);
				assertFalse(t.isAlive());
			}
		}
	}

	@Test
	public void timedServicesStartWhenInicioMatchesTheMinute() throws Exception {
		// Away from the minute's ends, so that all of them match now and a tick that drifts shows.
		int second;
		// At second 59, for example, this sleeps until second 3 at the earliest.
		while ((second = Calendar.getInstance().get(Calendar.SECOND)) >= 58 || second < 3)
			Thread.sleep(200);
		Date now = new Date();
		// Each inicio is now in its period's format, so at 14:07 daily gets "14:07" and hourly
		// gets "07".
		String[][] formats = { { "oncely", "dd:MM:yyyy:HH:mm" }, { "yearly", "dd:MM:HH:mm" }, { "monthly", "dd:HH:mm" },
			{ "weekly", "E:HH:mm" }, { "daily", "HH:mm" }, { "hourly", "mm" } };
		Vector<String[]> servicos = new Vector<String[]>();
		// Listed first, so that it would be inited before any expected service runs.
		Calendar other = Calendar.getInstance();
		other.add(Calendar.MINUTE, 5);
		// Five minutes ahead, so at 14:07 it reads "14:12" and must not start in this minute.
		servicos.add(new String[] { "late", "daily", new SimpleDateFormat("HH:mm").format(other.getTime()), "late" });
		for (String[] f : formats)
			servicos.add(new String[] { f[0], f[0], new SimpleDateFormat(f[1]).format(now), f[0] });
		servicos.add(new String[] { "every", "every", "01", "every" });
		write(servicos.toArray(new String[0][]));
		start();

		// Six formats plus "every" give seven runs; "late" must be absent.
		for (int i = 0; i < 7; i++)
			next(10);
		Set<String> started = new HashSet<String>();
		for (Recording r : Recording.inited)
			started.add(r.params[0]);
		assertEquals(new HashSet<String>(Arrays.asList("oncely", "yearly", "monthly", "weekly", "daily", "hourly", "every")),
			started);

		// The next tick comes as the next minute begins, not a full minute after this one.
		assertEquals("every", next(62).params[0]);
		// Under 3 seconds means the tick came at the minute's start.
		assertTrue(Calendar.getInstance().get(Calendar.SECOND) < 3);
	}

	@Test
	public void aServiceStillRunningIsNotStartedAgainAndEmptyParametrosGiveNull() throws Exception {
		Recording.hold = new CountDownLatch(1);
		// Two entries named "same": the second must not start while the first is held; "empty" has
		// no parametros.
		write(new String[] { "same", "randomly", "", "first" }, new String[] { "same", "randomly", "", "second" },
			new String[] { "empty", "randomly", "", "" });
		start();

		Set<Recording> ran = new HashSet<Recording>(Arrays.asList(next(10), next(10)));
		assertEquals(ran, new HashSet<Recording>(Recording.inited));
		assertEquals(2, Recording.inited.size());
		assertArrayEquals(new String[] { "first" }, Recording.inited.get(0).params);
		// Empty parametros are expected to reach init as null, not an empty array.
		assertNull(Recording.inited.get(1).params);
	}

	@Test
	public void aChangedFileIsPickedUpAfterTheSecondTick() throws Exception {
		write(new String[] { "first", "randomly", "", "first" });
		start();
		next(10);

		write(new String[] { "first", "randomly", "", "first" }, new String[] { "added", "every", "01", "added" });
		// Up to 150 seconds allows the two minute ticks the test name speaks of, plus slack.
		assertEquals("added", next(150).params[0]);
	}

	@Test
	public void aMissingFileOrAnUnknownClasseEndsThePollingThread() throws Exception {
		// No file was written, so the thread is expected to end on its own.
		start().join(5000);
		assertFalse(daemon.isAlive());

		write("com.ixberex.daemon.NoSuchService", new String[] { "x", "randomly", "", "x" });
		start().join(5000);
		assertFalse(daemon.isAlive());
	}
}
