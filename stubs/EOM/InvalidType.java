// Stand-in for the Methode repository client library: a repository exception.
package EOM;

public final class InvalidType extends org.omg.CORBA.UserException
{
    public InvalidType(String reason)
    {
        super(reason);
    }
}
