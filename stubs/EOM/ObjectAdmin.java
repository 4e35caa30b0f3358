// Stand-in for the Methode repository client library: the object administration service.
package EOM;

public interface ObjectAdmin extends org.omg.CORBA.Object
{
    void set_type_name_ex(File file, String typeName) throws InvalidType, PermissionDenied, RepositoryError;
}
