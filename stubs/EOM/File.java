// Stand-in for the Methode repository client library: a file object of the repository.
package EOM;

public interface File extends WriteFormat
{
    String get_uuid_string() throws RepositoryError;

    ObjectInfo get_object_info() throws RepositoryError;

    void lock() throws ObjectLocked, ObjectLockedByMe, PermissionDenied, RepositoryError;

    void unlock() throws ObjectNotLocked, PermissionDenied, RepositoryError;

    void set_attributes(String attributes) throws InvalidAttributes, PermissionDenied, RepositoryError;

    void set_system_attributes(String attributes) throws InvalidAttributes, PermissionDenied, RepositoryError;

    boolean do_action(String name, String params) throws ScriptError, PermissionDenied, RepositoryError;

    /** The named format, or null when the file has none. */
    Format get_format(String name) throws RepositoryError;

    Format create_format(String name) throws DuplicatedFormat, PermissionDenied, RepositoryError;
}
