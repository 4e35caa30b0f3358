// Stand-in for the Methode repository client library: a repository exception.
package EOM;

public final class ObjectNotLocked extends org.omg.CORBA.UserException
{
    public ObjectNotLocked(String reason)
    {
        super(reason);
    }
}
