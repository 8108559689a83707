/*
 * Estimates a share rate over a sliding window of fixed length. onShare adds weights to the open
 * interval. Each tick, via update, closes that interval as a Frame and appends it. It then walks
 * the frames newest first until their elapsed time covers the window, and drops older frames once
 * it does. The rate is the walked shares divided by the walked seconds, and getShares reports that
 * rate scaled to the full window length. One lock guards all mutable state.
 */
package io.valbenia.mochimo.pool.client.pool.statistics;

import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedList;

public class RateSlideFrame {

    private final Duration frame;
    private final long frameMillisec;



    private final LinkedList<Frame> frames = new LinkedList<>();
    /**
     * A value of -1 in shares and start marks that no interval is open yet. The first onShare or
     * tick opens one and sets the rate to 0.
     */
    private long shares = -1;
    private long start = -1;

    private double rate = 0;

    private double totalShares = 0;

    private final Object lock = new Object();

    public RateSlideFrame(Duration frame) {
        this.frame = frame;

        this.frameMillisec = this.frame.toMillis();

    }

    private void update() {
        synchronized (lock) {
            // The first tick only opens an interval and records nothing, so rates appear from the
            // second tick onward.
            if (shares < 0) {
                start = System.currentTimeMillis();
                shares = 0;
                rate = 0;
            } else {
                long now = System.currentTimeMillis();
                long elapsed = now - start;

                // The closed interval runs from the previous tick, or from the first share, up to
                // now.
                Frame newFrame = new Frame(shares, elapsed, now);
                frames.add(newFrame);

                start = now;
                shares = 0;

                double totalElapsed = 0;
                double totalShare = 0;
                Iterator<Frame> reverseIterator = frames.descendingIterator();
                int i = 0;
                while (reverseIterator.hasNext()) {
                    // The check comes before taking a frame, so the walk stops right after the
                    // frame that makes the covered time reach the window. That frame is kept even
                    // when it reaches past the window's start.
                    if (totalElapsed >= frameMillisec) break;
                    Frame frame = reverseIterator.next();
                    totalElapsed += frame.elapsed;
                    totalShare += frame.total;
                    i++;
                }
                // When the window is covered, frames older than the i walked ones are removed.
                // Otherwise all frames stay, because the history is still shorter than the window.
                // Both branches compute the rate the same way.
                if (totalElapsed >= frameMillisec) {
                    while (frames.size() > i) {
                        frames.removeFirst();
                    }
                    totalElapsed /= 1000;
                    rate = (totalShare / totalElapsed);
                    // Example: a newest frame of 30 s with 10 shares and an older one of 35 s with
                    // 12 shares, against a 60 s window, give 22 / 65 ≈ 0.338 shares/s. That is
                    // reported as about 20.3 shares per window.
                    totalShares = rate * frameMillisec / 1000.0;
                } else {
                    totalElapsed /= 1000;
                    rate = (totalShare / totalElapsed);
                    totalShares = rate * frameMillisec / 1000.0;
                }
            }
        }
    }

    public void onShare(long weight) {
        synchronized (lock) {
            if (shares < 0) {
                start = System.currentTimeMillis();
                shares = 0;
                rate = 0;
            }
            this.shares += weight;
        }

    }

    public void tick() {
        update();
    }

    public double getRate() {
        synchronized (lock) {
            return rate;
        }
    }

    public double getShares() {
        synchronized (lock) {
            return totalShares;
        }

    }

    public Duration getFrame() {
        return frame;
    }

    @Override
    public String toString() {
        synchronized (lock) {
            return "frame=" + frame + ", total=" + totalShares + ", rate=" + rate;
        }

    }

    /**
     * One closed interval: the shares counted in it, its length in milliseconds, and the time it
     * ended.
     */
    private static class Frame {
        private final long total;
        private final long elapsed;
        private final long end;

        public Frame(long total, long elapsed, long end) {
            this.total = total;
            this.elapsed = elapsed;
            this.end = end;
        }
    }
}
