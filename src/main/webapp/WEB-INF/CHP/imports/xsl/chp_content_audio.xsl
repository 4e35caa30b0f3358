<?xml version="1.0" encoding="UTF-8"?>
<!-- A CHP audio entry to the content of a Methode audio object. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
    <xsl:template match="/entry">
        <doc>
            <audio chpId="{id}">
                <title><xsl:value-of select="title"/></title>
                <summary><xsl:value-of select="summary"/></summary>
                <duration><xsl:value-of select="duration"/></duration>
            </audio>
        </doc>
    </xsl:template>
</xsl:stylesheet>
