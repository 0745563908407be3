/*
 * Command-line entry point. It opens the local repository and a transport to the named remote,
 * runs one fetch with the remaining arguments as refspecs, and prints one line per local ref
 * update: result, old id, new id and local ref name. Progress goes to standard error. A
 * TransportException ends the process with status 1, and too few arguments end it with status 2.
 */
package unnamed;

import java.io.File;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.Transport;

/**
 * Fetches into a local repository from the command line and prints each ref update:
 * {@code <local repository> <remote> <refspec>...}.
 */
public class FetchExample {
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: FetchExample <local repository> <remote> <refspec>...");
			System.exit(2);
		}
		List<RefSpec> specs = new ArrayList<>();
		// Arguments from the third on are refspecs, so a fetch always has at least one.
		for (int i = 2; i < args.length; i++)
			specs.add(new RefSpec(args[i]));
		// Both resources are closed in reverse order when the block ends, including on the
		// TransportException path.
		try (Git git = Git.open(new File(args[0]));
				Transport transport = Transport.open(git.getRepository(), args[1])) {
			Repository repo = git.getRepository();
			FetchOutcome outcome = new FetchOutcome();
			new FetchOperation(repo, transport, specs).fetch(
					new TimeoutProgressReporter(new OutputStreamWriter(System.err)), outcome);
			for (RefUpdateRequest u : outcome.getUpdates())
				System.out.println(u.getResult() + " " + u.getOldId().name() + " "
						+ u.getNewId().name() + " " + u.getRefName());
		} catch (TransportException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
