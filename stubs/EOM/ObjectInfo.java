// Stand-in for the Methode repository client library: what get_object_info tells of an object.
package EOM;

public final class ObjectInfo
{
    public PersistentState pstate = new PersistentState();

    public static final class PersistentState
    {
        public byte[] uuid;
    }
}
