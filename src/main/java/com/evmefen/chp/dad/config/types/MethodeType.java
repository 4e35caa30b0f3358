/*
 * Holds the import settings for one Methode type: which importer runs, what object type and format
 * to apply, and which file extensions are accepted. It also keeps the post-import actions and one
 * set of XSLT chains per team. Setters take the raw configuration strings and normalize them. The
 * importer reads the settings back through checkExtension, getMethodeTypeXslt and
 * getPostImportActions.
 */
package com.evmefen.chp.dad.config.types;

import com.evmefen.chp.dad.config.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MethodeType
{
    private String                    name;
    /**
     * Stays null when the configured name is null.
     */
    private ImportType                importType;
    private String                    objectType;
    private String                    formatName;
    private String                    thumbnailPath;
    /**
     * Entries are stored trimmed and lowercased by setAllowedExtensions.
     */
    private List<String>              allowedExtensions = new ArrayList<String>();
    private List<Action>              postImportActions = new ArrayList<Action>();
    /**
     * Keyed by team name. The entry under the empty key is the fallback for teams without their
     * own entry.
     */
    private Map<String, MethodeTypeXslt> methodeTypeXsltMap = new HashMap<String, MethodeTypeXslt>();
    
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public ImportType getImportType()
    {
        return importType;
    }

    /**
     * A name that matches no ImportType constant throws here instead of being stored.
     */
    public void setImportType(String importType)
    {
        this.importType = ImportType.getImportType(importType);
    }

    public String getObjectType()
    {
        return objectType;
    }

    public void setObjectType(String objectType)
    {
        this.objectType = objectType;
    }

    public String getFormatName()
    {
        return formatName;
    }

    public void setFormatName(String formatName)
    {
        this.formatName = formatName;
    }

    public String getThumbnailPath()
    {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath)
    {
        this.thumbnailPath = thumbnailPath;
    }

    /**
     * Rebuilds the comma form from the stored list, so "MP3, wav" reads back as "mp3,wav".
     */
    public String getAllowedExtensions()
    {
        return StringUtils.join(allowedExtensions, ",");
    }

    /**
     * Replaces the whole list. Entries are trimmed and lowercased, so "MP3, wav" stores "mp3"
     * and "wav". Null input throws.
     */
    public void setAllowedExtensions(String allowedExtensions)
    {
        this.allowedExtensions.clear();
        String exts[] = allowedExtensions.split(",");
        for(int i = 0; i < exts.length; i++)
        {
            String ext = exts[i].trim().toLowerCase();
            this.allowedExtensions.add(ext);
        }
    }
    
    /**
     * The candidate is lowercased before lookup, as the configured extensions are.
     */
    public boolean checkExtension(String ext)
    {
        if(ext != null)
        {
            ext = ext.toLowerCase();
            // An empty configured entry, as from "mp3,,wav", matches a file that has no extension.
            return allowedExtensions.contains(ext);
        }
        else
            return false;
    }

    public void addPostImportAction(Action postImportAction)
    {
        this.postImportActions.add(postImportAction);
    }

    public List<Action> getPostImportActions()
    {
        return postImportActions;
    }

    /**
     * An exact team match wins. Otherwise the empty-key entry is returned, and null comes back
     * when neither exists.
     */
    public MethodeTypeXslt getMethodeTypeXslt(String team)
    {
        MethodeTypeXslt result = methodeTypeXsltMap.get(team);
        if (result == null)
        {
            result = methodeTypeXsltMap.get("");
        }
        return result;
    }

    /**
     * A second XSLT set with the same team replaces the first. Puts are serialized on the map
     * itself.
     */
    public void putMethodeTypeXslt(MethodeTypeXslt xslt)
    {
        synchronized (methodeTypeXsltMap)
        {
            methodeTypeXsltMap.put(xslt.getTeam(), xslt);
        }
    }
}
