/*
 * Runs XRSForm's main in a separate Java process with this JVM's class path. It checks the exit
 * code and the start of the document that main prints.
 */
package com.cytelix.xmlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytelix.xmlserver.xrs.XRSForm;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** XRSForm.main, the form handler's test facility, in a JVM of its own (it ends with System.exit). */
public class XRSFormMainTest {

    @Test
    public void printsTheDocumentItBuilds() throws Exception {
        Process process = new ProcessBuilder(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), XRSForm.class.getName()).start();
        // The whole output is read before waitFor, so the child cannot block on a full pipe. All
        // whitespace is removed, hence RowSetName.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
            .replaceAll("\\s", "");
        assertEquals(0, process.waitFor());
        // startsWith allows more output after the document.
        assertTrue(out, out.startsWith("<XmlData><RowSetName=\"NatExt\"><Row><T_NATIONAL_EXT><FK_COUNTRY_ID>"
            + "<![CDATA[182]]></FK_COUNTRY_ID></T_NATIONAL_EXT></Row></RowSet><RowSetName=\"Reporting\">"
            + "<Row><T_SOURCE><PK_SOURCE_ID><![CDATA[3]]></PK_SOURCE_ID></T_SOURCE></Row>"
            + "<Row><T_SOURCE><PK_SOURCE_ID><![CDATA[2]]></PK_SOURCE_ID></T_SOURCE></Row></RowSet></XmlData>"));
    }
}
