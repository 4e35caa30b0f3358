<?xml version="1.0" encoding="UTF-8"?>
<!-- A CHP entry to the attributes of a Methode object. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
    <xsl:template match="/entry">
        <ObjectMetadata>
            <General>
                <Title><xsl:value-of select="title"/></Title>
                <Author><xsl:value-of select="author"/></Author>
                <Created><xsl:value-of select="created"/></Created>
                <ChpId><xsl:value-of select="id"/></ChpId>
            </General>
        </ObjectMetadata>
    </xsl:template>
</xsl:stylesheet>
