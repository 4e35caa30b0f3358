// Stand-in for the Methode repository client library: a repository exception.
package EOM;

public final class ObjectNotFound extends org.omg.CORBA.UserException
{
    public ObjectNotFound(String reason)
    {
        super(reason);
    }
}
