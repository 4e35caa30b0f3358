<?xml version="1.0" encoding="UTF-8"?>
<!-- A CHP story entry to the content of a Methode story. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
    <xsl:template match="/entry">
        <doc>
            <story chpId="{id}">
                <headline><xsl:value-of select="title"/></headline>
                <summary><xsl:value-of select="summary"/></summary>
                <text><xsl:copy-of select="body/node()"/></text>
            </story>
        </doc>
    </xsl:template>
</xsl:stylesheet>
