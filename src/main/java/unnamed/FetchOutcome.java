/*
 * Collects what a single fetch produced: the remote's URI and user agent, the advertised refs, the
 * FETCH_HEAD entries, the local ref updates and the pack locks. The fetch fills it through the
 * package-private adders. Callers read it only through getFetchedRef and getUpdates.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.PackLock;
import org.eclipse.jgit.transport.URIish;

/** What one fetch did. */
public class FetchOutcome {
	private URIish uri;

	private String remoteInfo;

	/** The refs the remote advertised in this fetch, by name. */
	Map<String, Ref> advertisedRefs = Collections.emptyMap();

	private final List<FetchedRef> fetchedRefs = new ArrayList<>();

	private final List<RefUpdateRequest> updates = new ArrayList<>();

	private final List<PackLock> packLocks = new ArrayList<>();

	void setRemote(URIish uri, String remoteInfo) {
		this.uri = uri;
		this.remoteInfo = remoteInfo;
	}

	void addFetchedRef(FetchedRef ref) {
		fetchedRefs.add(ref);
	}

	void addUpdate(RefUpdateRequest update) {
		updates.add(update);
	}

	void addPackLocks(Collection<PackLock> locks) {
		packLocks.addAll(locks);
	}

	/** The ref of that name that the remote advertised in this fetch, or null when it has none. */
	public Ref getFetchedRef(String name) {
		return advertisedRefs.get(name);
	}

	/** The local ref updates, each with its result. */
	public List<RefUpdateRequest> getUpdates() {
		// A read-only view over the live list: updates the fetch adds later still show through,
		// but callers cannot add or remove any.
		return Collections.unmodifiableList(updates);
	}
}
