/*
 * Runs DeviceTypeImporter on a CQL export and a folder of device mapping JSON. It then parses the
 * updated ACE8 mapping to check its type info and the added ingress1 message definition.
 */
package com.selvonix.tsemp.utils.devicetypeimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvonix.element.communication.mappedmessage.DeviceMapping;
import com.selvonix.element.communication.mappedmessage.DeviceMappingParser;
import com.selvonix.element.communication.mappedmessage.DeviceTypeInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeviceTypeImporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static File input(String name) throws Exception {
        // toURI decodes the resource URL, so a path with spaces or other escaped characters still
        // names the file.
        return new File(DeviceTypeImporterTest.class.getResource("/import/" + name).toURI());
    }

    @Test
    public void elementTypeRowsAreAddedToTheirDeviceMappings() throws Exception {
        File json = folder.newFolder();
        File ace8 = new File(json, "ACE8.json");
        // The importer rewrites files in the folder, so it works on a copy in a temporary folder
        // rather than on the classpath resource.
        Files.copy(input("device_mappings/ACE8.json").toPath(), ace8.toPath());

        DeviceTypeImporter.main(new String[] {input("element_type.cql").getPath(), json.getPath()});

        DeviceMapping mapping;
        try (InputStream in = new FileInputStream(ace8)) {
            mapping = DeviceMappingParser.parseDeviceMapping(in);
        }
        DeviceTypeInfo info = mapping.get_deviceTypeInfo();
        assertEquals("ACE8", info.getDeviceName());
        assertEquals(Integer.valueOf(71), info.getTypeCode());
        assertTrue(info.getGateway());
        assertFalse(info.getDvxModule());
        assertEquals("ingress.ingress_status value", mapping.getMessageDefinition("ingress1"));
        // The folder held only ACE8.json, and no new mapping file may appear beside it.
        assertFalse(new File(json, "OTHER.json").exists());
    }
}
