// Stand-in for the Methode web application library: a pool of JacORB ORBs that hands released
// ORBs out again.
package com.evmefen.wa.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.ORB;

public class OrbPool
{
    public static class Params
    {
    }

    private final Deque<ORB> free = new ArrayDeque<ORB>();
    private final List<ORB>  all = new ArrayList<ORB>();

    public OrbPool(Params params)
    {
    }

    public synchronized ORB acquireORB()
    {
        if(!free.isEmpty())
            return free.pop();
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
        props.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
        ORB orb = ORB.init(new String[0], props);
        all.add(orb);
        return orb;
    }

    public synchronized void releaseORB(ORB orb)
    {
        if(all.contains(orb) && !free.contains(orb))
            free.push(orb);
    }

    public synchronized void destroy()
    {
        for(ORB orb : all)
            orb.destroy();
        all.clear();
        free.clear();
    }
}
