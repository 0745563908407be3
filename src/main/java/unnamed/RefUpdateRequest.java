/*
 * Pairs a force flag with a ReceiveCommand for one local ref. Every public getter reads straight
 * through to that command, so the old id, new id, name and result that callers see are the
 * command's own, including after the batch has run.
 */
package unnamed;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.transport.ReceiveCommand;

/**
 * One local ref that a fetch creates, moves or deletes. Its command goes into the fetch's batch,
 * so the batch's result is the request's.
 */
public class RefUpdateRequest {
	private final boolean forceUpdate;

	private final UpdateCommand command;

	/**
	 * @param remoteName
	 *            the ref on the remote that the update comes from; only the local ref is
	 *            written, so it is not kept.
	 */
	RefUpdateRequest(boolean forceUpdate, String remoteName, String localName, ObjectId oldId,
			ObjectId newId) {
		this.forceUpdate = forceUpdate;
		// The remote name is dropped here and only the local name reaches the command, so
		// getRefName returns the local ref.
		this.command = new UpdateCommand(oldId, newId, localName);
	}

	/** The name of the local ref. */
	public String getRefName() {
		return command.getRefName();
	}

	public ObjectId getOldId() {
		return command.getOldId();
	}

	public ObjectId getNewId() {
		return command.getNewId();
	}

	boolean isForceUpdate() {
		return forceUpdate;
	}

	ReceiveCommand asReceiveCommand() {
		return command;
	}

	/** NOT_ATTEMPTED until the batch has run, then the outcome of this update. */
	public ReceiveCommand.Result getResult() {
		return command.getResult();
	}

	/** The command of a request; it may move a ref backwards only when the request is forced. */
	class UpdateCommand extends ReceiveCommand {
		UpdateCommand(ObjectId oldId, ObjectId newId, String name) {
			super(oldId, newId, name);
		}

		/**
		 * Reads the enclosing request's flag, so each command carries the force decision of the
		 * request that built it.
		 */
		boolean allowsNonFastForward() {
			return isForceUpdate();
		}
	}
}
