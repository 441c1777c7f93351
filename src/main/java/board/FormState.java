package board;

/**
 * A deferred call of an event: when it is due, the speaker face value is restored from slot and
 * the event targetId runs with first, second and extra.
 */
public final class FormState {
    public int targetId;
    /** Hour of the day to wait for first; -1 = any hour. */
    public int hour = -1;
    /** Passes to wait once the hour has come. */
    public int delay;
    public int slot;
    public Object first, second;
    public int extra;

    public FormState() {
    }

    public FormState(int targetId, int hour, int delay, int slot, Object first, Object second) {
        this.targetId = targetId;
        this.hour = hour;
        this.delay = delay;
        this.slot = slot;
        this.first = first;
        this.second = second;
    }
}
