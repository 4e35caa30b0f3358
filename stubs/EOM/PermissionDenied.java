// Stand-in for the Methode repository client library: a repository exception.
package EOM;

public final class PermissionDenied extends org.omg.CORBA.UserException
{
    public PermissionDenied(String reason)
    {
        super(reason);
    }
}
