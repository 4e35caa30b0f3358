// Stand-in for the Methode repository client library: a user's session.
package EOM;

public interface Session extends org.omg.CORBA.Object
{
    String get_current_team() throws PermissionDenied, RepositoryError;

    /** "ObjectAdmin" or "FileSystemAdmin". */
    org.omg.CORBA.Object resolve_initial_references(String name);
}
