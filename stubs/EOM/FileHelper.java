// Stand-in for the Methode repository client library: narrows a reference to a File.
package EOM;

public final class FileHelper
{
    public static File narrow(org.omg.CORBA.Object obj)
    {
        if(obj == null || obj instanceof File)
            return (File) obj;
        throw new org.omg.CORBA.BAD_PARAM("Not a File");
    }
}
