/*
 * Holds one server's connection settings, filled by Config from XML attributes and with no
 * setters. The three id-dependent paths are built on each call.
 */
package com.evmefen.chp.dad.config.calback;

/**
 * Address of a CHP server. The url patterns hold "{id}" where the CHP id goes.
 */
public class ServerData
{
    private String host;
    private int    port;
    private String schema;
    private String url;
    private String urlEntry;
    private String urlContent;
    private String urlThumbnail;

    public ServerData(String host, int port, String schema, String url, String urlEntry, String urlContent, String urlThumbnail)
    {
        this.host = host;
        this.port = port;
        this.schema = schema;
        this.url = url;
        this.urlEntry = urlEntry;
        this.urlContent = urlContent;
        this.urlThumbnail = urlThumbnail;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getSchema()
    {
        return schema;
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * String.replace swaps every literal occurrence of {id}, with no escaping, as do the content
     * and thumbnail variants. For a pattern "/entries/{id}" and id "1003", the result is
     * "/entries/1003".
     */
    public String getUrlEntry(String id)
    {
        return urlEntry.replace("{id}", id);
    }

    public String getUrlContent(String id)
    {
        return urlContent.replace("{id}", id);
    }

    public String getUrlThumbnail(String id)
    {
        return urlThumbnail.replace("{id}", id);
    }
}
