package bratenia.util.jna.osx;

import com.sun.jna.Library;
import com.sun.jna.ptr.PointerByReference;

public interface CoreServices extends Library {
	/**
	 * Option bits for FSPathMoveObjectToTrashSync; each is a distinct power of two, so they can be
	 * combined with bitwise OR.
	 */
	int FS_FILE_OPERATION_DEFAULT_OPTIONS = 0;
	int FS_FILE_OPERATION_OVERWRITE = 1;
	int FS_FILE_OPERATION_SKIP_SOURCE_PERMISSION_ERRORS = 2;
	int FS_FILE_OPERATION_DO_NOT_MOVE_ACROSS_VOLUMES = 4;
	int FS_FILE_OPERATION_SKIP_PREFLIGHT = 8;

	// OSStatus FSPathMoveObjectToTrashSync(
	// const char * __nullable path,
	// const char * * __nullable pathInTrash,
	// OptionBits inOptions);
	int FSPathMoveObjectToTrashSync(String path, PointerByReference pathInTrash, int inOptions);
}
