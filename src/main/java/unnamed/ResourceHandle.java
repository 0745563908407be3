/*
 * Has a single close method, so a method reference such as a pack unlock can serve as a handle.
 */
package unnamed;

import java.io.IOException;

/** Something a fetch holds that must be released once the fetch is done. */
interface ResourceHandle {
	void close() throws IOException;
}
