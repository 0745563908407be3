package unnamed;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;

/** The walk that checks and applies the ref updates of a fetch. */
class PackSender extends RevWalk {
	PackSender(Repository repo) {
		super(repo);
	}

	/** A thin walk keeps no commit bodies. */
	void setThinPack(boolean thin) {
		setRetainBody(!thin);
	}
}
