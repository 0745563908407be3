/*
 * Text progress monitor that a fetch takes as its ProgressReporter. setTimeout passes straight
 * through to TextProgressMonitor's delayed start.
 */
package unnamed;

import java.io.Writer;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.lib.TextProgressMonitor;

/** Writes the progress of a fetch as text. */
public class TimeoutProgressReporter extends TextProgressMonitor implements ProgressReporter {
	public TimeoutProgressReporter(Writer out) {
		super(out);
	}

	/** Holds back the first output until the given time has passed, so a quick task prints nothing. */
	void setTimeout(long time, TimeUnit unit) {
		setDelayStart(time, unit);
	}
}
