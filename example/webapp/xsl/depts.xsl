<?xml version="1.0"?>
<!-- Departments and their employees as an HTML table; on a FORM_HANDLER page (fields carry XPath
     attributes) as a form whose inputs are named by those XPath attributes. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <html>
      <head><title>Departments</title></head>
      <body>
        <h1>Departments</h1>
        <xsl:choose>
          <xsl:when test="//@XPath">
            <form method="post">
              <xsl:apply-templates select="XmlData/RowSet/Row"/>
              <input type="hidden" name="xml-query-string" value="{XmlData/xml-query-string}"/>
              <select name="dom-update-mode">
                <option value="U">update</option>
                <option value="A">add</option>
                <option value="D">delete</option>
              </select>
              <input type="submit" value="Save"/>
            </form>
          </xsl:when>
          <xsl:otherwise>
            <xsl:apply-templates select="XmlData/RowSet/Row"/>
            <xsl:if test="XmlData/xml-query-string">
              <p class="query"><xsl:value-of select="XmlData/xml-query-string"/></p>
            </xsl:if>
          </xsl:otherwise>
        </xsl:choose>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="Row">
    <table border="1">
      <xsl:apply-templates select="*[not(self::SubSet)]"/>
    </table>
    <xsl:apply-templates select="SubSet/Row"/>
  </xsl:template>

  <!-- a table element: one line of its fields -->
  <xsl:template match="Row/*">
    <tr class="{name()}">
      <xsl:for-each select="*">
        <td>
          <xsl:choose>
            <xsl:when test="@XPath">
              <input name="{@XPath}" value="{.}"/>
            </xsl:when>
            <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
          </xsl:choose>
        </td>
      </xsl:for-each>
    </tr>
  </xsl:template>
</xsl:stylesheet>
