package com.evmefen.common.util;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evmefen.chp.common.client.CHPClientImpl;
import com.evmefen.chp.dad.config.types.ImportType;
import com.evmefen.chp.dad.config.types.MethodeType;
import com.evmefen.chp.dad.importer.Chp2Methode;
import com.evmefen.chp.dad.importer.workers.VideoImporter;
import com.evmefen.wa.render.EomDbHelper;
import com.evmefen.wa.util.OrbPool;
import com.evmefen.wa.util.SessionPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.omg.CORBA.ORB;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UtilitiesTest
{
    private static final String XML = "<a><b>x</b><b>y</b></a>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Document parse(String xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** A stylesheet that wraps its input in an element of that name, with the parameter p as @p. */
    private FileInputStream xslt(String name) throws IOException
    {
        File file = new File(folder.getRoot(), name + ".xsl");
        Files.write(file.toPath(), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:output omit-xml-declaration='yes'/><xsl:param name='p'/><xsl:template match='/'>"
                + "<" + name + " p='{$p}'><xsl:copy-of select='*'/></" + name + "></xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
        return new FileInputStream(file);
    }

    private static String run(Runnable main)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try
        {
            main.run();
        } finally
        {
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    public void appliesOneXslt() throws Exception
    {
        String wrapped = "<w p=\"\"><a><b>x</b><b>y</b></a></w>";
        assertEquals(wrapped, XUtils.domToString(XUtils.applyXslt(parse(XML), xslt("w")).getDocumentElement()).replaceFirst("<\\?xml.*?\\?>", ""));
        assertEquals(wrapped, XUtils.applyXsltAsString(parse(XML), xslt("w")));
        assertEquals(wrapped, XUtils.applyXsltAsStream(parse(XML), xslt("w"), new ByteArrayOutputStream()).toString());
        assertEquals(wrapped, XUtils.applyXsltAsStream(new ByteArrayInputStream(XML.getBytes()), xslt("w"), new ByteArrayOutputStream()).toString());
        assertEquals(wrapped, XUtils.evalXslt(parse(XML), new File(folder.getRoot(), "w.xsl").getPath()));
    }

    @Test
    public void chainsXsltsWithAndWithoutParameters() throws Exception
    {
        String chained = "<w2 p=\"%1$s\"><w1 p=\"%1$s\"><a><b>x</b><b>y</b></a></w1></w2>";
        assertEquals(String.format(chained, ""),
                XUtils.applyMultipleXslt(new ByteArrayInputStream(XML.getBytes()), new ByteArrayOutputStream(), xslt("w1"), xslt("w2")).toString());
        assertEquals(String.format(chained, "v"), XUtils.applyMultipleXslt(new ByteArrayInputStream(XML.getBytes()), new ByteArrayOutputStream(),
                Collections.<String, Object>singletonMap("p", "v"), xslt("w1"), xslt("w2")).toString());
        assertEquals(String.format(chained, ""), XUtils.applyMultipleXslt(parse(XML), new ByteArrayOutputStream(), xslt("w1"), xslt("w2")).toString());
    }

    @Test
    public void aFailedTransformThrows() throws Exception
    {
        File broken = folder.newFile("broken.xsl");
        Files.write(broken.toPath(), "<xsl:stylesheet".getBytes(StandardCharsets.UTF_8));
        assertThrows(IllegalStateException.class, () -> XUtils.applyMultipleXslt(new ByteArrayInputStream("<a>".getBytes()), new ByteArrayOutputStream(), xslt("w1")));
        assertThrows(IllegalStateException.class, () -> XUtils.applyMultipleXslt(new ByteArrayInputStream("<a>".getBytes()), new ByteArrayOutputStream(),
                Collections.<String, Object>emptyMap(), xslt("w1")));
        assertThrows(IllegalStateException.class, () -> XUtils.applyMultipleXslt(parse(XML), new ByteArrayOutputStream(), new FileInputStream(broken)));
        assertThrows(IllegalStateException.class, () -> XUtils.applyXsltAsStream(new ByteArrayInputStream("<a>".getBytes()), xslt("w"), new ByteArrayOutputStream()));
        assertThrows(IllegalStateException.class, () -> XUtils.applyXslt(parse(XML), new FileInputStream(broken)));
    }

    @Test
    public void readsAndWritesDocuments() throws Exception
    {
        Document doc = parse(XML);
        assertEquals("y", XUtils.evalXPath(doc, "/a/b[2]"));
        assertEquals("x", XUtils.readXMLNode(doc, "//b").getTextContent());
        assertNull(XUtils.readXMLNode(doc, "//c"));
        assertEquals(2, XUtils.readXMLNodes(doc, "//b").getLength());
        assertThat(XUtils.domToString(doc), containsString(XML));
        assertThat(XUtils.domToString(doc, StandardCharsets.UTF_8), containsString(XML));
        assertThat(XUtils.domToString(doc, StandardCharsets.ISO_8859_1), containsString("encoding=\"ISO-8859-1\""));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        XUtils.domToStream(doc, stream);
        assertThat(stream.toString(), containsString(XML));
        Document clone = XUtils.clone(doc);
        assertNotSame(doc, clone);
        assertEquals(XUtils.domToString(doc), XUtils.domToString(clone));
    }

    @Test
    public void convertsCharsets()
    {
        assertEquals("Ã©", XUtils.utf8ToIso88591("é"));
        assertEquals("\u00fe\u00ff\u0000A", XUtils.utf16ToIso88591("A"));
        assertEquals("é", XUtils.changeCharset("Ã©", StandardCharsets.ISO_8859_1, StandardCharsets.UTF_8));
    }

    @Test
    public void evaluatesAndBuildsWithXPathUtil() throws Exception
    {
        Document doc = parse(XML);
        assertEquals("y", XPathUtil.evalXPath(doc, "/a/b[2]"));
        assertNull(XPathUtil.evalXPath(doc, "/a/["));
        assertEquals("x", XPathUtil.getNodeByXPath(doc, "//b").getTextContent());
        assertEquals(2, XPathUtil.getNodesByXPath(doc, "//b").getLength());
        XPathUtil.createNode(doc, "/a", "c");
        XPathUtil.createNode(doc, "/a/c", "d", "k", "v");
        assertEquals("v", XPathUtil.evalXPath(doc, "/a/c/d/@k"));
        Node b = XPathUtil.getNodeByXPath(doc, "//b");
        Document copy = XPathUtil.create(b);
        assertEquals("b", copy.getDocumentElement().getNodeName());
        assertNotSame(b, copy.getDocumentElement());
        Document target = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        assertEquals("b", new XPathUtil().importNode(target, b).getDocumentElement().getNodeName());
    }

    @Test
    public void trimsAndGeneratesStrings()
    {
        assertEquals("ciao ciao", StringUtils.trim(".ciao ciao..", '.'));
        assertEquals("i  dfdsccao", StringUtils.trim("ccccci  dfdsccaoccccc", 'c'));
        assertNull(StringUtils.trim(null, '.'));
        String generated = StringUtils.generateRandomStringFromUUID("Ciao %s world");
        UUID.fromString(generated.substring(5, 41));
        assertTrue(generated.startsWith("Ciao ") && generated.endsWith(" world"));
        String uuid = UUidUtils.generateUUid();
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertNotEquals(uuid, UUidUtils.generateUUid());
    }

    @Test
    public void configuredExtensionsMatchInAnyCase()
    {
        MethodeType type = new MethodeType();
        type.setAllowedExtensions("JPG, jpeg");
        assertTrue(type.checkExtension("jpg"));
        assertTrue(type.checkExtension("JPEG"));
        assertFalse(type.checkExtension("gif"));
        assertFalse(type.checkExtension(null));
    }

    @Test
    public void poolsHandOutAndReuse()
    {
        OrbPoolWrapper orbs = new OrbPoolWrapper(new OrbPool.Params());
        orbs.init();
        ORB orb = orbs.acquireORB();
        assertNotSame(orb, orbs.acquireORB());
        orbs.releaseORB(orb);
        assertSame(orb, orbs.acquireORB());
        orbs.destroy();

        SessionPoolWrapper sessions = new SessionPoolWrapper(new SessionPool.Params());
        sessions.setApplicationName("chp");
        sessions.init();
        EomDbHelper first = sessions.acquireEomDbHelper();
        sessions.acquireEomDbHelper();
        assertEquals(2, sessions.getOpenSessions());
        sessions.releaseEomDbHelper(first);
        assertEquals(1, sessions.getAcquiredSessions().length);
        assertEquals(2, sessions.getOpenSessions());
        assertSame(first, sessions.acquireEomDbHelper());
        assertEquals("chp", sessions.getApplicationName());
        sessions.destroy();
    }

    @Test
    public void mainsPrintWhatTheyShow() throws Exception
    {
        String nl = System.lineSeparator();
        assertEquals("STORY" + nl, run(() -> ImportType.main(new String[0])));
        assertEquals("i  dfdsccao" + nl, run(() -> StringUtils.main(new String[0])));
        assertEquals(VideoImporter.class.getCanonicalName() + nl, run(() -> VideoImporter.main(new String[0])));
        try
        {
            CHPClientImpl.main(new String[0]);
            fail("the vendor's address is out of reach here");
        } catch (IOException e)
        {
            // no network
        }
        Path table = Paths.get("C:\\dev\\test\\table.xml");
        Files.write(table, "<table><tr><td>a&amp;nbsp;b</td></tr></table>".getBytes(StandardCharsets.UTF_8));
        try
        {
            assertEquals("true" + nl + "ok" + nl + "false" + nl, run(() -> {
                try
                {
                    Chp2Methode.main(new String[0]);
                } catch (IOException e)
                {
                    throw new IllegalStateException(e);
                }
            }));
        } finally
        {
            Files.delete(table);
        }
    }
}
