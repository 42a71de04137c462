/*
 * Starts a score server as a separate Java process on a free port and routes the game's HTTP
 * through it by setting the JVM proxy properties. The tests then fill the local table, upload it
 * from the table screen, and check the merged result. A second test kills the server to reach the
 * error path. Tests run in name order, because the second one relies on the server being gone.
 */
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Uploading the table to the stand-in score server in stubs/, reached through the JVM's proxy setting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadTest {
	private static Process server;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Port 0 picks a free port; the socket is closed right away so the server can bind that
		// port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The java launcher from the running JVM runs the server's single source file directly.
		server = new ProcessBuilder(java, "stubs/ScoreServer.java", "" + port).inheritIO().start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		// The test waits up to 30 seconds for the server to accept a connection before it starts
		// the emulator.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		Emulator.start();
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	private static void table(String[] names, int[] scores) {
		for (int i = 0; i < 10; i++) {
			// Fills all 10 entries, padding with EMPTY and 0.
			HighScoreScreen.highScoreNames[i] = i < names.length ? names[i] : "EMPTY";
			HighScoreScreen.highScores[i] = i < scores.length ? scores[i] : 0;
		}
	}

	// From the table: fire asks, fire again says yes.
	private static void upload() {
		Emulator.pick(3);
		assertEquals(2, Engine.screen.screenState);
		Emulator.fire();
		assertEquals(6, Engine.screen.screenState);
		Emulator.fire();
		// The test waits until the screen leaves the confirm state (6) and state 7.
		Emulator.waitUntil(() -> Engine.screen.screenState != 6 && Engine.screen.screenState != 7);
	}

	@Test
	public void a_theServerMergesWhatItIsSent() {
		table(new String[] { "ANNA", "BEN", "ANNA" }, new int[] { 300, 200, 100 });
		upload();
		assertEquals(2, Engine.screen.screenState);

		table(new String[] { "CARL ONE" }, new int[] { 250 });
		HighScoreScreen.playerName = "CARL ONE";
		Engine.score = 250;
		upload();
		assertEquals(2, Engine.screen.screenState);
		// After the second upload, the table holds the merged scores from highest down; the
		// repeated name keeps only its higher score, so only three entries are filled.
		assertEquals("ANNA", HighScoreScreen.highScoreNames[0]);
		assertEquals(300, HighScoreScreen.highScores[0]);
		assertEquals("CARL ONE", HighScoreScreen.highScoreNames[1]);
		assertEquals(250, HighScoreScreen.highScores[1]);
		assertEquals("BEN", HighScoreScreen.highScoreNames[2]);
		assertEquals("EMPTY", HighScoreScreen.highScoreNames[3]);
		assertFalse(HighScoreScreen.showYourScore);
	}

	@Test
	public void b_withTheServerDownTheErrorBoxGoesBackToTheTable() throws Exception {
		server.destroy();
		server.waitFor();
		table(new String[] { "DORA" }, new int[] { 50 });
		upload();
		// A failed upload shows the error box (state 8); fire returns to the table, and the local
		// entries are unchanged.
		assertEquals(8, Engine.screen.screenState);
		Emulator.fire();
		assertEquals(2, Engine.screen.screenState);
		assertEquals("DORA", HighScoreScreen.highScoreNames[0]);
	}
}
