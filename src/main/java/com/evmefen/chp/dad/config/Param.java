package com.evmefen.chp.dad.config;

/**
 * One name and value of a post-import action.
 */
public class Param
{
    private String name;
    private String value;

    /**
     * Both values come from getAttribute, so a missing one is an empty string, never null.
     */
    public Param(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
