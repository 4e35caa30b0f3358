// Stand-in for the Methode repository client library: the file system service.
package EOM;

public interface FileSystemAdmin extends org.omg.CORBA.Object
{
    /** Creates a file at the path; "path?locked" creates it locked by the caller. */
    org.omg.CORBA.Object create_object_with_uri(String uri)
            throws InvalidURI, InvalidForContainer, DuplicatedName, PermissionDenied, RepositoryError;
}
