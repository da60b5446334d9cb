/*
 * Exercises SerComMCTL against four python3 processes, each serving a link under target/ with its
 * own main-control and thermoblock ids; one is suspended so it never answers, and one carries an
 * over-long main id. They start once before all tests and are killed after them, while each test
 * reopens the port it needs and the port is closed after every test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs each job against the stand-in device, stubs/coffee_machine.py, on links under target/. */
class SerComMCTLTest {
    static final String MACHINE = new File("target/ttyMachine").getAbsolutePath();
    static final String OTHER = new File("target/ttyOther").getAbsolutePath();
    static final String SILENT = new File("target/ttySilent").getAbsolutePath();
    static final String LONG = new File("target/ttyLong").getAbsolutePath();
    static Process machine, other, silent, longer;

    /**
     * Reading one line of the script's output blocks until the script has printed it, so no test
     * reaches the link before then.
     */
    static Process device(String link, String mainId, String thermoId) throws Exception {
        Process p = new ProcessBuilder("python3", "stubs/coffee_machine.py", link, mainId, thermoId).start();
        new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        return p;
    }

    @BeforeAll
    static void startDevices() throws Exception {
        machine = device(MACHINE, "MAIN-A", "123");
        other = device(OTHER, "MAIN-B", "456");
        silent = device(SILENT, "MAIN-C", "789");
        // A 120-character main id, far past the 20-character width, for which maincontrolID must
        // give an empty string.
        longer = device(LONG, "0".repeat(120), "000");
        // SIGSTOP suspends this process, so its link exists but no reply ever comes; waitFor
        // ensures the signal is sent before any test runs.
        new ProcessBuilder("kill", "-STOP", "" + silent.pid()).start().waitFor();
    }

    @AfterAll
    static void stopDevices() {
        machine.destroyForcibly();
        other.destroyForcibly();
        silent.destroyForcibly();
        longer.destroyForcibly();
    }

    /**
     * Disconnecting before init and connect lets one test switch between devices.
     */
    static void open(String link) {
        SerComMCTL.disconnect();
        SerComMCTL.init();
        SerComMCTL.connect(link, 9600);
    }

    @AfterEach
    void close() {
        SerComMCTL.disconnect();
    }

    /**
     * Captures what main prints for the port at 9600; the finally block restores System.out even
     * if main throws.
     */
    static String start(String port) {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen));
        try {
            SerComMCTL.main(new String[] {port, "9600"});
        } finally {
            System.setOut(out);
        }
        return seen.toString();
    }

    @Test
    void startFindsTheMachineOnlyWhereOneAnswers() {
        assertTrue(start(MACHINE).contains("res: true"));
        assertTrue(start(SILENT).contains("res: false"));
        assertTrue(start(new File("target/noSuchPort").getAbsolutePath()).contains("res: false"));
    }

    @Test
    void disconnectClosesThePort() {
        open(MACHINE);
        assertTrue(SerComMCTL.present());
        SerComMCTL.disconnect();
        assertFalse(SerComMCTL.present());
    }

    @Test
    void findsTheMachineOnlyWhereOneAnswers() {
        open(MACHINE);
        assertTrue(SerComMCTL.find_coffee_M());
        assertTrue(SerComMCTL.Coff_M_detected);
        open(SILENT);
        assertFalse(SerComMCTL.find_coffee_M());
        assertFalse(SerComMCTL.Coff_M_detected);
    }

    @Test
    void readsTheMainControlId() {
        open(MACHINE);
        // Ids come back left-justified and space-padded to 20 characters, so MAIN-A is expected
        // with 14 trailing spaces.
        assertEquals(String.format("%-20s", "MAIN-A"), SerComMCTL.maincontrolID());
        open(OTHER);
        assertEquals(String.format("%-20s", "MAIN-B"), SerComMCTL.maincontrolID());
        open(SILENT);
        assertEquals("", SerComMCTL.maincontrolID());
        open(LONG);
        assertEquals("", SerComMCTL.maincontrolID());
    }

    @Test
    void readsTheThermoblockId() {
        open(MACHINE);
        // The three-digit thermoblock id reads back with a point after its first digit: 123 gives
        // 1.23.
        assertEquals("1.23", SerComMCTL.thermostatID());
        open(OTHER);
        assertEquals("4.56", SerComMCTL.thermostatID());
        open(SILENT);
        assertEquals("", SerComMCTL.thermostatID());
    }

    @Test
    void waterTemperatureIsTheSetOneWhileOn() {
        open(MACHINE);
        // 0x50 is 80; while enabled the reported temperature equals the set value, and once
        // disabled it reads 0.
        assertTrue(SerComMCTL.set_thermo(0x50));
        assertTrue(SerComMCTL.thermo_enable(true));
        assertEquals(0x50, SerComMCTL.actualwatertemp());
        assertTrue(SerComMCTL.thermo_enable(false));
        assertEquals(0, SerComMCTL.actualwatertemp());
    }

    @Test
    void setThermoClampsAtBothEnds() {
        open(MACHINE);
        SerComMCTL.thermo_enable(true);
        // Out-of-range set points are clamped: 250 reads back as 210 and 0 as 2.
        SerComMCTL.set_thermo(250);
        assertEquals(210, SerComMCTL.actualwatertemp());
        SerComMCTL.set_thermo(0);
        assertEquals(2, SerComMCTL.actualwatertemp());
    }

    @Test
    void cmdReportsDataAcknowledgementAndError() {
        open(MACHINE);
        assertArrayEquals(new int[0], SerComMCTL.cmd(new int[] {0x01, 0x01}));
        // A two-byte 0x55, 0x01 reply is an acknowledgement: ok_flag set, rx_strok clear.
        assertArrayEquals(new int[] {0x55, 0x01}, SerComMCTL.cmd(new int[] {0x25, 0x04, 0x01}));
        assertTrue(SerComMCTL.ok_flag);
        assertFalse(SerComMCTL.rx_strok);
        // A longer 0x55 reply carries data, so rx_strok is set and ok_flag cleared.
        assertArrayEquals(new int[] {0x55, 0x03, 0xff, 0x02}, SerComMCTL.cmd(new int[] {0x25, 0x01, 0x01}));
        assertTrue(SerComMCTL.rx_strok);
        assertFalse(SerComMCTL.ok_flag);
        // 0x55 followed by 0xff clears both flags.
        assertArrayEquals(new int[] {0x55, 0xff}, SerComMCTL.cmd(new int[] {0x25, 0x09, 0x01}));
        assertFalse(SerComMCTL.rx_strok);
        assertFalse(SerComMCTL.ok_flag);
    }

    @Test
    void cmdWithItsOwnTimeOutWaitsOnlyThatCall() {
        open(MACHINE);
        int[] buffer = SerComMCTL.cmd(new int[] {0x01, 0x01, 0x01}, 500);
        assertArrayEquals(new int[] {0x55, 0x02, 0x02}, Arrays.copyOf(buffer, 3));
        open(SILENT);
        Chrono took = new Chrono();
        // The 50 ms limit must end the wait on the silent device well before the default would.
        SerComMCTL.cmd(new int[] {0x01, 0x01, 0x01}, 50);
        assertTrue(took.time() < 450);
        took.reset();
        // Without a second argument the wait lasts at least 600 ms, so the 50 ms limit held for
        // that one call only.
        SerComMCTL.cmd(new int[] {0x01, 0x01, 0x01});
        assertTrue(took.time() >= 600);
    }
}
