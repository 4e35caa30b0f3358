<?xml version="1.0" encoding="UTF-8"?>
<!-- A CHP entry to the system attributes of a Methode object; workfolder is given on a temporary
     import. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
    <xsl:param name="workfolder"/>
    <xsl:template match="/entry">
        <props>
            <productInfo>
                <name>CHP</name>
                <sourceId><xsl:value-of select="id"/></sourceId>
            </productInfo>
            <xsl:if test="$workfolder != ''">
                <workFolder><xsl:value-of select="$workfolder"/></workFolder>
            </xsl:if>
        </props>
    </xsl:template>
</xsl:stylesheet>
