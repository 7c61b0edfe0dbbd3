/*
 * Tests ZennoLor end to end: each test writes a manifest (plain XML, or a jar built as a KAR) and
 * a workflow into a JUnit temporary folder, runs one update, and checks the MoML text that
 * outputMoml returns or writes. Assertions count or look for marker strings rather than parse the
 * output.
 */
package zennolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZennoLorTest {
    /**
     * The documentation property is named "actorDocumentation", which still ends in
     * "documentation". "step" is declared as a property, not a port, but the workflow's port step
     * must still count as declared.
     */
    private static final String DECLARATION = "<?xml version=\"1.0\"?>\n"
        + "<entity name=\"Ramp\" class=\"ptolemy.kernel.ComponentEntity\">\n"
        + "  <property name=\"entityId\" value=\"urn:lsid:x.org:actor:12:1\"/>\n"
        + "  <property name=\"class\" value=\"a.Ramp\"><property name=\"id\" value=\"urn:lsid:x.org:class:8:1\"/></property>\n"
        + "  <property name=\"kar\" value=\"urn:lsid:x.org:kar:3:1\"/>\n"
        + "  <property name=\"actorDocumentation\"><property name=\"description\" value=\"New docs\"/></property>\n"
        + "  <port name=\"output\"/>\n"
        + "  <property name=\"step\"/>\n"
        + "</entity>\n";

    /**
     * Ramp1 and Ramp2 match the declaration by class a.Ramp, and Other matches only by its
     * entityId. Ramp1 has documentation to replace, Ramp2 has none and so gets it appended, and
     * Ramp1's three links give the port cleanup something to remove and something to keep.
     */
    private static final String WORKFLOW = "<?xml version=\"1.0\" standalone=\"no\"?>\n"
        + "<!DOCTYPE entity PUBLIC \"-//UC Berkeley//DTD MoML 1//EN\" \"http://ptolemy.eecs.berkeley.edu/xml/dtd/MoML_1.dtd\">\n"
        + "<entity name=\"wf\" class=\"ptolemy.actor.TypedCompositeActor\">\n"
        + "  <entity name=\"Ramp1\" class=\"a.Ramp\">\n"
        + "    <property name=\"documentation\" value=\"Old docs\"/>\n"
        + "    <port name=\"output\"/><port name=\"custom\"/><port name=\"step\"/>\n"
        + "  </entity>\n"
        + "  <entity name=\"Ramp2\" class=\"a.Ramp\"/>\n"
        + "  <entity name=\"Other\" class=\"b.Other\">\n"
        + "    <property name=\"entityId\" value=\"urn:lsid:x.org:actor:12:1\"/>\n"
        + "    <property name=\"actorDocumentation\" value=\"Other docs\"/>\n"
        + "  </entity>\n"
        + "  <link port=\"Ramp1.custom\" relation=\"r1\"/>\n"
        + "  <link port=\"Ramp1.output\" relation=\"r2\"/>\n"
        + "  <link port=\"Ramp1.step\" relation=\"r3\"/>\n"
        + "</entity>\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String name, String content) throws IOException {
        File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    private File kar(String name, boolean named) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // A named per-entry section in the manifest is what makes the KAR acceptable; bad.kar is
        // built without it.
        if ( named ) manifest.getEntries().put("ramp.xml", new Attributes());
        File file = new File(folder.getRoot(), name);
        try ( JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), manifest) ) {
            jar.putNextEntry(new JarEntry("ramp.xml"));
            jar.write(DECLARATION.getBytes("UTF-8"));
        }
        return file;
    }

    private ZennoLor zennoLor(File manifest) throws IOException {
        return new ZennoLor(manifest, write("workflow.xml", WORKFLOW));
    }

    /**
     * The limit -1 keeps trailing empty strings, so a match at the very end still counts. For
     * example, "x New docs y New docs" splits into three pieces, giving 2. The part is a regex,
     * which is harmless for these plain markers.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void mergesDocumentationByClassNameFromManifestXml() throws IOException {
        ZennoLor zennoLor = zennoLor(write("manifest.xml", DECLARATION));
        zennoLor.mergeDocumentationByClassName();
        String out = zennoLor.outputMoml();
        // Two copies means both a.Ramp entities got the new documentation: Ramp1 by replacement,
        // Ramp2 by addition. Other's class differs, so its docs stay.
        assertEquals(2, count(out, "New docs"));
        assertFalse(out.contains("Old docs"));
        assertTrue(out.contains("Other docs"));
    }

    @Test
    public void mergesDocumentationFromKarAndRejectsKarWithoutName() throws IOException {
        ZennoLor zennoLor = zennoLor(kar("ramp.kar", true));
        zennoLor.mergeDocumentationByClassName();
        assertEquals(2, count(zennoLor.outputMoml(), "New docs"));
        try {
            zennoLor.getClassInformation(kar("bad.kar", false));
            // AssertionError is not an IOException, so it escapes the catch and fails the test
            // when no exception was thrown.
            throw new AssertionError("no IOException");
        } catch ( IOException ex ) {
            assertEquals("Badly formatted MANIFEST file", ex.getMessage());
        }
    }

    @Test
    public void mergesDocumentationByLsid() throws IOException {
        ZennoLor zennoLor = zennoLor(write("manifest.xml", DECLARATION));
        zennoLor.mergeDocumentationByLsid();
        String out = zennoLor.outputMoml();
        // By LSID only Other matches, so its docs are replaced and the a.Ramp entities keep
        // theirs.
        assertEquals(1, count(out, "New docs"));
        assertFalse(out.contains("Other docs"));
        assertTrue(out.contains("Old docs"));
    }

    @Test
    public void removesUndeclaredPortsAndTheirLinks() throws IOException {
        ZennoLor zennoLor = zennoLor(write("manifest.xml", DECLARATION));
        zennoLor.cleanPortsByClassName();
        String out = zennoLor.outputMoml();
        // The port custom is undeclared, so both it and the link Ramp1.custom must go. Step
        // survives only because the declaration's property step counts as declared.
        assertFalse(out.contains("\"custom\""));
        assertFalse(out.contains("Ramp1.custom"));
        assertTrue(out.contains("\"output\"") && out.contains("Ramp1.output"));
        assertTrue(out.contains("\"step\"") && out.contains("Ramp1.step"));
    }

    @Test
    public void writesWorkflowButLeavesExistingFile() throws IOException {
        ZennoLor zennoLor = zennoLor(write("manifest.xml", DECLARATION));
        zennoLor.mergeDocumentationByClassName();
        File output = new File(folder.getRoot(), "out.xml");
        zennoLor.outputMoml(output);
        assertEquals(2, count(Files.readString(output.toPath()), "New docs"));
        File existing = write("existing.xml", "keep");
        // When the target file already exists, its content must be left as it was.
        zennoLor.outputMoml(existing);
        assertEquals("keep", Files.readString(existing.toPath()));
    }

    @Test
    public void unknownMethodChangesNothing() throws IOException {
        ZennoLor zennoLor = zennoLor(write("manifest.xml", DECLARATION));
        String before = zennoLor.outputMoml();
        // An unknown method name must leave the workflow text identical.
        zennoLor.doToAllNodesByClassName("noSuchMethod");
        assertEquals(before, zennoLor.outputMoml());
    }

    @Test
    public void mainUpdatesEachXmlFileOfAFolder() throws IOException {
        File manifest = write("manifest.xml", DECLARATION);
        write("in/a.xml", WORKFLOW);
        write("in/B.XML", WORKFLOW);
        write("in/c.txt", WORKFLOW);
        File out = new File(folder.getRoot(), "out");
        // The arguments are the manifest, the input folder and the output folder. B.XML must be
        // processed, so the .xml match ignores case, while c.txt must produce no output.
        ZennoLor.main(new String[] { manifest.getPath(), new File(folder.getRoot(), "in").getPath(), out.getPath() });
        assertEquals(2, count(Files.readString(new File(out, "a.xml").toPath()), "New docs"));
        assertEquals(2, count(Files.readString(new File(out, "B.XML").toPath()), "New docs"));
        assertFalse(new File(out, "c.txt").exists());
    }
}
