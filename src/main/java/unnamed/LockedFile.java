package unnamed;

import java.io.File;

import org.eclipse.jgit.internal.storage.file.LockFile;

/** A file written through a lock file and committed in one step. */
class LockedFile extends LockFile {
	LockedFile(File file) {
		super(file);
	}
}
