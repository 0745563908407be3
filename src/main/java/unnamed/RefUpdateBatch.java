/*
 * Thin wrapper over a JGit BatchRefUpdate. A fetch adds one ReceiveCommand per local ref update,
 * then sendCommands executes them all in one call with the given RevWalk, and each command records
 * its own result.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.lib.BatchRefUpdate;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.ReceiveCommand;

/** The local ref updates of one fetch, applied together. */
class RefUpdateBatch {
	private final BatchRefUpdate batch;

	RefUpdateBatch(BatchRefUpdate batch) {
		this.batch = batch;
	}

	void addCommand(ReceiveCommand command) {
		batch.addCommand(command);
	}

	List<ReceiveCommand> getCommands() {
		return batch.getCommands();
	}

	/** Applies every command not yet attempted; each command gets its own result. */
	void sendCommands(RevWalk walk, ProgressReporter monitor) throws IOException {
		batch.execute(walk, monitor);
	}
}
