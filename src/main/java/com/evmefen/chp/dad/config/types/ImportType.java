/*
 * Maps each configured import type name to the worker that performs that kind of import. Every
 * constant holds its own importer, and callers reach it through getImporter after resolving a type
 * name with getImportType.
 */
package com.evmefen.chp.dad.config.types;

import com.evmefen.chp.dad.importer.workers.AudioImporter;
import com.evmefen.chp.dad.importer.workers.BinaryObjectImporter;
import com.evmefen.chp.dad.importer.workers.Importer;
import com.evmefen.chp.dad.importer.workers.StoryImporter;
import com.evmefen.chp.dad.importer.workers.VideoImporter;

public enum ImportType
{
    /**
     * Each importer is built once when the enum loads, so all requests of one type share the same
     * instance.
     */
    STORY( new StoryImporter() ),
    BINARY( new BinaryObjectImporter() ),
    VIDEO( new VideoImporter() ),
    AUDIO( new AudioImporter() );

    private Importer importer;
    
    private ImportType(Importer importer)
    {
        this.importer = importer;
    }
    
    public Importer getImporter()
    {
        return importer;
    }

    /**
     * Lookup ignores case, so "story" and "Story" both give STORY. Null gives null, and a name
     * that matches no constant makes valueOf throw IllegalArgumentException.
     */
    public static ImportType getImportType(String typeName)
    {
        if(typeName != null)
            return ImportType.valueOf(typeName.toUpperCase());
        else
            return null;
    }
    
    /**
     * Prints STORY, the result of a lowercase lookup.
     */
    public static void main(String[] args)
    {
        System.out.println(ImportType.getImportType("story"));
    }
}
