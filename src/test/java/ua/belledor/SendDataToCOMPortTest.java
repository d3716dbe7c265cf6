/*
 * Runs SendDataToCOMPort in a child JVM for each case, passing command-line arguments and
 * capturing its merged output in a temp file, then checks the exit code and text. Cases that need
 * a port first call startSocat, which creates a pseudo-terminal linked under /dev and copies
 * whatever is written to it into another temp file. Every started process goes into one shared
 * list so that the @After method can stop them after each test.
 */
package ua.belledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Starts the program in a child JVM as its users do. The serial device is stood in for by a socat
 * pseudo-terminal linked as /dev/ttyUSB<N>, which needs socat and root.
 */
public class SendDataToCOMPortTest {

	/**
	 * JUnit 4 creates a new instance for each test method, so this list holds only the processes
	 * of the current test.
	 */
	private final List<Process> processes = new ArrayList<>();

	@After
	public void stopProcesses() throws Exception {
		// SIGTERM, so that socat removes its link.
		for (Process process : processes)
			process.destroy();
		// All processes are signalled before any wait, so they shut down in parallel and each wait
		// is capped at 10 seconds.
		for (Process process : processes)
			process.waitFor(10, TimeUnit.SECONDS);
	}

	@Test
	public void noPortNamePrintsUsageAndExitsWith1() throws Exception {
		File out = File.createTempFile("out", ".txt");
		assertEquals(1, waitForExit(startProgram(out, "")));
		String output = read(out);
		assertTrue(output, output.contains("Param1 - COMPortName (mandatory!)"));
		assertTrue(output, output.contains("COMPortName is need to be set!"));
	}

	@Test
	public void unlistedPortNameListsFoundPortsAndExitsWith1() throws Exception {
		String port = startSocat(File.createTempFile("socat", ".txt"));
		File out = File.createTempFile("out", ".txt");
		assertEquals(1, waitForExit(startProgram(out, "NO_SUCH_PORT")));
		String output = read(out);
		assertTrue(output, output.contains("Can't to find COMPortName NO_SUCH_PORT in your system!\nI just find this COM Ports:\n"));
		// The socat link created above must appear in the listed ports, on its own line.
		assertTrue(output, output.contains(port + "\n"));
	}

	@Test
	public void listedPortReceivesTheMessageAgainAndAgain() throws Exception {
		File received = File.createTempFile("socat", ".txt");
		String port = startSocat(received);
		File out = File.createTempFile("out", ".txt");
		Process program = startProgram(out, port, "", "", "", "", "Hello", "100");
		long deadline = System.currentTimeMillis() + 20000;
		// Polls every 100 ms until the message has arrived twice, the program dies, or 20 seconds
		// pass; the assertion below then shows the program's output if it failed.
		while (!read(received).contains("HelloHello") && program.isAlive() && System.currentTimeMillis() < deadline)
			Thread.sleep(100);
		assertTrue(read(out), read(received).contains("HelloHello"));
		assertTrue(read(out).contains("Try to send message \"Hello\" to COM Port: " + port));
	}

	@Test
	public void nonNumericBaudRateExitsWith1() throws Exception {
		String port = startSocat(File.createTempFile("socat", ".txt"));
		File out = File.createTempFile("out", ".txt");
		assertEquals(1, waitForExit(startProgram(out, port, "fast")));
		assertTrue(read(out), read(out).contains("NumberFormatException"));
	}

	private Process startProgram(File out, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"),
				SendDataToCOMPort.class.getName()));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout puts exception text such as NumberFormatException into the
		// same file the tests read.
		return start(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out));
	}

	private String startSocat(File received) throws Exception {
		// Takes the first unused number from 100 upward, so if ttyUSB100 and ttyUSB101 exist the
		// link becomes /dev/ttyUSB102 and no existing device is touched.
		int number = 100;
		while (new File("/dev/ttyUSB" + number).exists())
			number++;
		File link = new File("/dev/ttyUSB" + number);
		// With -u, data flows only from the pty to socat's stdout, which lands in the received
		// file; raw,echo=0 keeps the bytes unchanged and not echoed back.
		start(new ProcessBuilder("socat", "-u", "pty,raw,echo=0,link=" + link, "-").redirectOutput(received));
		long deadline = System.currentTimeMillis() + 10000;
		// socat creates the link asynchronously, so the test waits up to 10 seconds for it to
		// appear.
		while (!link.exists() && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertTrue("socat made no " + link, link.exists());
		return link.getPath();
	}

	private Process start(ProcessBuilder builder) throws Exception {
		Process process = builder.start();
		processes.add(process);
		return process;
	}

	private static int waitForExit(Process process) throws Exception {
		// The bounded wait makes a hanging program fail the test instead of blocking it.
		assertTrue("the program did not end", process.waitFor(30, TimeUnit.SECONDS));
		return process.exitValue();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
