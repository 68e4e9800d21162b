/*
 * Checks ECUNode against a FakeEcu: service discovery from PID support bitmaps, names and
 * calibration ids from service 09, DTC decoding and clearing, and value scaling. The answers for
 * each test are set before scan, because scanServices and the later reads query the fake ECU's
 * table.
 */
package com.elvanex.diagnos;

import static com.elvanex.diagnos.FakeEcu.text;
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ECUNodeTest {
    private final FakeEcu ecu;

    public ECUNodeTest() throws IOException {
        ecu = new FakeEcu();
    }

    private static int[] ids(DiagnosService service) {
        return Arrays.stream(service.getAllPIDs()).mapToInt(PID::getID).toArray();
    }

    @Test
    public void scanKeepsServicesWithSupportedPids() throws IOException {
        // Before any scan the name is a placeholder built from the node number.
        assertEquals("<unknown-name>:ECU1", ecu.node.getName());
        ecu.scan();
        assertArrayEquals(new int[] {0x01, 0x05, 0x0c, 0x0d, 0x11, 0x1c, 0x42}, ids(ecu.node.getService(1)));
        assertArrayEquals(new int[] {0x02, 0x04, 0x06, 0x0a}, ids(ecu.node.getService(9)));
        // Services whose bitmaps list nothing, or that do not answer, are dropped; services 3 and
        // 7 are kept as DTC services.
        assertNull(ecu.node.getService(2));
        assertNull(ecu.node.getService(6));
        assertNull(ecu.node.getService(8));
        assertTrue(ecu.node.getService(3) instanceof ServiceDTC);
        assertTrue(ecu.node.getService(7) instanceof ServiceDTC);
    }

    @Test
    public void nameAndCalibrationIdComeFromService09() throws IOException {
        // The answer is 49 0a, a count byte 01, then the name's ASCII bytes in hex.
        ecu.answer("090a", "490a01" + text("ECM-EngineControl"));
        ecu.answer("0904", "490401" + text("JMB*36761500"));
        ecu.scan();
        assertEquals("ECM-EngineControl", ecu.node.getName());
        assertEquals("JMB*36761500", ecu.node.getCalibrationId());
    }

    @Test
    public void dtcsAreReadAndCleared() throws IOException {
        ecu.answer("03", "4304 0133 4123 8100 c123");
        ecu.answer("07", "4700");
        ecu.answer("04", "44");
        ecu.scan();
        // The top two bits of each code pick the letter. 0x0133 gives P0133, 0x4123 gives C0123,
        // 0x8100 gives B0100 and 0xc123 gives U0123; the 04 is the count.
        assertEquals("[P0133, C0123, B0100, U0123]", Arrays.toString(ecu.node.readAllDTC()));
        // 47 00 means zero stored codes.
        assertEquals(0, ecu.node.readDTCFromLastDrivingCycle().length);
        assertTrue(ecu.node.clearDTCAndDiagInfo());
    }

    private PID pid(int id) {
        return ecu.node.getService(1).getPID(id);
    }

    @Test
    public void valuesAreScaledAndFormattedByUnit() throws IOException {
        ecu.answer("010c", "410c1af8");
        ecu.answer("010d", "410d32");
        ecu.answer("0105", "41055a");
        ecu.answer("0111", "4111ff");
        ecu.answer("011c", "411c06");
        ecu.answer("0142", "414236b0");
        ecu.scan();
        // 0x1af8 = 6904, divided by 4 gives 1726.
        assertEquals(1726.0, pid(0x0c).getRealValue("RPM"), 0);
        assertEquals("1726 rpm", pid(0x0c).getFormatedData("RPM"));
        assertEquals("50 km/h", pid(0x0d).getFormatedData(0));
        // 0x5a = 90, minus the 40 offset, gives 50.
        assertEquals("50 C", pid(0x05).getFormatedData(0));
        // 0xff maps to 100 percent, 0x36b0 = 14000 mV maps to 14 V, and byte 06 formats as EOBD.
        assertEquals("100 %", pid(0x11).getFormatedData(0));
        assertEquals("EOBD", pid(0x1c).getFormatedData(0));
        assertEquals("14 V", pid(0x42).getFormatedData(0));
    }

    @Test
    public void bitFieldsCountFromTheFirstDataByte() throws IOException {
        ecu.answer("0101", "4101 83 07 65 04");
        ecu.scan();
        PID status = pid(0x01);
        // Data byte 0x83 has bit 7 set, so MIL is Yes, and its low seven bits give the count of 3.
        assertEquals("3", status.getFormatedData("DTC_CNT"));
        assertEquals("Yes", status.getFormatedData("MIL"));
        assertEquals("Yes", status.getFormatedData("MIS_SUP"));
        // In 0x65 bit 2 is set and bits 1 and 3 are clear. In 0x04 bit 2 is set and bit 0 is
        // clear.
        assertEquals("No", status.getFormatedData("HCAT_SUP"));
        assertEquals("Yes", status.getFormatedData("EVAP_SUP"));
        assertEquals("No", status.getFormatedData("AIR_SUP"));
        assertEquals("No", status.getFormatedData("CAT_RDY"));
        assertEquals("Yes", status.getFormatedData("EVAP_RDY"));
    }

    @Test
    public void negativeOrForeignAnswersReadAsNoData() throws IOException {
        ecu.answer("010d", "410c1af8");
        ecu.scan();
        // An answer for PID 0c to a request for 0d is not accepted, and 0c itself gets a negative
        // answer. Both reads give null.
        assertNull(pid(0x0d).read());
        assertNull(pid(0x0c).read());
    }
}
