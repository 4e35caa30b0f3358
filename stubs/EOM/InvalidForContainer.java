// Stand-in for the Methode repository client library: a repository exception.
package EOM;

public final class InvalidForContainer extends org.omg.CORBA.UserException
{
    public InvalidForContainer(String reason)
    {
        super(reason);
    }
}
