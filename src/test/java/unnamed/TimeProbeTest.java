/*
 * Checks TimeProbe through its visible effects: a printed greeting, an exception wrapping
 * "Failed", a build date inside the call's time window, and a check that prints one of three fixed
 * lines.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class TimeProbeTest {
	private static String printed(Runnable r) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// An autoflushing buffer replaces System.out. The finally block restores it even when the
		// runnable throws, so later tests print normally.
		System.setOut(new PrintStream(buffer, true));
		try {
			r.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString().strip();
	}

	@Test
	void helloPrintsHello() {
		assertEquals("Hello", printed(() -> TimeProbe.sayHelloOne(new String[0])));
	}

	@Test
	void throwWrapsFailed() {
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> new TimeProbe().throwFirstWrapped());
		assertEquals("Failed", e.getCause().getMessage());
	}

	@Test
	void dateIsNow() {
		long before = System.currentTimeMillis();
		Date d = new TimeProbe().getBuildDate();
		// Passes only when the date falls between the times read before and after the call.
		assertFalse(d.getTime() < before || d.getTime() > System.currentTimeMillis());
	}

	@Test
	void checkPrintsOneOfItsLines() {
		assertTrue(List.of("Time travelling, woo hoo!", "Time stood still!",
				"Ok, time still moving forward").contains(printed(() -> new TimeProbe().checkTimeFirst())));
	}
}
