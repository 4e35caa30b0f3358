// Stand-in for the Methode repository client library: a repository exception.
package EOM;

public final class ScriptError extends org.omg.CORBA.UserException
{
    public ScriptError(String reason)
    {
        super(reason);
    }
}
