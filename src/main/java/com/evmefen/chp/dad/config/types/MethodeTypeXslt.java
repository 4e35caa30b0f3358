/*
 * Groups, for one team, the ordered stylesheet paths used to build an object's content, its
 * metadata and its system attributes. The importer takes these lists from the getters and runs
 * each list as one chain.
 */
package com.evmefen.chp.dad.config.types;

import java.util.ArrayList;
import java.util.List;

public class MethodeTypeXslt
{
    private String          team;
    /**
     * The order of the entries is the order in which the stylesheets are chained.
     */
    private List<String>    contentXslt = new ArrayList<String>();
    private List<String>    metaXslt = new ArrayList<String>();
    private List<String>    systemXslt = new ArrayList<String>();

    public String getTeam()
    {
        return team;
    }

    public void setTeam(String team)
    {
        this.team = team;
    }
    
    /**
     * Empties all three chains but keeps the team, so a reload can refill the same instance.
     */
    public void clearXslt()
    {
        this.contentXslt.clear();
        this.metaXslt.clear();
        this.systemXslt.clear();
    }
    
    public void addContentXslt(String contentXslt)
    {
        this.contentXslt.add(contentXslt);
    }

    /**
     * Returns the live list, not a copy, and the same holds for the other two getters.
     */
    public List<String> getContentXslts()
    {
        return contentXslt;
    }

    public void addMetaXslt(String metaXslt)
    {
        this.metaXslt.add(metaXslt);
    }

    public List<String> getMetaXslts()
    {
        return metaXslt;
    }

    public void addSystemXslt(String systemXslt)
    {
        this.systemXslt.add(systemXslt);
    }

    public List<String> getSystemXslts()
    {
        return systemXslt;
    }

}
