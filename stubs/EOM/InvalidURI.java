// Stand-in for the Methode repository client library: a repository exception.
package EOM;

public final class InvalidURI extends org.omg.CORBA.UserException
{
    public InvalidURI(String reason)
    {
        super(reason);
    }
}
