// Stand-in for the Methode repository client library: an output stream whose bytes become the
// content of a file, or of a format, when it is closed.
package com.evmefen.eom;

import EOM.WriteFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class EomOutputStream extends ByteArrayOutputStream
{
    private final WriteFormat target;

    public EomOutputStream(WriteFormat target)
    {
        this.target = target;
    }

    @Override
    public void close() throws IOException
    {
        target.write_content(toByteArray());
    }
}
