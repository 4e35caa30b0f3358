// Stand-in for the HTMLEntities library, which no registry here serves: turns markup characters
// and every character outside ASCII into HTML entities.
package com.tecnick.htmlutils.htmlentities;

public class HTMLEntities
{
    public static String htmlentities(String text)
    {
        StringBuilder sb = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch(c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    // Numeric references here; the library gives named entities such as &eacute;.
                    if(c > 127)
                        sb.append("&#").append((int) c).append(';');
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }
}
