/*
 * Measures elapsed milliseconds from System.nanoTime, truncated to int, since construction or the
 * last reset; time_out reports whether that elapsed time has reached the limit, which defaults to
 * 0.
 */
import java.io.Serializable;

public class Chrono implements Serializable {

    private int start_time;
    private int time_out;

    public Chrono() {
        reset();
        time_out = 0;
    }

    public Chrono(int to) {
        reset();
        time_out = to;
    }

    public final void reset() {
        this.start_time = act_time_ms();
    }

    public int time() {
        return act_time_ms() - this.start_time;
    }

    private int act_time_ms() {
        int act_time;
        act_time = (int) (System.nanoTime() / 1000000);
        // If the stored start lies ahead of the current reading, such as after int wraparound, it
        // is pulled forward so time never goes negative.
        if (start_time > act_time) {
            start_time = act_time;
        }
        return act_time;
    }

    public boolean time_out() {
        if (time() >= time_out) {
            return true;
        }
        return false;
    }
}
