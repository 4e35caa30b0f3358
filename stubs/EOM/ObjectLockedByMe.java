// Stand-in for the Methode repository client library: a repository exception.
package EOM;

public final class ObjectLockedByMe extends org.omg.CORBA.UserException
{
    public ObjectLockedByMe(String reason)
    {
        super(reason);
    }
}
