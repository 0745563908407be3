/*
 * Holds one FETCH_HEAD entry and writes it as a tab-separated line.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.transport.URIish;

/** A ref that a fetch brought, as FETCH_HEAD lists it. */
class FetchedRef {
	ObjectId objectId;

	/** True when the fetch also stored it in a local ref. */
	boolean stored;

	/** The ref's name on the remote. */
	String refName;

	URIish remoteUri;

	/** Writes its FETCH_HEAD line. */
	void writeTo(Writer w) throws IOException {
		// Example: a stored ref main gives "<id>\tnot-for-merge\t'refs/heads/main' of <uri>",
		// while an unstored ref leaves the middle field empty.
		w.write(objectId.name() + "\t" + (stored ? "not-for-merge" : "") + "\t'" + refName
				+ "' of " + remoteUri + "\n");
	}
}
