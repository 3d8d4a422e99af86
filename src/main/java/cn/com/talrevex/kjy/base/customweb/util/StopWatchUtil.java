/*
 * Accumulates per-phase timings in static counters shared by all threads. getAndStart opens a
 * Spring StopWatch, mark records the lap since the last start and restarts it, and stop closes it
 * and records its last lap. A Key is updated only when filter accepts the request. getAndClear
 * drains all keys into Detail rows for reporting.
 */
package cn.com.talrevex.kjy.base.customweb.util;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;
import org.springframework.util.StopWatch;

public class StopWatchUtil {

    /**
     * The default rejects every request, so no counter moves until another filter is assigned.
     */
    public static Function<KjjHttpRequest, Boolean> filter = request -> false;

    public static StopWatch getAndStart () {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        return stopWatch;
    }

    /**
     * The watch is always stopped, even when the filter rejects the request; any exception, such
     * as stopping a watch that is not running, is swallowed, so timing never disturbs request
     * handling.
     */
    public static void stop (Key key, KjjHttpRequest request, StopWatch stopWatch) {
        try {
            stopWatch.stop();
            if (filter.apply(request)) {
                key.count.incrementAndGet();
                key.time.addAndGet(stopWatch.getLastTaskTimeNanos());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Example: started at 0 ms, a mark at 5 ms adds 5 ms and restarts, and a later mark at 8 ms
     * adds 3 ms to its key.
     */
    public static void mark (Key key, KjjHttpRequest request, StopWatch stopWatch) {
        if (filter.apply(request)) {
            stopWatch.stop();
            key.count.incrementAndGet();
            key.time.addAndGet(stopWatch.getLastTaskTimeNanos());
            stopWatch.start();
        }
    }

    /**
     * Each constant holds process-wide counters: count is the number of recorded laps and time
     * their sum in nanoseconds.
     */
    public enum Key {
        TOTAL, FILTER, HANDLE, INTERCEPTOR_BEFORE, ARGS, INTERCEPTOR_AFTER, CTRL,
        EXT1, EXT2, EXT3, EXT4, EXT5, EXT6, EXT7, EXT8, EXT9, EXT10;
        public AtomicInteger count = new AtomicInteger();
        public AtomicLong time = new AtomicLong();
    }



    @Data
    public static class Detail {
        private String name;
        private int count;
        private long time;
        private long avg;
    }

    /**
     * Each counter is read and reset to zero, so each call reports only what accumulated since the
     * last one; e.g. count 4 and time 10,000,000 ns give avg 2,500,000 ns, and keys with count 0
     * are omitted.
     */
    public static List<Detail> getAndClear () {
        return Stream.of(Key.values()).map(key -> {
            Detail detail = new Detail();
            detail.count = key.count.getAndSet(0);
            detail.name = key.name();
            detail.time = key.time.getAndSet(0);
            if (detail.count > 0) {
                detail.avg = detail.time / detail.count;
                return detail;
            }
            else {
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

}
