// Stand-in for the Methode web application library: a pooled repository session, on its ORB.
package com.evmefen.wa.render;

import org.omg.CORBA.ORB;

public class EomDbHelper
{
    private final ORB orb;

    public EomDbHelper(ORB orb)
    {
        this.orb = orb;
    }

    public ORB getOrb()
    {
        return orb;
    }
}
