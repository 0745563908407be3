/*
 * Wraps a JGit ObjectWalk for a fetch. Wanted objects become starting points and held objects
 * become uninteresting, then checkAll walks everything in between to prove it is present locally.
 * All marks must come before checkAll.
 */
package unnamed;

import java.io.IOException;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.ObjectWalk;
import org.eclipse.jgit.revwalk.RevObject;

/** Checks that every object reachable from the wants, and not from the haves, is present. */
class ConnectivityWalk extends ObjectWalk {
	ConnectivityWalk(Repository repo) {
		super(repo);
	}

	/** Parses an object; throws MissingObjectException when it is not in the repository. */
	RevObject lookup(AnyObjectId id) throws IOException {
		return parseAny(id);
	}

	void markWant(RevObject o) throws IOException {
		markStart(o);
	}

	void markHave(RevObject o) throws IOException {
		markUninteresting(o);
	}

	/** Walks every wanted object; throws MissingObjectException when one is missing. */
	void checkAll() throws IOException {
		checkConnectivity();
	}
}
