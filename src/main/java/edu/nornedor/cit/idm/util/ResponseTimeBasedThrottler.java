package edu.nornedor.cit.idm.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Paces a caller by response time. The stopwatch measures the gap between events. Every
 * updateEveryHowMany events, the average of the last averageOverHowMany gaps moves delayMs up or
 * down, always within 0 to maxDelayMs.
 */
public class ResponseTimeBasedThrottler {
    private Stopwatch timer = new Stopwatch();
    /**
     * Entries are removed only by reset(); only the newest averageOverHowMany are ever read.
     */
    private List<Integer> history = new ArrayList<>();

    /**
     * The last <b>averageOverHowMany</b> events will be included in the throttle delay calculation.
     */
    private int averageOverHowMany = 3;

    /**
     * Every <b>updateEveryHowMany</b> events, the throttle delay will be re-calculated.
     */
    private int updateEveryHowMany = 3;

    /**
     * The delay is never allowed to grow beyond this value.
     */
    private int maxDelayMs = 20000;

    /**
     * If the average response time over the last <b>averageOverHowMany</b> events is larger than this,
     * we'll increase the delay.
     */
    private int slowDownIfAboveMs = 2000;

    /**
     * If the average response time over the last <b>averageOverHowMany</b> events is smaller than this,
     * we'll reduce the delay.
     */
    private int speedUpIfBelowMs = 1000;

    /**
     * If we determine the delay needs to increase, by how much should we increase it?
     */
    private final float delayIncrementFactor = 2.0f;

    /**
     * When the delay changes, make sure it changes by at least this amount.
     */
    private final int minIncrementMs = 200;

    /**
     * This is the current delay; the dynamic variable value this class is intended to calculate.
     */
    private int delayMs = 0;

    /**
     * How many events have elapsed since the last recalculation?
     */
    private int eventsSinceLastRecalculation = 0;

    /**
     * How many events in a row have hit the maxDelay cap?
     */
    private int consecutivePeggedEvents = 0;

    protected final Log l = LogFactory.getLog(getClass());

    /**
     * Constructor; starts the stopwatch.
     * Notice: once you create an instance of this class, you should add events and check the returned
     * delay on approximately the same cadence as the events that you're actually pacing-against ...
     * If you make an instance, but then don't call one of the addEvent* methods for awhile, the time
     * measured for the first event won't be a good measure of the response time.
     */
    public ResponseTimeBasedThrottler() {
        timer.tic();
    }

    /**
     * Adds this event to the response time history, and updates the delay if necessary.
     * @param thisEventMs the time in milliseconds which elapsed between events.
     */
    public void addEventMs(int thisEventMs) {
        history.add(thisEventMs);
        // The counter is reset only after a recalculation that had enough history, so until then
        // every event tries again.
        if (++eventsSinceLastRecalculation >= updateEveryHowMany) {
            recalculateDelay();
        }
        // Counted after the recalculation, so the streak reflects the delay just set.
        if (isDelayPegged()) {
            consecutivePeggedEvents++;
        }
        else {
            consecutivePeggedEvents = 0;
        }
        timer.tic(); // restart the stopwatch
    }

    /**
     * Convenience method; adds an event to the history and delays execution of the calling thread 
     * for the current delay value.
     * Make sure you maxDelay is set so you can afford to tie up your thread this long ...
     */
    public void addEventAndDelay() throws InterruptedException {
        int elapsed = timer.toc();
        addEventMs(elapsed);
        if (delayMs > 0) {
            Thread.sleep(delayMs);
        }
        // Restarted after the sleep so the next measured gap leaves out the throttle's own delay.
        // Counting it would feed the delay back into the average and keep raising it.
        timer.tic();
    }

    /**
     * Returns the current delay value.
     */
    public int getDelayMs() {
        return delayMs;
    }

    /**
     * You should call this when you start blasting the server you're talking to with a bunch 
     * of test queries, or any time you've changed it's scalability by any semi-significant amount.
     */
    public void reset() {
        timer.toc();
        // Restarts timing from now, so the first gap after a reset is not measured against an old
        // start.
        timer.tic();
        delayMs = 0;
        eventsSinceLastRecalculation = 0;
        consecutivePeggedEvents = 0;
        history.clear();
    }

    /**
     * The current delay matches the maxDelay.
     */
    public boolean isDelayPegged() {
        // increaseDelay clamps to exactly maxDelayMs, so equality is how reaching the cap shows
        // up.
        if (delayMs == maxDelayMs) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The number of events in a row for which which the max delay has been in effect (i.e. the number
     * of events for which the delayMs==maxDelay).
     */
    public int getConsecutivePeggedEvents() {
        return consecutivePeggedEvents;
    }

    /**
     * Calculates the most recent <b>averageOverHowMany</b> events' average response time; if that
     * response time exceeds <b>slowDownIfAboveMs</b>, then it slows itself down (up to maxDelayMs).
     * If the most recent response time falls below <b>speedUpIfBelowMs</b>, then the throttle will 
     * allow for more of a throughput (down to a delayMs of 0/no delay).
     *
     * While slowing down, the delay is multiplied by delayIncrementFactor (by at least minIncrementMs,
     * capped at maxDelayMs). While speeding up, the delay is halved (by at least minIncrementMs,
     * but not below 0).
     */
    private void recalculateDelay() {

        // not enough history yet to average over
        if (history.size() <= averageOverHowMany) {
            // Needs strictly more entries than averageOverHowMany. With the defaults of 3 and 3,
            // the third event returns here with the counter left at 3, and the fourth event does
            // the first real recalculation.
            return;
        }

        // calculate the average of the most recent response times
        int sum = 0;
        for (int thisEventMs : history.subList(history.size() - averageOverHowMany, history.size())) {
            sum += thisEventMs;
        }
        // Integer division truncates. Gaps of 2000, 2000 and 2001 sum to 6001 and average 2000,
        // which is not above slowDownIfAboveMs, so nothing changes.
        int avg = sum / averageOverHowMany;

        // take any necessary action, re: increasing the delay
        if (avg > slowDownIfAboveMs) {
            if (delayMs < maxDelayMs) {
                increaseDelay();
                l.info("response time ("+avg+"ms) exceeds threshold ("+slowDownIfAboveMs
                        +"ms) - increased delay to: "+delayMs+"ms");
            }
            else {
                // already at or over max.
                l.warn("response time ("+avg+"ms) exceeds threshold ("+slowDownIfAboveMs
                        +"ms) - but cannot increase delay because the delay is already capped at "+delayMs
                        +"ms. Has been pegged for "+consecutivePeggedEvents+" consecutive events.");
            }
        }

        // take any necessary action, re: decreasing the delay
        else if (delayMs > 0) {
            // Only reached when there is a delay to shrink. An average between speedUpIfBelowMs
            // and slowDownIfAboveMs leaves the delay as it is.
            if (avg < speedUpIfBelowMs) {
                decreaseDelay();
                l.info("response time ("+avg+"ms) below threshold ("+speedUpIfBelowMs
                        +"ms) - decreased delay to: "+delayMs+"ms");
            }
        }

        eventsSinceLastRecalculation = 0;
    }

    private void increaseDelay() {
        // Doubling with a minimum step of minIncrementMs, then the cap. 0 becomes 200, 200 becomes
        // 400, 5000 becomes 10000, and 15000 would be 30000 but is held at 20000.
        int maybeNewDelay = (int)((float)delayMs * delayIncrementFactor);
        // if the change as a percentage is too small, just set it a little bit higher
        if (maybeNewDelay - delayMs < minIncrementMs) {
            maybeNewDelay = delayMs + minIncrementMs;
        }
        // if the increased delay would be bigger than the maximum, just use the maximum
        if (maybeNewDelay > maxDelayMs) {
            maybeNewDelay = maxDelayMs;
        }
        // set the new value
        delayMs = maybeNewDelay;
    }

    private void decreaseDelay() {
        // Halving with a minimum step of minIncrementMs and a floor of 0. 20000 becomes 10000; 300
        // would be 150, but that step is too small, so it becomes 100; 150 becomes 0.
        int maybeNewDelay = (int)(0.5 * delayMs);
        // if the change as a percentage is too small, just set it a little bit lower
        if (delayMs - maybeNewDelay < minIncrementMs) {
            maybeNewDelay = delayMs - minIncrementMs;
        }
        // if the decreased delay would be smaller than zero, just set it to 0
        if (maybeNewDelay < 0) {
            maybeNewDelay = 0;
        }
        // set the new value
        delayMs = maybeNewDelay;
    }

    public List<Integer> getHistory() {
        // This is the live list, not a copy; changes made through it alter the averages.
        return history;
    }

    public int getAverageOverHowMany() {
        return averageOverHowMany;
    }

    /**
     * Must be at least 1; at 0 the average divides by zero and throws ArithmeticException.
     */
    public void setAverageOverHowMany(int averageOverHowMany) {
        this.averageOverHowMany = averageOverHowMany;
    }

    public int getUpdateEveryHowMany() {
        return updateEveryHowMany;
    }

    public void setUpdateEveryHowMany(int updateEveryHowMany) {
        this.updateEveryHowMany = updateEveryHowMany;
    }

    public int getMaxDelayMs() {
        return maxDelayMs;
    }

    public void setMaxDelayMs(int maxDelayMs) {
        this.maxDelayMs = maxDelayMs;
    }

    public int getSlowDownIfAboveMs() {
        return slowDownIfAboveMs;
    }

    public void setSlowDownIfAboveMs(int slowDownIfAboveMs) {
        this.slowDownIfAboveMs = slowDownIfAboveMs;
    }

    public int getSpeedUpIfBelowMs() {
        return speedUpIfBelowMs;
    }

    public void setSpeedUpIfBelowMs(int speedUpIfBelowMs) {
        this.speedUpIfBelowMs = speedUpIfBelowMs;
    }

}
