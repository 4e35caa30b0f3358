// Stand-in for the Methode repository client library: narrows a reference to a FileSystemAdmin.
package EOM;

public final class FileSystemAdminHelper
{
    public static FileSystemAdmin narrow(org.omg.CORBA.Object obj)
    {
        if(obj == null || obj instanceof FileSystemAdmin)
            return (FileSystemAdmin) obj;
        throw new org.omg.CORBA.BAD_PARAM("Not a FileSystemAdmin");
    }
}
