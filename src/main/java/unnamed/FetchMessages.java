/*
 * Holds the English MessageFormat patterns of fetch errors as public, mutable fields on one shared
 * instance returned by get(). The {0} and {1} placeholders are filled by the caller's format call.
 */
package unnamed;

/** The MessageFormat patterns of the errors a fetch reports. */
class FetchMessages {
	/**
	 * Built eagerly, so every get() returns the same object, and a change to one of its fields is
	 * seen by every caller.
	 */
	private static final FetchMessages INSTANCE = new FetchMessages();

	static FetchMessages get() {
		return INSTANCE;
	}

	public String objectNull = "Ref {0} has no object id";

	public String cannotCheckObject = "Cannot check whether an object is present locally: {0}";

	public String connectivityCheckFailed = "Cannot check the connectivity of the wanted objects";

	public String conflictingUpdate = "Conflicting updates for local ref {0}";

	public String refNotFound = "The remote has no ref {0}";

	public String sourceNull = "Refspec {0} has no source";

	public String receiveFailed = "Cannot update the local refs: {0} {1}";

	public String fetchHeadWriteFailed = "Cannot write FETCH_HEAD: {0}";

	public String refsLoadFailed = "Cannot read the local refs";

	public String connectivityFailed = "The fetched objects are not all connected";
}
