/*
 * Runs FetchOperation end to end between two bare repositories, created fresh in a temporary
 * directory for each test. Helpers write commits and tags on the remote. fetch opens a file
 * transport to it, lets the test adjust the transport, runs one fetch and returns its outcome.
 * Assertions then read local refs, the local object database, FETCH_HEAD and the pack directory.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.ReceiveCommand.Result;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.TagOpt;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.URIish;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FetchOperationTest {
	@TempDir
	File dir;

	private Repository remote;

	private Repository local;

	/**
	 * Gives each commit a distinct message, so commits with the same tree and parents still get
	 * different ids.
	 */
	private int commits;

	@BeforeEach
	void setUp() throws Exception {
		remote = Git.init().setBare(true).setDirectory(new File(dir, "remote.git")).call()
				.getRepository();
		local = Git.init().setBare(true).setDirectory(new File(dir, "local.git")).call()
				.getRepository();
	}

	/** Writes a new commit on the remote and points the branch at it, forced. */
	private ObjectId commit(String branch, ObjectId... parents) throws IOException {
		try (ObjectInserter ins = remote.newObjectInserter()) {
			CommitBuilder c = new CommitBuilder();
			// Every commit points at the empty tree, so only parents and message tell commits
			// apart.
			c.setTreeId(ins.insert(new TreeFormatter()));
			c.setParentIds(parents);
			PersonIdent me = new PersonIdent("Test", "test@example.org");
			c.setAuthor(me);
			c.setCommitter(me);
			c.setMessage("commit " + ++commits);
			ObjectId id = ins.insert(c);
			ins.flush();
			setRef("refs/heads/" + branch, id);
			return id;
		}
	}

	private void setRef(String name, ObjectId id) throws IOException {
		RefUpdate u = remote.updateRef(name);
		u.setNewObjectId(id);
		// Forced, so a test can move a branch sideways, as nonFastForwardNeedsForce does.
		u.forceUpdate();
	}

	private void tag(String name, ObjectId id) throws Exception {
		try (RevWalk w = new RevWalk(remote)) {
			// JGit's tag command makes an annotated tag by default, so the tag ref points at a tag
			// object that a fetch must copy too.
			Git.wrap(remote).tag().setName(name).setObjectId(w.parseCommit(id)).call();
		}
	}

	private FetchOutcome fetch(Consumer<Transport> options, String... specs) throws Exception {
		List<RefSpec> refSpecs = new ArrayList<>();
		for (String s : specs)
			refSpecs.add(new RefSpec(s));
		// The remote's directory path serves as the URI, so the fetch runs over JGit's local
		// transport.
		try (Transport t = Transport.open(local, new URIish(remote.getDirectory().getPath()))) {
			options.accept(t);
			FetchOutcome outcome = new FetchOutcome();
			new FetchOperation(local, t, refSpecs)
					.fetch(new TimeoutProgressReporter(new StringWriter()), outcome);
			return outcome;
		}
	}

	private FetchOutcome fetch(String... specs) throws Exception {
		return fetch(t -> {
		}, specs);
	}

	private ObjectId localRef(String name) throws IOException {
		Ref ref = local.exactRef(name);
		return ref == null ? null : ref.getObjectId();
	}

	private static void assertResults(Result expected, FetchOutcome outcome) {
		// Without this guard, an outcome with no updates would pass vacuously.
		assertFalse(outcome.getUpdates().isEmpty());
		for (RefUpdateRequest u : outcome.getUpdates())
			assertEquals(expected, u.getResult(), u.getRefName());
	}

	@Test
	void explicitAndWildcardSpecsCreateThenFastForward() throws Exception {
		ObjectId c1 = commit("main");
		ObjectId f1 = commit("fix", c1);
		String[] specs = { "refs/heads/main:refs/remotes/origin/main",
				"refs/heads/f*:refs/remotes/origin/f*" };
		// The first fetch creates both tracking refs, and the wildcard maps fix to
		// refs/remotes/origin/fix.
		assertResults(Result.OK, fetch(specs));
		assertEquals(c1, localRef("refs/remotes/origin/main"));
		assertTrue(local.getObjectDatabase().has(c1));

		ObjectId c2 = commit("main", c1);
		ObjectId c3 = commit("fix", f1);
		// c2 descends from c1 and c3 from f1, so both updates are fast-forwards and succeed
		// without force.
		assertResults(Result.OK, fetch(specs));
		assertEquals(c2, localRef("refs/remotes/origin/main"));
		assertEquals(c3, localRef("refs/remotes/origin/fix"));
		assertTrue(local.getObjectDatabase().has(c3));
	}

	@Test
	void nonFastForwardNeedsForce() throws Exception {
		ObjectId c1 = commit("main");
		ObjectId c2 = commit("main", c1);
		fetch("refs/heads/main:refs/remotes/origin/main");
		// c3's parent is also c1, so it is a sibling of c2, and moving the tracking ref from c2 to
		// c3 would drop c2.
		ObjectId c3 = commit("main", c1);

		assertResults(Result.REJECTED_NONFASTFORWARD, fetch("refs/heads/main:refs/remotes/origin/main"));
		assertEquals(c2, localRef("refs/remotes/origin/main"));

		// The leading plus marks the spec forced, which lets the update through.
		assertResults(Result.OK, fetch("+refs/heads/main:refs/remotes/origin/main"));
		assertEquals(c3, localRef("refs/remotes/origin/main"));
	}

	@Test
	void tagsAreFollowedOrFetchedAsTheTagOptionSays() throws Exception {
		ObjectId c1 = commit("main");
		ObjectId c2 = commit("side", c1);
		tag("onMain", c1);
		tag("onSide", c2);
		String spec = "refs/heads/main:refs/remotes/origin/main";

		// With NO_TAGS no tag is created, even though onMain points at the fetched commit.
		fetch(t -> t.setTagOpt(TagOpt.NO_TAGS), spec);
		assertNull(local.exactRef("refs/tags/onMain"));

		// AUTO_FOLLOW brings onMain because c1 is fetched, but not onSide, whose commit lies only
		// on side.
		fetch(t -> t.setTagOpt(TagOpt.AUTO_FOLLOW), spec);
		assertEquals(remote.exactRef("refs/tags/onMain").getObjectId(), localRef("refs/tags/onMain"));
		assertTrue(local.getObjectDatabase().has(localRef("refs/tags/onMain")));
		assertNull(local.exactRef("refs/tags/onSide"));

		fetch(t -> t.setTagOpt(TagOpt.FETCH_TAGS), spec);
		assertEquals(remote.exactRef("refs/tags/onSide").getObjectId(), localRef("refs/tags/onSide"));
	}

	@Test
	void pruneDeletesOnlyTrackingRefsOfDeletedBranches() throws Exception {
		ObjectId c1 = commit("main");
		commit("gone", c1);
		String spec = "refs/heads/*:refs/remotes/origin/*";
		fetch(spec);
		RefUpdate delete = remote.updateRef("refs/heads/gone");
		delete.setForceUpdate(true);
		delete.delete();

		// Pruning removes the tracking ref of the branch deleted on the remote, while main's
		// tracking ref stays at c1.
		fetch(t -> t.setRemoveDeletedRefs(true), spec);
		assertNull(local.exactRef("refs/remotes/origin/gone"));
		assertEquals(c1, localRef("refs/remotes/origin/main"));
	}

	@Test
	void fetchHeadListsEachFetchedRef() throws Exception {
		ObjectId c1 = commit("main");
		ObjectId c2 = commit("other", c1);
		ObjectId c3 = commit("raw", c1);
		// Three kinds of spec: one stored into a tracking ref, one source-only branch and one bare
		// object id.
		fetch("refs/heads/main:refs/remotes/origin/main", "refs/heads/other", c3.name());

		String uri = remote.getDirectory().getPath();
		// Only the two named refs get lines. The stored one is marked not-for-merge and the
		// unstored one has an empty middle field; the raw id has no line, though its object is
		// fetched.
		assertEquals(c1.name() + "\tnot-for-merge\t'refs/heads/main' of " + uri + "\n"
				+ c2.name() + "\t\t'refs/heads/other' of " + uri + "\n",
				Files.readString(new File(local.getDirectory(), "FETCH_HEAD").toPath(),
						StandardCharsets.UTF_8));
		assertNull(local.exactRef("refs/heads/other"));
		assertTrue(local.getObjectDatabase().has(c2));
		assertTrue(local.getObjectDatabase().has(c3));
	}

	@Test
	void dryRunWritesNoRef() throws Exception {
		commit("main");
		// A dry run still reports OK for each update but writes no local ref.
		assertResults(Result.OK,
				fetch(t -> t.setDryRun(true), "refs/heads/main:refs/remotes/origin/main"));
		assertNull(local.exactRef("refs/remotes/origin/main"));
	}

	@Test
	void missingSourceAndConflictingUpdatesFail() throws Exception {
		ObjectId c1 = commit("main");
		commit("other", c1);
		TransportException missing = assertThrows(TransportException.class,
				() -> fetch("refs/heads/nope:refs/remotes/origin/nope"));
		// An unknown source ref fails the whole fetch, and the message names the ref.
		assertTrue(missing.getMessage().contains("refs/heads/nope"));

		assertThrows(TransportException.class,
				() -> fetch("refs/heads/main:refs/remotes/x", "refs/heads/other:refs/remotes/x"));
		// Two specs that write the same local ref fail the fetch, and neither value is written.
		assertNull(local.exactRef("refs/remotes/x"));
	}

	@Test
	void noPackLockIsLeft() throws Exception {
		commit("main");
		fetch("refs/heads/main:refs/remotes/origin/main");
		String[] packs = new File(local.getDirectory(), "objects/pack").list();
		assertNotNull(packs);
		assertTrue(List.of(packs).stream().anyMatch(f -> f.endsWith(".pack")));
		// The received pack must stay, but its lock, kept by JGit as a .keep file beside it, must
		// be released.
		assertFalse(List.of(packs).stream().anyMatch(f -> f.endsWith(".keep")));
	}
}
