// Stand-in for the Methode repository client library: anything whose bytes can be written.
package EOM;

public interface WriteFormat extends org.omg.CORBA.Object
{
    /** Replaces the stored bytes; EomOutputStream calls it on close. */
    void write_content(byte[] data) throws java.io.IOException;
}
