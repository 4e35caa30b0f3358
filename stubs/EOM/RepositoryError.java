// Stand-in for the Methode repository client library: a repository exception.
package EOM;

public final class RepositoryError extends org.omg.CORBA.UserException
{
    public RepositoryError(String reason)
    {
        super(reason);
    }
}
