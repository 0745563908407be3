package unnamed;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectIdRef;
import org.eclipse.jgit.lib.Ref;

/** Ref types of this library. */
class RefImplementations {
	/** A ref that names an object to fetch, not yet peeled. */
	static class NetworkRef extends ObjectIdRef.Unpeeled {
		NetworkRef(Ref.Storage storage, String name, ObjectId id) {
			super(storage, name, id);
		}
	}
}
