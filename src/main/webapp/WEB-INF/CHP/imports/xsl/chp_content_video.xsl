<?xml version="1.0" encoding="UTF-8"?>
<!-- A CHP video entry to the content of a Methode video; thumbnail is the path?uuid= of the
     thumbnail file, when the type stores it in a file of its own. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
    <xsl:param name="thumbnail"/>
    <xsl:template match="/entry">
        <doc>
            <video chpId="{id}">
                <title><xsl:value-of select="title"/></title>
                <summary><xsl:value-of select="summary"/></summary>
                <duration><xsl:value-of select="duration"/></duration>
                <xsl:if test="$thumbnail != ''">
                    <thumbnail href="{$thumbnail}"/>
                </xsl:if>
            </video>
        </doc>
    </xsl:template>
</xsl:stylesheet>
