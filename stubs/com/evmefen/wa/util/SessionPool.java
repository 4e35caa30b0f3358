// Stand-in for the Methode web application library: a pool of repository sessions, each on an
// ORB of its own OrbPool; it counts the sessions it opened and those handed out.
package com.evmefen.wa.util;

import com.evmefen.wa.render.EomDbHelper;

import java.util.ArrayList;
import java.util.List;

public class SessionPool
{
    public static class Params extends OrbPool.Params
    {
    }

    private final OrbPool           orbPool;
    private final List<EomDbHelper> acquired = new ArrayList<EomDbHelper>();
    private final List<EomDbHelper> free = new ArrayList<EomDbHelper>();
    private String                  applicationName;

    public SessionPool(Params params)
    {
        this.orbPool = new OrbPool(params);
    }

    public synchronized EomDbHelper acquireEomDbHelper()
    {
        EomDbHelper helper = free.isEmpty() ? new EomDbHelper(orbPool.acquireORB()) : free.remove(0);
        acquired.add(helper);
        return helper;
    }

    public synchronized void releaseEomDbHelper(EomDbHelper helper)
    {
        if(acquired.remove(helper))
            free.add(helper);
    }

    public synchronized EomDbHelper[] getAcquiredSessions()
    {
        return acquired.toArray(new EomDbHelper[0]);
    }

    public synchronized int getOpenSessions()
    {
        return acquired.size() + free.size();
    }

    public OrbPool getOrbPool()
    {
        return orbPool;
    }

    /** The name the sessions are opened under. */
    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }

    public synchronized void destroy()
    {
        acquired.clear();
        free.clear();
        orbPool.destroy();
    }
}
