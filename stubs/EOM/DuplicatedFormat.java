// Stand-in for the Methode repository client library: a repository exception.
package EOM;

public final class DuplicatedFormat extends org.omg.CORBA.UserException
{
    public DuplicatedFormat(String reason)
    {
        super(reason);
    }
}
