// Stand-in for the Methode repository client library: a repository exception.
package EOM;

public final class InvalidAttributes extends org.omg.CORBA.UserException
{
    public InvalidAttributes(String reason)
    {
        super(reason);
    }
}
