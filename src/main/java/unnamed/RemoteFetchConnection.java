/*
 * Narrows a JGit FetchConnection to what a fetch needs and delegates every call. Before the
 * transfer it offers the advertised refs. fetchPack then receives objects for the wanted refs,
 * leaving out history reachable from the held ids. Afterwards it reports the pack locks, whether
 * tags came along and whether connectivity was already tested. Pack locks can be read directly or
 * released as ResourceHandles from getCloseables.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.FetchConnection;
import org.eclipse.jgit.transport.PackLock;

/** The open connection of one fetch: the refs the remote advertises, and the pack it sends. */
class RemoteFetchConnection {
	private final FetchConnection connection;

	RemoteFetchConnection(FetchConnection connection) {
		this.connection = connection;
	}

	Collection<Ref> getRefs() {
		return connection.getRefs();
	}

	/** The advertised ref of that name, or null. */
	Ref findRef(String name) {
		return connection.getRef(name);
	}

	/** The remote's user agent, or null when it sent none. */
	String getRemoteInfo() {
		return connection.getPeerUserAgent();
	}

	Map<String, Ref> getAdvertisedRefs() {
		return connection.getRefsMap();
	}

	void close() {
		connection.close();
	}

	Collection<PackLock> getPackLocks() {
		return connection.getPackLocks();
	}

	/** True when the remote sent the annotated tags of the fetched commits with the pack. */
	boolean didFetchTags() {
		return connection.didFetchIncludeTags();
	}

	/** Names the fetch in the lock kept on each received pack. */
	void setCommandLabel(String label) {
		// Applies to packs received afterwards, so it belongs before fetchPack.
		connection.setPackLockMessage(label);
	}

	void fetchPack(ProgressMonitor monitor, Collection<Ref> want, Set<ObjectId> have)
			throws TransportException {
		// The have set lists ids the local repository already holds, so the remote can leave their
		// history out of the pack.
		connection.fetch(monitor, want, have);
	}

	/** One handle for each pack lock; closing it unlocks the pack. */
	List<ResourceHandle> getCloseables() {
		List<ResourceHandle> handles = new ArrayList<>();
		for (PackLock lock : connection.getPackLocks())
			handles.add(lock::unlock);
		return handles;
	}

	/** True when the connection itself checked that the received objects are connected. */
	boolean isConnectivityVerified() {
		return connection.didFetchTestConnectivity();
	}
}
