// Stand-in for the Methode repository client library: narrows a reference to a ObjectAdmin.
package EOM;

public final class ObjectAdminHelper
{
    public static ObjectAdmin narrow(org.omg.CORBA.Object obj)
    {
        if(obj == null || obj instanceof ObjectAdmin)
            return (ObjectAdmin) obj;
        throw new org.omg.CORBA.BAD_PARAM("Not a ObjectAdmin");
    }
}
