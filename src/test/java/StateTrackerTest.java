/*
 * Drives StateTracker with no listener over three ObjectMap tables keyed by event objects: first
 * leads to second on next, and second leads to third on deeper. Each test starts in first and
 * checks apply, push and pop, counted holds and delayed events.
 */
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/**
 * The screen state machine without a listener, moving through ObjectMap tables.
 */
public class StateTrackerTest {
    private final ObjectMap first = new ObjectMap();
    private final ObjectMap second = new ObjectMap();
    private final ObjectMap third = new ObjectMap();
    private final Object next = new Object();
    private final Object deeper = new Object();
    /**
     * A null listener; the tests only read getState.
     */
    private final StateTracker tracker = new StateTracker(null);

    @Before
    public void table() {
        first.put(next, second);
        second.put(deeper, third);
        tracker.setState(first);
    }

    @Test
    public void applyAndPushPopFollowTheTableAndReturn() {
        tracker.apply(new Object());
        assertSame("an event with no entry keeps the state", first, tracker.getState());
        tracker.apply(next);
        assertSame(second, tracker.getState());
        tracker.push(deeper);
        assertSame(third, tracker.getState());
        // A push with no table entry still records a return point. The first pop goes back to
        // third, and the second to second.
        tracker.push(new Object());
        assertSame(third, tracker.getState());
        tracker.pop();
        tracker.pop();
        assertSame(second, tracker.getState());
    }

    @Test
    public void popReturnsToTheLatestPushEvenWhenAnEarlierOneRecordedTheSameState() {
        // The pushes record first and then second. After apply moves third to first, a push from
        // first records first again, so the pops return first and then second.
        tracker.push(next);
        tracker.push(deeper);
        third.put(next, first);
        tracker.apply(next);
        tracker.push(next);
        tracker.pop();
        assertSame(first, tracker.getState());
        tracker.pop();
        assertSame(second, tracker.getState());
    }

    @Test
    public void holdWaitsForAsManyReleasesAsAsked() {
        // next is applied only on the second release. A third release changes nothing.
        tracker.hold(2, next);
        tracker.releaseHold();
        assertSame(first, tracker.getState());
        tracker.releaseHold();
        assertSame(second, tracker.getState());
        tracker.releaseHold();
        assertSame(second, tracker.getState());
    }

    @Test
    public void pendingEventFiresOnceAfterItsDelay() {
        // The event fires only once more than 100 ms have passed. It is spent after firing, even
        // when second gains an entry for next.
        tracker.setPending(100, next);
        tracker.advance(100);
        assertSame(first, tracker.getState());
        tracker.advance(1);
        assertSame(second, tracker.getState());
        second.put(next, third);
        tracker.advance(500);
        assertSame(second, tracker.getState());
    }
}
