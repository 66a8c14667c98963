/*
 * Runs a state machine whose states are ObjectMap values that map events to the next state, and
 * tells the GameScreen listener about each exit and entry. Transitions happen at once through
 * apply, replace and push, after a delay through setPending and advance, or after a number of
 * releaseHold calls through hold. push and pop keep a history stack.
 */
import java.util.Vector;

public final class StateTracker
{
    private ObjectMap state;
    private ObjectMap holdState;
    private long finishTime;
    private long timeElapsed;
    private Object pendingEvent;
    private GameScreen listener;
    private Vector history;
    private int holdCount;

    public StateTracker(GameScreen screen)
    {
        this.listener = screen;
        state = null;
        finishTime = 0;
        timeElapsed = 0;
        pendingEvent = null;
        holdCount = 0;
        history = new Vector();
    }

    public final void setState(ObjectMap state)
    {
        // setState resets the timers, the pending event, the hold count and the history before
        // entering the new state.
        if (this.state != null && listener != null) listener.onStateExit(this.state);

        finishTime = 0;
        timeElapsed = 0;
        pendingEvent = null;
        holdCount = 0;
        this.state = state;
        history.removeAllElements();

        if (listener != null) listener.onStateEnter(this.state);
    }

    public final void advance(long delta)
    {
        synchronized(GameCanvas.lock)
        {
            if (pendingEvent != null)
            {
                timeElapsed += delta;
                // The event fires only once elapsed time exceeds the delay: with a delay of 100
                // and steps of 60, it fires on the second step, at 120.
                if (timeElapsed > finishTime)
                {
                    Object event = pendingEvent;
                    pendingEvent = null;
                    apply(event);
                }
            }
        }
    }

    public final void releaseHold()
    {
        if (holdCount > 0)
        {
            holdCount--;
            // hold has already sent the exit, so only the entry is reported here, and none at all
            // when the target equals the current state.
            if (holdCount <= 0 && state != holdState)
            {
                state = holdState;
                if (listener != null) listener.onStateEnter(state);
            }
        }
    }

    public final void setPending(long delay, Object event)
    {
        timeElapsed = 0;
        finishTime = delay;
        pendingEvent = event;
    }

    public final void hold(int cycles, Object event)
    {
        if (listener != null) listener.onStateExit(state);
        // The target state is entered once releaseHold has been called this many times.
        holdState = state.get(event);
        holdCount = cycles;
    }

    public final void apply(Object event)
    {
        replace(state, state.get(event));
    }

    public final void replace(ObjectMap from, ObjectMap to)
    {
        if (from == to) return;
        state = to;
        if (listener != null)
        {
            listener.onStateExit(from);
            listener.onStateEnter(to);
        }
    }

    public final void push(Object event)
    {
        history.addElement(state);

        // push reports only the entry and pop only the exit, so the state that push leaves gets no
        // exit callback and the state that pop returns to gets no entry. The history entry is
        // added even when the event leads back to the same state.
        ObjectMap from = state;
        ObjectMap to = from.get(event);
        if (from == to) return;
        state = to;
        if (listener != null) listener.onStateEnter(to);
    }

    public final void pop()
    {
        // On an empty history, lastElement throws.
        ObjectMap to = (ObjectMap)history.lastElement();
        history.removeElementAt(history.size() - 1);

        ObjectMap from = state;
        if (from == to) return;
        state = to;
        if (listener != null) listener.onStateExit(from);
    }

    public final ObjectMap getState()
    {
        return state;
    }
}
