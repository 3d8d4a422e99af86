/*
 * Buffers items in two queues, one for threads that InternalPerfTestContext reports in perf-test
 * mode and one for the rest, and passes them in batches of at most batchSize to one callback.
 * Producers pick their queue through determineQueue and signal the condition of its lock. One
 * consumer thread per queue waits on that condition until the queue reaches maxWaitSize or
 * maxWaitTimeMillis has passed since its last drain, then drains a batch. An optional schedule
 * thread wakes both consumers each period so timed flushes happen without new adds. start must
 * precede any add or query; stop ends the threads.
 */
package cn.com.talrevex.kjy.base.api.queue;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 能对应性能测试的可阻塞批量消费队列
 *
 */
public class BatchConsumeBlockingQueue<T> {

    /** 公共字段 ================================================ */

    /**
     * log
     */
    private static final Logger log = LoggerFactory.getLogger(BatchConsumeBlockingQueue.class);

    /**
     * 线程排队融合时单个供给的最大排队元素量
     */
    private final int batchSize;

    /**
     * 队列排队融合时的最大排队量上限，排队达到时将不再等待立刻调度消费线程
     * 如果小于等于0则不启用
     */
    private final int maxWaitSize;

    /**
     * 队列排队融合时的最大等待时长（毫秒）
     */
    private final int maxWaitTimeMillis;

    /**
     * 批量消费回调函数
     */
    private final Consumer<List<T>> batchConsumer;


    /** 队列字段 ================================================ */

    /**
     * 非性能测试的排队容器
     */
    private final LinkedBlockingQueue<T> queue4Normal;

    /**
     * 性能测试的排队容器
     */
    private final LinkedBlockingQueue<T> queue4PerfTest;

    /**
     * 最后一次非性能测试的排队消费时间戳
     */
    private volatile long lastConsumeTimeMillis4Normal = 0L;

    /**
     * 最后一次性能测试的排队消费时间戳
     */
    private volatile long lastConsumeTimeMillis4PerfTest = 0L;


    /** 线程字段 ================================================ */

    /**
     * 融合其他线程等待时发起消费的触发线程
     */
    private Thread scheduleThread;

    /**
     * 非性能测试的消费线程
     */
    private final Thread batchConsumeNormalThread;

    /**
     * 性能测试的消费线程
     */
    private final Thread batchConsumePerfThread;


    /** 状态，锁和条件 ================================================ */

    /**
     * 这个队列是否已经启动
     */
    private volatile boolean isStarted = false;

    /**
     * 非性能测试的消费锁
     */
    private final ReentrantLock consumeNormalLock = new ReentrantLock();

    /**
     * 非性能测试的消费锁的唤醒条件
     */
    private final Condition normalCondition = consumeNormalLock.newCondition();

    /**
     * 性能测试的消费锁
     */
    private final ReentrantLock consumePerfLock = new ReentrantLock();

    /**
     * 性能测试的消费锁的唤醒条件
     */
    private final Condition perfCondition = consumePerfLock.newCondition();


    /** 性能测试上下文识别出来的最后的信息 ================================================ */

    /**
     * 上一次进行性能测试时识别到的场景ID
     */
    private volatile String lastPerfTestSceneId = null;

    /**
     * 上一次进行性能测试时的流量是否为测试集群流量
     */
    private volatile boolean isLastTestCluster = false;

    /** 构造函数 ======================================================== */

    public static void main(String[] args) {
        log.info("asd");
    }


    /**
     * Threads are created here but not started, and the callback always runs on a consumer thread,
     * never on the producer.
     */
    public BatchConsumeBlockingQueue(int capacity, int batchSize, int maxWaitSize, int maxWaitTimeMillis, Consumer<List<T>> batchConsumer) {

        Assert.notNull(batchConsumer, "batchConsumer must not be null");
        // A positive maxWaitSize must be at least batchSize; for example batchSize 100 with
        // maxWaitSize 50 fails, while maxWaitSize 0 skips this check.
        Assert.isTrue(maxWaitSize <= 0 || batchSize <= maxWaitSize, "batchSize must be less than or equal to maxWaitSize");
        // At least one trigger, size or time, must be enabled, otherwise needWait stays true and
        // consumers would await until stop.
        Assert.isTrue(maxWaitSize > 0 || maxWaitTimeMillis > 0, "maxWaitSize and maxWaitTimeMillis cannot both be less than or equal to zero");

        // A capacity of zero or less makes both queues unbounded; otherwise each queue holds at
        // most capacity items.
        if (capacity <= 0) {
            this.queue4Normal = new LinkedBlockingQueue<>();
            this.queue4PerfTest = new LinkedBlockingQueue<>();
        } else {
            this.queue4Normal = new LinkedBlockingQueue<>(capacity);
            this.queue4PerfTest = new LinkedBlockingQueue<>(capacity);
        }

        this.batchSize = batchSize;
        this.maxWaitSize = maxWaitSize;
        this.maxWaitTimeMillis = maxWaitTimeMillis;

        this.batchConsumer = batchConsumer;

        // Without a time trigger scheduleThread stays null, which is why start and stop test
        // maxWaitTimeMillis before touching it.
        if (maxWaitTimeMillis > 0) {
            this.scheduleThread = new Thread(this::schedule);
        }
        this.batchConsumeNormalThread = new Thread(this::batchConsumeNormalQueue);
        this.batchConsumePerfThread = new Thread(this::batchConsumePerfQueue);
    }

    /** 调度和消费驱动 ======================================================== */

    /**
     * 执行一个带有定时器的调度，同时唤醒处理中的批量消费线程
     * 也可以在生产到达一定量之后唤醒
     */
    @SuppressWarnings("all")
    private void schedule() {
        // Sleeps a full period before each wake-up, so the first timed signal comes
        // maxWaitTimeMillis after start; an interrupt from stop restores the flag and the check
        // below ends the loop.
        while (true) {
            try {
                Thread.sleep(maxWaitTimeMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            if (Thread.currentThread().isInterrupted() || !isStarted) {
                return;
            }

            // Wakes both consumers even when their queues are empty; each rechecks needWait and
            // goes back to waiting unless size or time now allows a drain.
            signalNormal();
            signalPerf();
        }
    }


    /**
     * 执行非性能测试排队的批量消费
     */
    @SuppressWarnings("all")
    private void batchConsumeNormalQueue() {
        // Marks this thread as normal once, so the timestamp helpers called from this thread read
        // and write the normal timestamp.
        InternalPerfTestContext.markAsNormal();
        // This loop keeps running after stop while items remain; with isStarted false the await is
        // skipped, so leftovers are drained batch by batch until empty, unless the thread is
        // interrupted.
        do {
            try {
                batchConsume(queue4Normal, consumeNormalLock, normalCondition);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Throwable e) {
                // Callback failures are logged and the loop continues; the failed batch was
                // already removed from the queue and is not retried.
                log.error("\u89e6\u53d1\u6d88\u8d39\u65f6\u53d1\u751f\u5f02\u5e38", e);
            }
        } while (!Thread.currentThread().isInterrupted() && (isStarted || !queue4Normal.isEmpty()));
    }


    /**
     * 执行性能测试排队的批量消费
     */
    @SuppressWarnings("all")
    private void batchConsumePerfQueue() {
        // Unlike the normal consumer, this loop ends as soon as isStarted is false, regardless of
        // what remains in the perf-test queue.
        do {
            // Marked before each round so needWait and the timestamp helpers on this thread use
            // the perf-test timestamp; the scene id is whatever the latest perf-test producer
            // recorded.
            InternalPerfTestContext.markAsPerfTest(lastPerfTestSceneId, isLastTestCluster);
            try {
                batchConsume(queue4PerfTest, consumePerfLock, perfCondition);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Throwable e) {
                log.error("\u89e6\u53d1\u6d88\u8d39\u65f6\u53d1\u751f\u5f02\u5e38", e);
            } finally {
                // Resets the context after each round; the next iteration marks it again.
                InternalPerfTestContext.markAsNormal();
            }
        } while (!Thread.currentThread().isInterrupted() && isStarted);
    }

    /**
     * 执行一个批量消费调度
     */
    private void batchConsume(BlockingQueue<T> queue, ReentrantLock reentrantLock, Condition condition) throws InterruptedException {
        List<T> ts;

        // lockInterruptibly lets the interrupt sent by stop break a wait for the lock as well as a
        // wait inside await.
        reentrantLock.lockInterruptibly();
        try {
            // 如果已经启动，且需要阻塞
            if (isStarted) {
                // 如果需要阻塞
                while (needWait(queue) && isStarted) {
                    // await前判断是否需要阻塞可以减小判断中间不需要阻塞，但是在判断中间刚好发生signal的情况
                    condition.await();
                }
            }
            // Drains at most batchSize items and records the drain time even when nothing was
            // taken, which restarts the wait clock for this queue.
            ts = drainTo(queue);
        } finally {
            reentrantLock.unlock();
        }

        // An empty drain, such as a timed wake-up with nothing queued, skips the callback.
        if (ts.isEmpty()) {
            return;
        }
        // The perf consumer marked its round before waiting; the batch takes the scene recorded
        // by the producers that filled it.
        if (queue == queue4PerfTest) {
            InternalPerfTestContext.markAsPerfTest(lastPerfTestSceneId, isLastTestCluster);
        }

        // Runs outside the lock, so producers can keep adding and signalling while the callback
        // works.
        batchConsumer.accept(ts);
    }

    /**
     * 发出signal
     */
    private void signal() {
        // A producer signals the consumer of its own mode, which is the queue determineQueue just
        // chose for it.
        if (InternalPerfTestContext.isCurrentInPerfTestMode()) {
            signalPerf();
        } else {
            signalNormal();
        }
    }

    /**
     * 触发非性能测试的消费唤醒信号
     */
    private void signalNormal() {
        final ReentrantLock reentrantLock = this.consumeNormalLock;
        // Condition.signal requires holding the owning lock; taking it also makes the signal wait
        // until a consumer between its needWait check and await has started waiting.
        reentrantLock.lock();
        try {
            normalCondition.signal();
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * 触发性能测试的消费唤醒信号
     */
    private void signalPerf() {
        final ReentrantLock reentrantLock = this.consumePerfLock;
        reentrantLock.lock();
        try {
            perfCondition.signal();
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * 获取排队的数据移动到一个list中
     * @return 移动到list中的结果
     */
    private List<T> drainTo(BlockingQueue<T> queue) {
        List<T> ts = new ArrayList<>();
        //noinspection ResultOfMethodCallIgnored
        queue.drainTo(ts, batchSize);
        // The timestamp goes to the slot of the calling thread's mode, which on each consumer
        // thread is the queue it just drained.
        setLastConsumeTimeMillis();
        return ts;
    }

    /**
     * 确定当前线程需要匹配的队列
     * @return 需要使用的队列
     */
    private BlockingQueue<T> determineQueue() {
        // Every add and every query, including size, isEmpty and toString, throws
        // IllegalStateException before start and after stop.
        if (!isStarted) {
            throw new IllegalStateException("not started yet!");
        }

        boolean isCurrentInPerfTestMode = InternalPerfTestContext.isCurrentInPerfTestMode();
        if (isCurrentInPerfTestMode) {
            // Each perf-test add overwrites the remembered scene id and cluster flag, so a batch
            // holding items from several scenes is marked with the latest one.
            this.lastPerfTestSceneId = InternalPerfTestContext.getCurrentSceneId();
            this.isLastTestCluster = InternalPerfTestContext.isTestCluster();
        }
        // The choice follows the calling thread's context, so queries such as size or iterator see
        // only the caller's queue.
        return isCurrentInPerfTestMode ? queue4PerfTest : queue4Normal;
    }

    /**
     * 启动消费功能
     */
    public synchronized void start() {
        // Synchronized with the isStarted guard, so concurrent or repeated start calls launch the
        // threads only once.
        if (isStarted) {
            return;
        }
        // Set before the threads start so their loops do not exit on the first isStarted check.
        isStarted = true;
        if (maxWaitTimeMillis > 0) {
            scheduleThread.start();
        }
        batchConsumeNormalThread.start();
        batchConsumePerfThread.start();
    }

    /**
     * 停止消费功能
     */
    public synchronized void stop() {
        if (!isStarted) {
            return;
        }
        // Clearing the flag first makes woken consumers leave their await loop and makes new adds
        // fail.
        isStarted = false;
        if (maxWaitTimeMillis > 0) {
            scheduleThread.interrupt();
        }
        // Only the normal consumer is signalled and left to drain; the perf-test consumer is
        // interrupted instead, ending its await with InterruptedException.
        signalNormal();

        batchConsumePerfThread.interrupt();
    }


    /** 队列等待数量与等待时长工具方法实现 ======================================================== */

    /**
     * 判断是否需要等待
     * @return 是否需要线程等待
     */
    private boolean needWait(BlockingQueue<T> queue) {
        // Waits only while both triggers say wait; for example with maxWaitSize 50,
        // maxWaitTimeMillis 1000 and 10 items last drained 400 ms ago it waits, but at 1200 ms the
        // time check fails and the queue is drained.
        return sizeWait(queue) && timeOutWait(queue);
    }

    /**
     * 判断是否需要等待
     * @return 是否需要线程等待
     */
    private boolean sizeWait(BlockingQueue<T> queue) {
        // A maxWaitSize of zero or less never triggers on size, leaving the decision to the time
        // check.
        if (maxWaitSize <= 0) {
            return true;
        }
        return queue.size() < maxWaitSize;
    }

    /**
     * 判断是否是超时等待
     * @return 是否需要继续等待
     */
    private boolean timeOutWait(BlockingQueue<T> queue) {
        if (maxWaitTimeMillis <= 0) {
            return true;
        }
        // An empty queue keeps waiting; a non-empty one waits until maxWaitTimeMillis has passed
        // since the last drain, not since its first item arrived.
        return queue.isEmpty() || getWaitTime() < maxWaitTimeMillis;
    }

    /**
     * 获取排队消费的等待时间
     * @return 等待时间
     */
    private long getWaitTime() {
        return System.currentTimeMillis() - getLastConsumeTimeMillis();
    }

    /**
     * 设置最后一次对应模式的消费时间戳
     */
    private void setLastConsumeTimeMillis() {
        if (InternalPerfTestContext.isCurrentInPerfTestMode()) {
            this.lastConsumeTimeMillis4PerfTest = System.currentTimeMillis();
        } else {
            this.lastConsumeTimeMillis4Normal = System.currentTimeMillis();
        }
    }

    /**
     * 获取最后一次对应模式的消费时间戳
     * @return 最后一次对应模式的消费时间戳
     */
    private long getLastConsumeTimeMillis() {
        // Both timestamps start at 0, so the first non-empty check after start sees a wait time
        // equal to the current epoch millis and drains at once.
        return InternalPerfTestContext.isCurrentInPerfTestMode() ? lastConsumeTimeMillis4PerfTest : lastConsumeTimeMillis4Normal;
    }


    /** 队列处理方法的代理 ======================================================== */

    public boolean add(T t) {
        BlockingQueue<T> queue = determineQueue();
        // queue.add throws IllegalStateException when a bounded queue is full, so the signal is
        // sent only after a successful insert.
        boolean offer = queue.add(t);
        if (offer) {
            signal();
        }
        return offer;
    }

    public boolean offer(T t) {
        BlockingQueue<T> queue = determineQueue();
        // Returns false without signalling when a bounded queue is full.
        boolean offer = queue.offer(t);
        if (offer) {
            signal();
        }
        return offer;
    }

    public boolean offer(T t, long timeout, TimeUnit unit) throws InterruptedException {
        BlockingQueue<T> queue = determineQueue();
        // Waits up to the timeout for space; a timeout returns false and sends no signal.
        boolean offer = queue.offer(t, timeout, unit);
        if (offer) {
            signal();
        }
        return offer;
    }

    public void put(T t) throws InterruptedException {
        BlockingQueue<T> queue = determineQueue();
        // Blocks until space is free, so the signal after it always follows an insert.
        queue.put(t);
        signal();
    }

    public int size() {
        return determineQueue().size();
    }

    public boolean isEmpty() {
        return determineQueue().isEmpty();
    }

    public boolean contains(Object o) {
        return determineQueue().contains(o);
    }

    public Iterator<T> iterator() {
        return determineQueue().iterator();
    }

    public Object[] toArray() {
        return determineQueue().toArray();
    }

    @Override
    public String toString() {
        return determineQueue().toString();
    }

}
