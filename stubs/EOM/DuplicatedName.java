// Stand-in for the Methode repository client library: a repository exception.
package EOM;

public final class DuplicatedName extends org.omg.CORBA.UserException
{
    public DuplicatedName(String reason)
    {
        super(reason);
    }
}
