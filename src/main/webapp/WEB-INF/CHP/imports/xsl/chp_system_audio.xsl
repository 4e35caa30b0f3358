<?xml version="1.0" encoding="UTF-8"?>
<!-- A CHP audio entry to the system attributes of a Methode audio object; workfolder is given on
     a temporary import. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
    <xsl:param name="workfolder"/>
    <xsl:template match="/entry">
        <props>
            <productInfo>
                <name>CHP audio</name>
                <sourceId><xsl:value-of select="id"/></sourceId>
                <duration><xsl:value-of select="duration"/></duration>
            </productInfo>
            <xsl:if test="$workfolder != ''">
                <workFolder><xsl:value-of select="$workfolder"/></workFolder>
            </xsl:if>
        </props>
    </xsl:template>
</xsl:stylesheet>
