/*
 * Exercises each public XMLConversionUtils method with JUnit 4, mostly through startsWith and
 * contains, so that whitespace, declarations and key order do not matter. Failures are matched
 * only by message prefix through assertFails. A TemporaryFolder rule supplies the files for
 * saveXMLToFile and the external-entity case, and JUnit deletes them after each test.
 */
package org.wellador.emml.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.sf.ezmorph.bean.MorphDynaBean;
import net.sf.ezmorph.bean.MorphDynaClass;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;

public class XMLConversionUtilsTest {

    /**
     * JUnit 4 needs a public field for a rule, and it creates a fresh folder for every test
     * method.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A small bean for javaToXml. */
    static class Bean {
        /**
         * The two array entries should come out as two string elements, which javaToXml checks.
         */
        String[] tags = {"x", "y"};
        /**
         * Checks that ByteArrayConverter writes the bytes as the text hello rather than base64.
         */
        byte[] note = "hello".getBytes();
    }

    /**
     * Any Exception subtype passes; the message is also given as the assertion text, so a failure
     * shows what was actually thrown.
     */
    private static void assertFails(String expected, ThrowingRunnable call) {
        String message = assertThrows(Exception.class, call).getMessage();
        assertTrue(message, message.startsWith(expected));
    }

    @Test
    public void domToXml() throws Exception {
        Document doc = XMLConversionUtils.XMLToDOM("<a><b>x</b></a>");
        // endsWith rather than equals lets DOMToXML put a declaration in front of the element.
        assertTrue(XMLConversionUtils.DOMToXML(doc.getDocumentElement()).endsWith("<a><b>x</b></a>"));
        // A null node gives an empty string, not an exception.
        assertEquals("", XMLConversionUtils.DOMToXML(null));
    }

    @Test
    public void serializeDocument() throws Exception {
        Document doc = XMLConversionUtils.XMLToDOM(
                "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r><c>x &lt; y</c></r>");
        // The name c selects the element whose text is written as CDATA, so the escaped &lt; comes
        // out as a bare < inside the CDATA section.
        String out = XMLConversionUtils.serializeDocument(doc, "c");
        assertTrue(out, out.startsWith("<?xml") && out.contains("<![CDATA[x < y]]>"));
        // With no encoding given, the one in the parsed document's own declaration is kept.
        assertTrue(out, out.contains("encoding=\"ISO-8859-1\""));
        // The third argument set to true drops the declaration, and the fourth names the encoding
        // that the declaration states.
        assertFalse(XMLConversionUtils.serializeDocument(doc, null, true, null).contains("<?xml"));
        assertTrue(XMLConversionUtils.serializeDocument(doc, null, false, "UTF-16").contains("encoding=\"UTF-16\""));

        // A JTidy document is a different DOM implementation; quiet and no warnings keep Tidy from
        // printing while the test parses.
        Tidy tidy = new Tidy();
        tidy.setQuiet(true);
        tidy.setShowWarnings(false);
        Document tidied = tidy.parseDOM(new ByteArrayInputStream("<p>hi</p>".getBytes()), null);
        out = XMLConversionUtils.serializeDocument(tidied, null, false, "ISO-8859-1");
        assertTrue(out, out.contains("encoding=\"ISO-8859-1\"") && out.contains("<p>hi</p>"));
    }

    @Test
    public void saveXMLToFile() throws Exception {
        File file = new File(folder.getRoot(), "out.xml");
        new XMLConversionUtils().saveXMLToFile(XMLConversionUtils.XMLToDOM("<r><c>\u00e9</c></r>"), file.getPath());
        // The declaration says UTF-8, so the bytes must be UTF-8 whatever the platform charset.
        String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(saved, saved.contains("<r>") && saved.contains("<c>\u00e9</c>"));
    }

    @Test
    public void xmlToDom() throws Exception {
        String xml = "<p:a xmlns:p=\"urn:x\"/>";
        // The one-argument form parses namespace-aware, so the prefixed root has local name a,
        // while passing false gives a DOM Level 1 node whose local name is null.
        assertEquals("a", XMLConversionUtils.XMLToDOM(xml).getDocumentElement().getLocalName());
        assertNull(XMLConversionUtils.XMLToDOM(xml, false).getDocumentElement().getLocalName());
        // Empty input gives a document with no root element instead of an exception.
        assertNull(XMLConversionUtils.XMLToDOM("").getDocumentElement());

        File secret = folder.newFile("secret.txt");
        Files.write(secret.toPath(), "secret".getBytes());
        // The entity points at a real file, and the assertion requires it to expand to nothing, so
        // the brackets stay empty and the file's text never enters the document.
        Document doc = XMLConversionUtils.XMLToDOM("<!DOCTYPE r [<!ENTITY e SYSTEM \""
                + secret.toURI() + "\">]><r>[&e;]</r>");
        assertEquals("[]", doc.getDocumentElement().getTextContent());

        // An unclosed element must fail with this message prefix.
        assertFails("Unable to Parse XML", () -> XMLConversionUtils.XMLToDOM("<a>"));
    }

    @Test
    public void getDocument() throws Exception {
        String xml = "<p:a xmlns:p=\"urn:x\"><b/></p:a>";
        // Both getDocument forms parse without namespace awareness, so the tag name keeps its
        // prefix and the local name is null.
        Document fromStream = XMLConversionUtils.getDocument(new ByteArrayInputStream(xml.getBytes()));
        assertEquals("p:a", fromStream.getDocumentElement().getTagName());
        assertNull(fromStream.getDocumentElement().getLocalName());
        Document fromReader = XMLConversionUtils.getDocument(new StringReader(xml));
        assertEquals("p:a", fromReader.getDocumentElement().getTagName());
        assertNull(fromReader.getDocumentElement().getLocalName());
    }

    @Test
    public void jsonToXml() throws Exception {
        assertEquals("<a><b>1</b></a>", XMLConversionUtils.jsonToXml("{\"a\":{\"b\":1}}"));
        // With two top-level keys there is no single root, so the output is wrapped in results;
        // the order of a and b is not checked.
        String wrapped = XMLConversionUtils.jsonToXml("{\"a\":1,\"b\":2}");
        assertTrue(wrapped, wrapped.startsWith("<results>") && wrapped.endsWith("</results>"));
        assertTrue(wrapped, wrapped.contains("<a>1</a>") && wrapped.contains("<b>2</b>"));
        // Non-ASCII text must not be taken for a missing root on a non-UTF-8 platform.
        assertEquals("<a>\u00e9</a>", XMLConversionUtils.jsonToXml("{\"a\":\"\u00e9\"}"));
        assertFails("Data transformation error", () -> XMLConversionUtils.jsonToXml("not json"));
    }

    @Test
    public void xmlToJson() throws Exception {
        // Surrounding spaces are accepted, the attribute id becomes the number 7 and the repeated
        // i elements become the array [1,2].
        JSONObject r = new JSONObject(XMLConversionUtils.xmlToJson(" <r id=\"7\"><i>1</i><i>2</i></r> "))
                .getJSONObject("r");
        assertEquals(7, r.getInt("id"));
        // The arrays are compared as text because JSONArray does not override equals.
        assertEquals(new JSONArray("[1,2]").toString(), r.getJSONArray("i").toString());
        assertFails("Data transformation error", () -> XMLConversionUtils.xmlToJson(null));
        // An Integer argument fails with the same prefix as null, so the method accepts Object but
        // only converts text.
        assertFails("Data transformation error", () -> XMLConversionUtils.xmlToJson(42));
    }

    @Test
    public void javaToXml() throws Exception {
        String xml = XMLConversionUtils.javaToXml(new Bean());
        assertTrue(xml, xml.contains("<string>x</string>") && xml.contains("<string>y</string>"));
        assertTrue(xml, xml.contains("<note>hello</note>"));

        Map<String, Class<?>> properties = new HashMap<String, Class<?>>();
        properties.put("name", String.class);
        properties.put("age", Integer.class);
        // MorphDynaClass builds a MorphDynaBean, which goes through DynaBeanConverter.
        MorphDynaBean bean = (MorphDynaBean) new MorphDynaClass(properties).newInstance();
        bean.set("name", "Ann");
        bean.set("age", 30);
        xml = XMLConversionUtils.javaToXml(bean);
        // The bean's element is named DynaBean whatever its class, and age and name are checked
        // with contains because their order follows the HashMap.
        assertTrue(xml, xml.startsWith("<DynaBean>") && xml.endsWith("</DynaBean>"));
        assertTrue(xml, xml.contains("<age>30</age>") && xml.contains("<name>Ann</name>"));

        // A null object fails with the shared message prefix.
        assertFails("Data transformation error", () -> XMLConversionUtils.javaToXml(null));
    }
}
