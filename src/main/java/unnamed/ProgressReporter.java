package unnamed;

import org.eclipse.jgit.lib.ProgressMonitor;

/** Receives the progress of a fetch. */
public interface ProgressReporter extends ProgressMonitor {
}
