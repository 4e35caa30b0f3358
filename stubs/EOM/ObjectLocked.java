// Stand-in for the Methode repository client library: a repository exception.
package EOM;

public final class ObjectLocked extends org.omg.CORBA.UserException
{
    public ObjectLocked(String reason)
    {
        super(reason);
    }
}
