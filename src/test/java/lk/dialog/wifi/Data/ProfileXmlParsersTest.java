/*
 * Feeds small inline XML documents to the profile parsers and checks how missing or repeated
 * elements are read. The read helper wraps a string in a UTF-8 stream for XmlConfig.readXML, while
 * UpdateResponseXml takes its text in the constructor. Each test covers one default: a directory
 * without ForcedAutoConnect, a resource without a compression marker, a policy that lists other
 * networks, and a geocode reply with two results.
 */
package lk.dialog.wifi.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile's and the servers' XML files as the parsers read them (provisioning.md §2, §3). */
@RunWith(RobolectricTestRunner.class)
public class ProfileXmlParsersTest {

    private static void read(XmlConfig parser, String xml) throws Exception {
        parser.readXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void directoryWithoutForcedAutoConnectIsNotForced() throws Exception {
        EngineXml engine = new EngineXml();
        // Directory 10 says yes and directory 11 says nothing. The second assertion shows that
        // absence reads as false rather than inheriting the earlier directory's value.
        read(engine, "<Engine><NetworkDirectory>"
                + "<Directory><DirectoryID>10</DirectoryID><DirectoryFileName>Directory10.XML</DirectoryFileName>"
                + "<ForcedAutoConnect>yes</ForcedAutoConnect></Directory>"
                + "<Directory><DirectoryID>11</DirectoryID><DirectoryFileName>Directory11.XML</DirectoryFileName>"
                + "</Directory></NetworkDirectory></Engine>");
        assertTrue(engine.getDirInfo("10").getForcedAutoConnect());
        assertFalse(engine.getDirInfo("11").getForcedAutoConnect());
    }

    @Test
    public void resourceWithoutCompressedIsUncompressed() {
        // The Resource has no compression marker, so isCompressed() has to fall back to false.
        UpdateResponseXml response = new UpdateResponseXml("", "<UpdateResponse><Job>"
                + "<Resource Name=\"Directory\"><URL>http://127.0.0.1:8080/mo/files/DLG01/Directory10.XML</URL></Resource>"
                + "</Job></UpdateResponse>");
        assertTrue(response.isValid());
        assertTrue(response.hasDirectory());
        assertFalse(response.getResourceList().get(0).isCompressed());
    }

    @Test
    public void policyWithoutInListActsOnNoNetwork() throws Exception {
        CMPolicyXml policies = new CMPolicyXml();
        // Corner Cafe is outside the second policy's NotInList list, yet the assertions expect
        // neither DoNotShow nor the rename. Only SortToTop, from the first policy that names the
        // network with InList, is expected.
        read(policies, "<CMPolicy>"
                + "<Policy><Event>NetworkScan</Event><Criteria><Condition Operator=\"InList\">"
                + "<Network.Name>Corner Cafe</Network.Name></Condition></Criteria>"
                + "<ActionList><Method Name=\"SortToTop\"/></ActionList></Policy>"
                + "<Policy><Event>NetworkScan</Event><Criteria><Condition Operator=\"NotInList\">"
                + "<Network.Name>Dialog Wi-Fi</Network.Name></Condition></Criteria>"
                + "<ActionList><Method Name=\"DoNotShow\"/><Method Name=\"Rename\"><Parameter Name=\"NetworkName\">Other</Parameter></Method>"
                + "</ActionList></Policy></CMPolicy>");
        CMPolicyXml.CMPolicy cafe = policies.getCMPolicy("Corner Cafe");
        assertTrue(cafe.getSortToTop());
        assertFalse(cafe.getDoNotShow());
        assertEquals(null, cafe.getRenamedNetwork());
    }

    @Test
    public void geocodeTakesTheFirstResult() throws Exception {
        GeocodeResponseXml geocode = new GeocodeResponseXml();
        // The two results hold different coordinates. Matching the first pair shows that the
        // second result does not overwrite it.
        read(geocode, "<GeocodeResponse><status>OK</status>"
                + "<result><geometry><location><lat>6.9271</lat><lng>79.8612</lng></location></geometry></result>"
                + "<result><geometry><location><lat>7.2906</lat><lng>80.6337</lng></location></geometry></result>"
                + "</GeocodeResponse>");
        assertTrue(geocode.isOk());
        assertEquals(6.9271f, geocode.getLat(), 0f);
        assertEquals(79.8612f, geocode.getLng(), 0f);
    }
}
