/*
 * Checks that Chrono reports time-out only after its elapsed time reaches the given limit.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ChronoTest {
    @Test
    void timesOutAtItsLimit() throws InterruptedException {
        Chrono chrono = new Chrono(100);
        assertFalse(chrono.time_out());
        Thread.sleep(120);
        assertTrue(chrono.time() >= 100);
        assertTrue(chrono.time_out());
        // A zero limit counts as already reached at construction.
        assertTrue(new Chrono(0).time_out());
    }
}
