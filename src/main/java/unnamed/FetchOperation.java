/*
 * Fetches objects and refs from a remote over a Transport into a local Repository, then applies
 * local ref updates and writes FETCH_HEAD. fetch resets the per-call lists and calls
 * fetchInternal, which turns each RefSpec into wanted object ids (wants), pending ref updates
 * (refUpdates) and FETCH_HEAD entries (fetchedRefs). A pack is downloaded only when the
 * connectivity walk finds wanted objects missing locally. In auto-follow tag mode, a second pass
 * wants tags whose targets arrived in the first pass, reopening the connection through
 * refreshRemoteRefs. The updates then go into one RefUpdateBatch, and the resources gathered from
 * the connections are closed when fetch ends.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.NotSupportedException;
import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.internal.storage.file.LockFile;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectIdRef;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.TagOpt;
import org.eclipse.jgit.transport.Transport;

public class FetchOperation {
    /**
     * Cache of every local ref by name, filled lazily by getLocalRefs and reset to null at the
     * start of each fetch so each fetch reads current refs.
     */
    private Map<String, Ref> localRefs;
	 /** What we want to fetch from the remote repository. */
    private final HashMap<ObjectId, Ref> wants = new HashMap<>();

    /** Have from the base; objects we do not need to receive again. */
    private final HashSet<ObjectId> previousWants = new HashSet<>();

    /** Ref updates to apply locally. */
    private final ArrayList<RefUpdateRequest> refUpdates = new ArrayList<>();
    /** Refs fetched from the remote, written to FETCH_HEAD. */
    private final ArrayList<FetchedRef> fetchedRefs = new ArrayList<>();

    /**
     * Resources handed over by the connection after each pack download; fetch closes them in its
     * finally block, also when fetchInternal throws.
     */
    private final ArrayList<ResourceHandle> closeables = new ArrayList<>();

    
    /**
     * Source of the fetch connection, the remote URI and the options read here: tag mode, pruning,
     * dry run and object checking.
     */
    private final Transport transport;

    /** The repository that receives the fetched objects and refs. */
    private final Repository local;

    
    /**
     * Open connection, or null once closed; refreshRemoteRefs and closeConnection both rely on
     * null meaning closed.
     */
    private RemoteFetchConnection connection;

    
    /**
     * Each spec must have a source, or fetchInternal throws; the same specs drive pruning through
     * their destinations.
     */
    private final Collection<RefSpec> refSpecs;
    
    public FetchOperation(Repository local, Transport t, Collection<RefSpec> desired){
    	this.local = local;
    	this.transport = t;
    	this.refSpecs = desired;
    }
    /**
     * No-op while a connection is open; otherwise opens a new one and re-keys wants by the ids the
     * remote now advertises. A want whose id the remote still advertises is kept with the remote's
     * Ref; one whose id is gone is dropped with its FETCH_HEAD entries and ref updates, so wants
     * may end up empty.
     */
    private void refreshRemoteRefs() throws NotSupportedException,
        TransportException {
        if (connection != null)
            return;
        connection = new RemoteFetchConnection(transport.openFetch());
        Map<ObjectId, Ref> r = new HashMap<>();
        for (Ref ref : connection.getRefs())
            r.put(ref.getObjectId(), ref);
        // Copied before clearing because wants is rebuilt in place from this snapshot.
        Collection<Ref> want = new ArrayList<>(wants.values());
        wants.clear();
        for (Ref ref : want) {
            Ref n = r.get(ref.getObjectId());
            if (n != null)
                wants.put(n.getObjectId(), n);
            else {
                removeFetchedRefsFor(ref.getObjectId());
                removeRefUpdatesFor(ref.getObjectId());
            }
        }
        
	}

	/**
	 * Returns without writing when the repository has no directory. If the lock cannot be taken,
	 * nothing is written, no error is raised and the outcome receives no fetched refs.
	 */
	private void writeFetchHead(FetchOutcome r)
			throws IOException {
		final File meta = local.getDirectory();
		if (meta == null)
			return;
		final LockFile lock = new LockFile(new File(meta, "FETCH_HEAD"));
		try {
			if (lock.lock()) {
				try (Writer w = new OutputStreamWriter(lock.getOutputStream(),
						StandardCharsets.UTF_8)) {
					for (FetchedRef ref : fetchedRefs) {
						ref.writeTo(w);
						// Each entry is reported to the outcome in the order it was written.
						r.addFetchedRef(ref);
					}
				}
				// Committed only after the writer is closed, so the complete content replaces
				// FETCH_HEAD in one step.
				lock.commit();
			}
		} finally {
			// Releases the lock when writing or committing threw before the commit.
			lock.unlock();
		}
	}
	

	/**
	 * Add one object to the list of objects to obtain from the remote
	 * repository.
	 * 
	 * @param want
	 *            object to obtain.
	 */
	private void wantObject(ObjectId want) {
		// A bare object want, named by its own hex id with NETWORK storage; it adds no ref update
		// and no FETCH_HEAD entry.
		wants.put(want, new ObjectIdRef.Unpeeled(Ref.Storage.NETWORK, want.name(), want));
	}

	/**
	 * Order matters: when the spec has a destination and that local ref already holds newId, the
	 * method returns before adding a want or FETCH_HEAD entry. Example: local refs/heads/main at X
	 * and remote main at X leaves nothing recorded. Otherwise the id is wanted and an entry is
	 * added, marked stored only when a destination exists.
	 */
	private void addRefUpdate(Ref srcRef, RefSpec spec)
			throws TransportException {
		ObjectId newId = srcRef.getObjectId();
		if (newId == null)
			throw new NullPointerException(MessageFormat
					.format(FetchMessages.get().objectNull, srcRef.getName()));

		if (spec.getDestination() != null) {
			RefUpdateRequest update = refUpdateFor(spec, newId);
			// Nothing to do when the destination already points at the new object.
			if (newId.equals(update.getOldId()))
				return;
			refUpdates.add(update);
		}

		// Keyed by id, so two remote refs with the same id keep only the later Ref.
		wants.put(newId, srcRef);

		FetchedRef fetched = new FetchedRef();
		fetched.objectId = newId;
		fetched.stored = spec.getDestination() != null;
		fetched.refName = srcRef.getName();
		fetched.remoteUri = transport.getURI();
		fetchedRefs.add(fetched);
	}

	 /**
	  * Maps a remote ref onto the local ref of the same name with force, so for example
	  * refs/tags/v1 overwrites a local refs/tags/v1 even when that is not a fast-forward.
	  */
	 private void wantRef(Ref ref) throws TransportException {
			addRefUpdate(ref, new RefSpec()
				.setSource(ref.getName())
				.setDestination(ref.getName())
				.setForceUpdate(true));
	}

	 /**
	  * Wraps the object database's IOException so callers only deal with TransportException.
	  */
	 private boolean hasObject(ObjectId id) throws TransportException {
		 try {
			 return local.getObjectDatabase().has(id);
		 } catch (IOException err) {
			 throw new TransportException( MessageFormat.format(
					 FetchMessages.get().cannotCheckObject, err.getMessage()), err);
		 }
	}

	private void removeRefUpdatesFor(ObjectId want) {
		for (Iterator<RefUpdateRequest> i = refUpdates.iterator(); i
				.hasNext();) {
			RefUpdateRequest u = i.next();
			if (u.getNewId().equals(want))
				i.remove();
		}
	}

	/**
	 * Returns true only when every wanted object is already reachable locally. Every ref from
	 * getLocalRefs() is marked as a have. A missing object means a fetch is needed, so it returns
	 * false instead of failing.
	 */
	private boolean checkConnectivity() throws TransportException {
		// Wanted ids are walked from, local ref tips are marked as haves, so only history not
		// reachable from local refs is checked.
		try (ConnectivityWalk walk = new ConnectivityWalk(local)) {
			for (ObjectId want : wants.keySet())
				walk.markWant(walk.lookup(want));

			for (Ref ref : getLocalRefs().values())
				walk.markHave(walk.lookup(ref.getObjectId()));

			walk.checkAll();
			return true;
		} catch (MissingObjectException err) {
			return false;
		} catch (IOException err) {
			throw new TransportException(
					FetchMessages.get().connectivityCheckFailed, err);
		}
	}

	/**
	 * The first update per ref name wins. A later update with the same new id is skipped, one with
	 * a different id aborts. Example: two specs both mapping to refs/remotes/o/x with ids A and A
	 * yield one command; A and B throw.
	 */
	private void collectUpdates(FetchOutcome result, RefUpdateBatch batch)
			throws TransportException {
		Map<String, ObjectId> stored = new HashMap<>();
		for (RefUpdateRequest u : refUpdates) {
			ObjectId prior = stored.get(u.getRefName());
			if (prior == null) {
				stored.put(u.getRefName(), u.getNewId());
				result.addUpdate(u);
				batch.addCommand(u.asReceiveCommand());
			} else if (!prior.equals(u.getNewId()))
				throw new TransportException(
						MessageFormat.format(FetchMessages.get().conflictingUpdate, u.getRefName()));
		}
	}


	 /**
	  * The old id is the local destination's current id, or zeroId when that ref is absent or
	  * unresolved, which makes the update a creation.
	  */
	 private RefUpdateRequest refUpdateFor(RefSpec spec, ObjectId newId)
				throws TransportException {
			Ref matched = getLocalRefs().get(spec.getDestination());
			ObjectId oldId = matched != null && matched.getObjectId() != null ? matched.getObjectId() : ObjectId.zeroId();
			return new RefUpdateRequest(spec.isForceUpdate(),
					spec.getSource(), spec.getDestination(), oldId, newId);
	}

	/**
	 * Scans remote tags not present locally by name, using the peeled target when known. A tag
	 * whose target is already wanted or already local is wanted now; otherwise it is returned for
	 * the second pass, after the first pack may have delivered its target.
	 */
	private Collection<Ref> findAutoFollowRefs()
        throws TransportException {
		final Collection<Ref> additionalTags = new ArrayList<>();
        final Map<String, Ref> haveRefs = getLocalRefs();
        for (Ref r : connection.getRefs()) {
            if (!isTagRef(r))
                continue;

            if (haveRefs.get(r.getName()) != null)
                continue;

            ObjectId id = r.getPeeledObjectId();
            if (id == null)
                id = r.getObjectId();

            if (!wants.containsKey(id) && !hasObject(id))
                additionalTags.add(r);
            else
            	wantRef(r);
        }
        return additionalTags;
	}


	private void removeFetchedRefsFor(ObjectId want) {
		for (final Iterator<FetchedRef> i = fetchedRefs.iterator(); i.hasNext();) {
			final FetchedRef ref = i.next();
			if (ref.objectId.equals(want))
				i.remove();
		}
	}

    private static boolean isTagName(final String name) {
		return name.startsWith("refs/tags/");
	}

	private void addPruneUpdates(FetchOutcome result, RefUpdateBatch batch)
            throws IOException {
        Set<Ref> matched = new HashSet<>();
        for (Ref src : getLocalRefs().values()) {
            if (src.isSymbolic())
                continue;

            String srcName = src.getName();
            for (RefSpec spec : refSpecs) {
                if (spec.matchDestination(srcName)) {
                    RefSpec expanded = spec.expandFromDestination(srcName);
                    if (result.getFetchedRef(expanded.getSource()) == null
                            && matched.add(src))
                        addDeleteUpdate(result, batch, expanded, src);
                }
            }
        }
	}

	/**
	 * Pack locks are handed to the outcome after closing; setting null makes a repeated call a
	 * no-op.
	 */
	private void closeConnection(FetchOutcome r) {
		if (connection != null) {
			connection.close();
			r.addPackLocks(connection.getPackLocks());
			connection = null;
		}
	}

	/**
	 * A source that parses as an object id is wanted directly, with no ref update. A named source
	 * must be advertised or the fetch fails, and matched stops a remote ref from being handled
	 * twice across specs.
	 */
	private void wantSpec(RefSpec spec, Set<Ref> matched)
        throws TransportException {
        String srcName = spec.getSource();
        if (ObjectId.isId(srcName)) {
            wantObject(ObjectId.fromString(srcName));
            return;
        }

        Ref src = connection.findRef(srcName);
        if (src == null)
            throw new TransportException(MessageFormat.format(
                    FetchMessages.get().refNotFound, spec.getSource()));
        if (matched.add(src))
            addRefUpdate(src, spec);
	}

	/**
	 * A remote ref already claimed by an earlier spec is skipped, so the first matching spec
	 * decides its destination.
	 */
	private void wantWildcard(RefSpec spec, Set<Ref> matched)
        throws TransportException {
        for (Ref src : connection.getRefs()) {
            if (spec.matchSource(src) && matched.add(src))
                addRefUpdate(src, spec.expandFromSource(src));
        }
	}

	/**
	 * Returns the first non-OK command's message, or an empty string when all commands are OK.
	 */
	private static String firstFailureMessage(final RefUpdateBatch updateBatch) {
		for (ReceiveCommand command : updateBatch.getCommands()) {
			if (command.getResult() != ReceiveCommand.Result.OK)
				return command.getMessage();
		}
		return "";
	}

	 private void fetchInternal(ProgressReporter pm, FetchOutcome result) throws NotSupportedException, TransportException {
	        boolean needFinalConnectivityCheck = false;
	        connection = new RemoteFetchConnection(transport.openFetch());
	        try {
	        	result.setRemote(transport.getURI(), connection.getRemoteInfo());
	            result.advertisedRefs = connection.getAdvertisedRefs();
	        	Set<Ref> matched = new HashSet<>();
	            for (RefSpec spec : refSpecs) {
	                if (spec.getSource() == null)
	                    throw new TransportException(MessageFormat.format(
	                    		FetchMessages.get().sourceNull, spec));

	                if (spec.isWildcard())
	                    wantWildcard(spec, matched);
	                else
	                    wantSpec(spec, matched);
	            }
	            Collection<Ref> additionalTags = Collections.emptyList();
            TagOpt tagOpt = transport.getTagOpt();
            if (tagOpt == TagOpt.AUTO_FOLLOW)
                additionalTags = findAutoFollowRefs();
			else if (tagOpt == TagOpt.FETCH_TAGS)
				wantTags();
            if (!wants.isEmpty())
                if (!checkConnectivity()) {
                    fetchObjects(pm);
                    // Remembered for the second pass: when the connection reports it already
                    // fetched tags, the second pass rechecks connectivity before downloading
                    // again.
                    needFinalConnectivityCheck = connection.didFetchTags();
                    closeConnection(result);
                }
            if (tagOpt == TagOpt.AUTO_FOLLOW) {
                // Second pass: follow tags whose targets are now available locally.
                if (!additionalTags.isEmpty()) {
                    // First-pass ids become haves, so the second pack request excludes objects
                    // already received.
                    previousWants.addAll(wants.keySet());
                    wants.clear();
                    for (Ref ref : additionalTags) {
                        ObjectId id = ref.getPeeledObjectId();
                        if (id == null)
                            id = ref.getObjectId();
                        // Only deferred tags whose target is now local are wanted; the rest are
                        // dropped.
                        if (hasObject(id))
                            wantRef(ref);
                    }
                    // Without tags from the first pack, fetch directly; with them, fetch only if
                    // the connectivity walk still finds objects missing.
                    if (!wants.isEmpty() && (!needFinalConnectivityCheck || !checkConnectivity())) {
                    	// Needed because closeConnection set connection to null after the first
                    	// download; re-keying may empty wants, hence the check below.
                    	refreshRemoteRefs();
                    	if (!wants.isEmpty())
                    		fetchObjects(pm);
                    }
                }
			}
        } finally {
        	// Closes the connection and collects pack locks even when the want phase threw.
        	closeConnection(result);
        }

        // The batch allows non-fast-forwards; the per-command loop below rejects them where the
        // request does not permit force.
        RefUpdateBatch batch = new RefUpdateBatch(local.getRefDatabase().newBatchUpdate()
				.setAllowNonFastForwards(true).setRefLogMessage("fetch", true));
        try (RevWalk walk = new RevWalk(local)) {
            walk.setRetainBody(true);
            if (pm instanceof TimeoutProgressReporter)
                ((TimeoutProgressReporter) pm).setTimeout(250L, TimeUnit.MILLISECONDS);
            // Deletions are added before the updates, so they come first in the batch.
            if (transport.isRemoveDeletedRefs())
                addPruneUpdates(result, batch);
            collectUpdates(result, batch);
            for (ReceiveCommand rc : batch.getCommands()) {
                // Classifies each command against the walk, which is what sets the
                // non-fast-forward type checked next.
                rc.updateType(walk);
                if (rc.getType() == ReceiveCommand.Type.UPDATE_NONFASTFORWARD && rc instanceof RefUpdateRequest.UpdateCommand) {
                    if (!((RefUpdateRequest.UpdateCommand)rc).allowsNonFastForward())
                        rc.setResult(ReceiveCommand.Result.REJECTED_NONFASTFORWARD);
                }
            }

            // A dry run marks not-attempted commands OK and writes no ref.
            if (transport.isDryRun()) {
                for (ReceiveCommand rc : batch.getCommands())
                    if (rc.getResult() == ReceiveCommand.Result.NOT_ATTEMPTED)
                        rc.setResult(ReceiveCommand.Result.OK);
            } else
                batch.sendCommands(walk,pm);
        } catch (TransportException err) {
            // Rethrown as is, because TransportException is itself an IOException and would
            // otherwise be wrapped by the next catch.
            throw err;
        } catch (IOException err) {
            throw new TransportException(MessageFormat.format(
                    FetchMessages.get().receiveFailed,
                    firstFailureMessage(batch), err.getMessage()),
                    err);
        }

        // FETCH_HEAD is written only after the ref batch, and only when something was fetched.
        if (!fetchedRefs.isEmpty())
            try {
                writeFetchHead(result);
            } catch (IOException e) {
                throw new TransportException(
                        MessageFormat
                                .format(FetchMessages.get().fetchHeadWriteFailed,
                                        e.getMessage()), e);
            }
    }

    private Map<String, Ref> getLocalRefs() throws TransportException {
        if (localRefs == null)
            try {
                // An empty prefix selects every ref.
                localRefs = local.getRefDatabase().getRefs(
                        "");//$NON-NLS-1$
            } catch (IOException e) {
                throw new TransportException(FetchMessages.get().refsLoadFailed, e);
            }
        return localRefs;
	}

	/**
	 * Wants every remote tag that is absent locally or points at a different id than the local tag
	 * of the same name, without checking whether its target is present.
	 */
	private void wantTags() throws TransportException {
        Map<String, Ref> haveRefs = getLocalRefs();
        for (Ref ref : connection.getRefs()) {
            if (!isTagRef(ref))
                continue;

            ObjectId id = ref.getObjectId();
            if (id == null)
                continue;

            Ref haveTagRef = haveRefs.get(ref.getName());
            if (haveTagRef != null && id.equals(haveTagRef.getObjectId()))
                continue;

            wantRef(ref);
        }
	}

	private void fetchObjects(ProgressReporter pm) throws TransportException {
		try {
			connection.setCommandLabel("jgit fetch " + transport.getURI());
			connection.fetchPack(pm, wants.values(), previousWants);
		} finally {
			// Gathered in finally so fetch can close them even when the download throws.
			closeables.addAll(connection.getCloseables());
		}
		// When the transport asks for checking and the connection did not verify connectivity
		// itself, a failed walk fails the fetch.
		if (transport.isCheckFetchedObjects() && !connection.isConnectivityVerified())
			if (!checkConnectivity())
				throw new TransportException(transport.getURI(),
						FetchMessages.get().connectivityFailed);
	}

	private static boolean isTagRef(Ref ref) {
		return isTagName(ref.getName());
	}

	/**
	 * A forced deletion from the current id to zeroId; refs with no object id are skipped.
	 */
	private void addDeleteUpdate(FetchOutcome result, RefUpdateBatch batch,
			RefSpec expanded, Ref src) {
		if (src.getObjectId() == null)
			return;
		RefUpdateRequest u = new RefUpdateRequest(true, expanded.getSource(), src.getName(),
				src.getObjectId(), ObjectId.zeroId());
		result.addUpdate(u);
		batch.addCommand(u.asReceiveCommand());
	}

	/**
	 * Clears the wants, updates, fetched refs, closeables and local ref cache before each run.
	 * Closing stops at the first handle that throws, and that error is rethrown as a
	 * TransportException.
	 */
	public void fetch(ProgressReporter monitor, final FetchOutcome r)
        throws NotSupportedException, TransportException {
		wants.clear();
		refUpdates.clear();
		fetchedRefs.clear();
		closeables.clear();
		localRefs = null;
        try {
            fetchInternal(monitor, r);
        } finally {
            try {
                for (ResourceHandle handle : closeables)
                    handle.close();
            } catch (IOException e) {
                throw new TransportException(e.getMessage(), e);
            }
        }
    }
}
