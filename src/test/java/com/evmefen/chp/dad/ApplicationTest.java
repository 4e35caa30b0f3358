/*
 * Boots the web application from src/main/webapp in an embedded Jetty, next to a ChpServer on port
 * 8099, then drives it over HTTP and checks the files both sides write. Before each test the run
 * folder is rebuilt from stubs/data, so the repository objects under EOM and the CHP files
 * (entries, binaries, callbacks, logins.log) always start the same. The helpers eom, chp and read
 * turn those files into strings for the assertions. Imports are checked through the EOM folder,
 * and callbacks and logins through the CHP folder.
 */
package com.evmefen.chp.dad;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import chpserver.ChpServer;

import com.evmefen.chp.common.client.StaticCHPClientImpl;
import com.evmefen.chp.dad.common.utils.security.EncryptionManager;
import com.evmefen.chp.dad.common.utils.security.EncryptionManagerWrapper;
import com.evmefen.common.util.XPathUtil;
import com.evmefen.wa.util.EomDb;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The application as it is deployed: web.xml, the listener and the shipped configuration, the
 * servlets and importers, over the repository and CHP stand-ins with copies of their sample data.
 */
public class ApplicationTest
{
    /**
     * Everything here is deleted and recopied from stubs/data before each test; EOM and CHP are
     * its two subfolders.
     */
    private static final Path RUN = Paths.get("target/test-run");
    private static final Path EOM = RUN.resolve("eom");
    private static final Path CHP = RUN.resolve("chp");
    /**
     * Debug dumps are expected here: importsABinaryWithDebugDumps reads <loid>_chp.xml, _meta.xml
     * and _system.xml from this folder.
     */
    private static final Path DUMPS = Paths.get("target/chp-dumps");
    /**
     * Imported objects get uuids made of this prefix and a four-digit suffix. With suffix 0101 the
     * full value is 7d3c2a10-0000-4000-8000-000000000101, the 36-character uuid form.
     */
    private static final String UUID_PREFIX = "7d3c2a10-0000-4000-8000-00000000";

    private static Server    jetty;
    private static ChpServer chp;
    private static String    base;

    @BeforeClass
    public static void start() throws Exception
    {
        // Set before Jetty starts the web application, so the repository code it loads reads and
        // writes under the EOM folder.
        System.setProperty(EomDb.ROOT_PROPERTY, EOM.toString());
        // A fixed port, because the static client calls in the tests pass localhost and 8099
        // directly.
        chp = new ChpServer(8099, CHP);
        chp.start();
        // Port 0 on the loopback address lets the system choose a free port, which is read back
        // from the connector once the server has started.
        jetty = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Parent-first class loading makes the web application use the test's classes. Static
        // state set by the listener, such as EncryptionManagerWrapper, is then the same state the
        // assertions read.
        webapp.setParentLoaderPriority(true);
        jetty.setHandler(webapp);
        jetty.start();
        base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        jetty.stop();
        chp.stop();
    }

    @Before
    public void freshData() throws IOException
    {
        // Deleting first removes callbacks and objects that a previous test added; several tests
        // rely on the callbacks folder not existing until a callback arrives.
        FileUtils.deleteDirectory(RUN.toFile());
        FileUtils.deleteDirectory(DUMPS.toFile());
        FileUtils.copyDirectory(new File("stubs/data"), RUN.toFile());
        // Recreated empty so that the dump files read later come from this test alone.
        Files.createDirectories(DUMPS);
    }

    @Test
    public void importsAStory() throws Exception
    {
        // A successful import answers 200 with a single space as its body.
        assertEquals(" ", get("/Chp2Methode?skey=skey-jdoe&eomid=1.0.101&id=1001&title=Bridge&eomMimeType=application/x-chp-story&eomFileName=bridge.xml"));
        assertThat(eom("1.0.101", "content"), containsString("<p>The council voted\u00a031 to 4 for the bridge.</p>"));
        assertThat(eom("1.0.101", "attributes.xml"), containsString("<Author>Niccolò Rossi</Author>"));
        // Only a temporary import sets a work folder, as temporaryImportRunsNoActionsAndNoCallback
        // checks.
        assertThat(eom("1.0.101", "system_attributes.xml"), not(containsString("workFolder")));
        assertImported("1.0.101", "EOM::CompoundStory", "publish channel web priority 1");
        assertCallback("1001", "0101", "Bridge");
    }

    @Test
    public void importsABinaryWithDebugDumps() throws Exception
    {
        get("/Chp2Methode?skey=skey-jdoe&eomid=1.0.102&id=1002&title=Model&eomMimeType=image/jpeg&eomFileName=model.jpg");
        // The binary must arrive exactly as the CHP served it; both sides are read as UTF-8 text
        // for the comparison.
        assertEquals(chp("binaries/1002"), eom("1.0.102", "content"));
        assertThat(eom("1.0.102", "attributes.xml"), containsString("<Title>Bridge model</Title>"));
        assertThat(eom("1.0.102", "system_attributes.xml"), containsString("<sourceId>1002</sourceId>"));
        assertImported("1.0.102", "EOM::Image", "index queue images");
        assertCallback("1002", "0102", "Model");
        assertEquals(chp("entries/1002"), read(DUMPS.resolve("1.0.102_chp.xml")));
        assertEquals(eom("1.0.102", "attributes.xml"), read(DUMPS.resolve("1.0.102_meta.xml")));
        assertEquals(eom("1.0.102", "system_attributes.xml"), read(DUMPS.resolve("1.0.102_system.xml")));
    }

    @Test
    public void importsAVideoWithItsThumbnailInAFile() throws Exception
    {
        get("/Chp2Methode?skey=skey-jdoe&eomid=1.0.103&id=1003&title=Vote&eomMimeType=video/mp4&eomFileName=vote.mp4");
        // Group 1 captures the thumbnail object's path and group 2 its uuid; both must match the
        // files of the separate object created for the thumbnail.
        Matcher thumbnail = Pattern.compile("<thumbnail href=\"(/Videos/Thumbnails/[-0-9a-f]+\\.jpg)\\?uuid=([-0-9a-f]+)\"/>")
                .matcher(eom("1.0.103", "content"));
        assertTrue(eom("1.0.103", "content"), thumbnail.find());
        List<Path> thumbnails;
        try(Stream<Path> objects = Files.list(EOM))
        {
            // The thumbnail object is found as an object folder holding a path file, and the
            // assertion below demands exactly one such folder.
            thumbnails = objects.filter(dir -> Files.exists(dir.resolve("path"))).collect(Collectors.toList());
        }
        assertEquals(1, thumbnails.size());
        String loid = thumbnails.get(0).getFileName().toString();
        assertEquals(thumbnail.group(1), eom(loid, "path"));
        assertEquals(thumbnail.group(2), eom(loid, "uuid"));
        assertEquals(chp("thumbnails/1003"), eom(loid, "content"));
        // The thumbnail object must be unlocked as well, not only the video.
        assertFalse(Files.exists(EOM.resolve(loid).resolve("lock")));
        assertImported("1.0.103", "EOM::Video", "index queue videos");
        assertCallback("1003", "0103", "Vote");
    }

    @Test
    public void importsAVideoWithItsThumbnailInAFormat() throws Exception
    {
        get("/Chp2Methode?skey=skey-jdoe&eomid=1.0.104&id=1004&title=Mayor&eomMimeType=video/quicktime&eomFileName=mayor.mov");
        // Here the thumbnail is stored as a format of the video itself, so no thumbnail element is
        // written into the content.
        assertEquals(chp("thumbnails/1004"), eom("1.0.104", "formats/thumbnail"));
        assertThat(eom("1.0.104", "content"), containsString("<title>Interview with the mayor</title>"));
        assertThat(eom("1.0.104", "content"), not(containsString("<thumbnail")));
        assertImported("1.0.104", "EOM::Video", "index queue videos");
        assertCallback("1004", "0104", "Mayor");
    }

    @Test
    public void importsAnAudioObject() throws Exception
    {
        get("/Chp2Methode?skey=skey-jdoe&eomid=1.0.105&id=1005&title=Radio&eomMimeType=audio/mpeg&eomFileName=radio.mp3");
        assertThat(eom("1.0.105", "content"), containsString("<audio chpId=\"1005\">"));
        assertThat(eom("1.0.105", "system_attributes.xml"), containsString("<duration>00:03:05</duration>"));
        assertImported("1.0.105", "EOM::Audio", "index queue audio");
        assertCallback("1005", "0105", "Radio");
    }

    @Test
    public void temporaryImportRunsNoActionsAndNoCallback() throws Exception
    {
        get("/Chp2Methode?skey=skey-jdoe&eomid=1.0.101&id=1001&title=Bridge&eomMimeType=application/x-chp-story&eomFileName=bridge.xml&temp=true");
        // temp=true puts the object into the /Temp/CHP work folder and types it, but writes no
        // actions file and sends no callback.
        assertThat(eom("1.0.101", "system_attributes.xml"), containsString("<workFolder>/Temp/CHP</workFolder>"));
        assertEquals("EOM::CompoundStory", eom("1.0.101", "type"));
        assertNull(eom("1.0.101", "actions"));
        assertFalse(Files.exists(CHP.resolve("callbacks")));
    }

    @Test
    public void batchDropImportsTheIndexedEntryAndRefusesAnExtensionTheTypeDoesNotAllow() throws Exception
    {
        get("/Chp2Methode?skey=skey-jdoe&eomid=1.0.102&id=1001,1002&title=A,B&eomMimeType=application/x-chp-story,image/jpeg"
                + "&eomFileName=a.xml,b.JPG&eomIndex=2");
        // The query holds comma-separated lists, and eomIndex=2 picks the second item of each,
        // counting from 1: id 1002, title B, image/jpeg and b.JPG, whose upper-case extension the
        // type accepts.
        assertEquals(chp("binaries/1002"), eom("1.0.102", "content"));
        assertCallback("1002", "0102", "B");

        // The same type refuses a gif: the answer is still 200 with a space, but nothing is
        // written to the object.
        assertEquals(" ", get("/Chp2Methode?skey=skey-jdoe&eomid=1.0.101&id=1002&eomMimeType=image/jpeg&eomFileName=b.gif"));
        assertNull(eom("1.0.101", "content"));
        // logins.log holds only the first request's entry fetch, so the refused request stops
        // before fetching any entry from the CHP.
        assertEquals(1, Files.readAllLines(CHP.resolve("logins.log")).stream().filter(l -> l.contains("GET /entries")).count());
    }

    @Test
    public void aFailedImportAnswers500AndLeavesNothingLocked() throws Exception
    {
        // Overwrites entry 1006 with truncated XML so that its import fails while parsing.
        Files.write(CHP.resolve("entries/1006"), "<entry><id>1006</id>".getBytes(StandardCharsets.UTF_8));
        // no entry 9999, no binary and no thumbnail for 1001, and a malformed entry 1006
        assertEquals(500, status("/Chp2Methode?skey=skey-jdoe&eomid=1.0.101&id=9999&eomMimeType=application/x-chp-story&eomFileName=a.xml"));
        assertEquals(500, status("/Chp2Methode?skey=skey-jdoe&eomid=1.0.102&id=1001&eomMimeType=image/jpeg&eomFileName=a.jpg"));
        assertEquals(500, status("/Chp2Methode?skey=skey-jdoe&eomid=1.0.103&id=1001&eomMimeType=video/mp4&eomFileName=a.mp4"));
        assertEquals(500, status("/Chp2Methode?skey=skey-jdoe&eomid=1.0.105&id=1006&eomMimeType=audio/mpeg&eomFileName=a.mp3"));
        // Each failure must have released its lock; any file named lock under EOM fails the test.
        try(Stream<Path> files = Files.walk(EOM))
        {
            assertEquals(0, files.filter(file -> file.endsWith("lock")).count());
        }
        assertFalse(Files.exists(CHP.resolve("callbacks")));
    }

    @Test
    public void theCallbackCarriesTheTitleAsXmlText() throws Exception
    {
        get("/Chp2Methode?skey=skey-jdoe&eomid=1.0.101&id=1001&title=Tom+%26+Jerry+%3C%E6%9D%B1%E4%BA%AC%3E&eomMimeType=application/x-chp-story&eomFileName=a.xml");
        // Parsing the callback as XML proves that the & and < in the title were escaped. The
        // decoded title must equal the one sent, non-ASCII characters included.
        Document callback = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(CHP.resolve("callbacks/1.xml").toFile());
        assertEquals("Tom & Jerry <\u6771\u4eac>", XPathUtil.evalXPath(callback, "//*[local-name()='title']"));
    }

    @Test
    public void importsAndCallbacksCloseTheirConnections() throws Exception
    {
        // what earlier tests left open is collected first
        System.gc();
        System.runFinalization();
        long before = openFiles();
        for(int i = 0; i < 10; i++)
        {
            get("/Chp2Methode?skey=skey-jdoe&eomid=1.0.101&id=1001&eomMimeType=application/x-chp-story&eomFileName=a.xml");
            // Also runs the long static callback form in each round; its return value is not
            // checked here.
            StaticCHPClientImpl.setMethodeUuidStatic("uuid", "1001", "inst", "jdoe", "T", "localhost", 8099, "http", "/callback", "k", 1, "<m/>");
        }
        // If each of the ten rounds left even one descriptor open, the difference would reach 10
        // and the assertion would fail.
        assertTrue(openFiles() - before < 10);
    }

    @Test
    public void importWithoutTitleStillTellsTheChp() throws Exception
    {
        get("/Chp2Methode?skey=skey-jdoe&eomid=1.0.101&id=1001&eomMimeType=application/x-chp-story&eomFileName=bridge.xml");
        // Without a title parameter the callback still goes out, with an empty title element.
        assertCallback("1001", "0101", "");
    }

    @Test
    public void previewsAVideo() throws Exception
    {
        // The preview streams the high-resolution file with its video content type. A missing
        // chpId answers 404, an unknown id 500 and an unknown session key 401.
        HttpURLConnection preview = open("/VideoPreview?skey=skey-jdoe&chpId=1003");
        assertEquals("video/mp4", preview.getContentType());
        assertEquals(chp("streams/Hires_1003"), IOUtils.toString(preview.getInputStream(), StandardCharsets.UTF_8));
        assertEquals(404, open("/VideoPreview?skey=skey-jdoe").getResponseCode());
        assertEquals(500, open("/VideoPreview?skey=skey-jdoe&chpId=9999").getResponseCode());
        assertEquals(401, open("/VideoPreview?skey=unknown&chpId=1003").getResponseCode());
        assertLogins();
    }

    @Test
    public void linksBackWithEitherStaticForm() throws Exception
    {
        // The long form takes its own key, iteration count and template. The three placeholders
        // are replaced with the CHP id, the uuid and the user, and the login is encrypted with
        // another-key and 3 rounds instead of the configured key.
        assertTrue(StaticCHPClientImpl.setMethodeUuidStatic("uuid-1", "1001", "inst", "jdoe", "T", "localhost", 8099, "http", "/callback",
                "another-key", 3, "<m>%%%CHP_ID%%% %%%METHODE_ID%%% %%%METODE_USER%%% \u6771\u4eac</m>"));
        assertEquals("<m>1001 uuid-1 jdoe \u6771\u4eac</m>", read(CHP.resolve("callbacks/1.xml")));
        assertEquals(encrypt("another-key", 3), Files.readAllLines(CHP.resolve("logins.log")).get(0).split(" ")[0]);

        // The short form uses the configured template and EncryptionManager. Its callback
        // therefore has the methodeId element, and its login, on the second line of logins.log, is
        // the configured encryption of the user.
        assertTrue(StaticCHPClientImpl.setMethodeUuidStatic("uuid-2", "1002", "inst", "jdoe", "T", Logger.getLogger(getClass())));
        assertThat(read(CHP.resolve("callbacks/2.xml")), containsString("<chp:methodeId>uuid-2</chp:methodeId>"));
        assertEquals(EncryptionManagerWrapper.getEncryptionManager().encrypt("jdoe"),
                Files.readAllLines(CHP.resolve("logins.log")).get(1).split(" ")[0]);
    }

    @Test
    public void fetchesLegalWarningsAndGenericDocumentsOrNull()
    {
        // Legal warnings come back as a Document whose content holds the LEGAL type filter; an
        // unknown id gives null instead of an exception.
        Document notices = StaticCHPClientImpl.getLegalWarnings("localhost", 8099, "http", "1002", "jdoe", "k", 1);
        assertThat(XPathUtil.evalXPath(notices, "//*[local-name()='content']"), containsString("ot__TYPE=LEGAL"));
        assertNull(StaticCHPClientImpl.getLegalWarnings("localhost", 8099, "http", "9999", "jdoe", "k", 1));

        // invoke fetches any CHP path as a Document, and gives null when the path does not exist.
        Document entry = StaticCHPClientImpl.invoke("localhost", 8099, "http", "/entries/1003", "jdoe", "k", 1);
        assertEquals("The vote in the council", XPathUtil.evalXPath(entry, "/entry/title"));
        assertNull(StaticCHPClientImpl.invoke("localhost", 8099, "http", "/entries/9999", "jdoe", "k", 1));
    }

    /**
     * Builds an EncryptionManager without a Config; the key bytes use the default charset, as init
     * does.
     */
    private static String encrypt(String key, int iterations) throws Exception
    {
        EncryptionManager encryptionManager = new EncryptionManager();
        encryptionManager.setKeyValue(key.getBytes());
        encryptionManager.setIterations(iterations);
        return encryptionManager.encrypt("jdoe");
    }

    /** The object is typed, unlocked, and got the actions once. */
    private static void assertImported(String loid, String type, String actions) throws IOException
    {
        assertEquals(type, eom(loid, "type"));
        // An exact comparison with the action line plus a trailing space and newline, for example
        // "index queue images \n", so a repeated or extra action line fails.
        assertEquals(actions + " \n", eom(loid, "actions"));
        assertFalse(Files.exists(EOM.resolve(loid).resolve("lock")));
    }

    /** The CHP got one callback, with the object's uuid, and every login was the encrypted user. */
    private static void assertCallback(String chpId, String uuidSuffix, String title) throws Exception
    {
        // Exactly one callback file, which the CHP side numbers from 1, as the 1.xml and 2.xml in
        // linksBackWithEitherStaticForm show.
        assertEquals(1, CHP.resolve("callbacks").toFile().list().length);
        String callback = read(CHP.resolve("callbacks/1.xml"));
        assertThat(callback, containsString("<id>" + chpId + "</id>"));
        assertThat(callback, containsString("<chp:methodeId>" + UUID_PREFIX + uuidSuffix + "</chp:methodeId>"));
        // An empty title gives <title></title>, which importWithoutTitleStillTellsTheChp expects.
        assertThat(callback, containsString("<title>" + title + "</title>"));
        assertThat(callback, containsString("<name>jdoe</name>"));
        assertLogins();
    }

    private static void assertLogins() throws Exception
    {
        // The expected login comes from the EncryptionManager that the web application set up,
        // visible here through the shared class loading; it must differ from the plain name.
        String login = EncryptionManagerWrapper.getEncryptionManager().encrypt("jdoe");
        assertNotEquals("jdoe", login);
        // The first space-separated field of each line is the login, and the whole line serves as
        // the failure message.
        for(String line : Files.readAllLines(CHP.resolve("logins.log")))
            assertEquals(line, login, line.split(" ")[0]);
    }

    private static long openFiles()
    {
        // The cast holds only on a JVM whose bean implements the Unix interface, so the connection
        // test needs such a platform.
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    private static int status(String pathAndQuery) throws IOException
    {
        return open(pathAndQuery).getResponseCode();
    }

    /**
     * Opens the connection without checking the status, for the tests that expect error codes.
     */
    private static HttpURLConnection open(String pathAndQuery) throws IOException
    {
        return (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
    }

    private static String get(String pathAndQuery) throws IOException
    {
        HttpURLConnection connection = open(pathAndQuery);
        // Fails on any status other than 200 before the body is read.
        assertEquals(200, connection.getResponseCode());
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    }

    private static String eom(String loid, String file) throws IOException
    {
        Path path = EOM.resolve(loid).resolve(file);
        // Null for an absent file, which lets the assertions check that nothing was written.
        return Files.exists(path) ? read(path) : null;
    }

    private static String chp(String file) throws IOException
    {
        return read(CHP.resolve(file));
    }

    private static String read(Path path) throws IOException
    {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }
}
