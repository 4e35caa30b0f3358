package com.evmefen.chp.dad.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A Methode action run on an imported object, with its parameters in configuration order.
 */
public class Action
{
    private String      name;
    /**
     * Config fills this list in the order of the param elements, and the getter hands out the list
     * itself, not a copy.
     */
    private List<Param> params = new ArrayList<Param>();

    public Action(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public List<Param> getParams()
    {
        return params;
    }
}
