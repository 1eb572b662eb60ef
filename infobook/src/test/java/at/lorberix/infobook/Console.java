package at.lorberix.infobook;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A process started in a folder, fed console lines and read line by line: the stand-in server or
 * the stand-in files API.
 */
class Console implements AutoCloseable {

	private final Process process;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

	Console(File folder, String... command) throws IOException {
		// stderr is merged into stdout, so await also sees stack traces and error output.
		process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
		// A daemon reader so a process that never closes its output cannot keep the test JVM
		// alive. Every line is queued until await takes it.
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).lines().forEach(lines::add));
		reader.setDaemon(true);
		reader.start();
	}

	Console send(String line) throws IOException {
		OutputStream in = process.getOutputStream();
		in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		in.flush();
		return this;
	}

	/** Reads up to the first line that holds the text and answers all that was read. */
	String await(String text) throws InterruptedException {
		StringBuilder read = new StringBuilder();
		// Each poll waits up to 20 seconds for the next line, so a steady trickle of output can
		// keep one await going longer. Lines read here are consumed, and later awaits never see
		// them.
		for (String line = lines.poll(20, TimeUnit.SECONDS); line != null; line = lines.poll(20, TimeUnit.SECONDS)) {
			read.append(line).append('\n');
			if (line.contains(text)) {
				return read.toString();
			}
		}
		throw new AssertionError("No \"" + text + "\" in:\n" + read);
	}

	@Override
	public void close() throws Exception {
		// A normal destroy, then up to 10 seconds for the process to end.
		process.toHandle().destroy();
		process.waitFor(10, TimeUnit.SECONDS);
	}
}
