package cn.com.talrevex.kjy.base.api.queue;

import com.dianping.cat.Cat;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * 队列服务
 *
 */
public abstract class AbstractQueueService<T> implements QueueConsumeService<T>, DisposableBean {

    /** 成员变量 ====================================================== */

    private static final Logger log = LoggerFactory.getLogger(AbstractQueueService.class);

    /**
     * 队列
     */
    private final BatchConsumeBlockingQueue<T> queue;

    /** 构造方法 ====================================================== */

    /**
     * 初始化
     * @param capacity 最大缓存记录数
     * @param batchSize 批量处理大小
     * @param maxWaitSize 缓存记录排队最大等待处理数，超过后将调用消费线程进行处理
     * @param maxWaitTimeMillis 排队记录入库最大等待时间
     */
    public AbstractQueueService(int capacity, int batchSize, int maxWaitSize, int maxWaitTimeMillis) {
        // The queue's constructor rejects batchSize > maxWaitSize when maxWaitSize > 0. It also
        // needs maxWaitSize or maxWaitTimeMillis to be positive. Consumer threads start here.
        this.queue = new BatchConsumeBlockingQueue<>(capacity, batchSize, maxWaitSize, maxWaitTimeMillis, this::batchConsume);
        this.queue.start();
    }

    /** 公开方法 ====================================================== */

    /**
     * 添加待处理队列
     * @param t 待处理项
     */
    @Override
    public void addQueue(T t) {
        String className = getClass().getSimpleName();
        Cat.logEvent("batchConsumerQueue", className);
        try {
            queue.add(t);
        } catch (Throwable e) {
            Cat.logEvent("batchConsumerQueue", className, "fail",  "");
            throw e;
        }
    }

    /** 抽象方法 ====================================================== */

    /**
     * 处理方法，由子类自行发挥
     * @param ts 待处理项
     */
    protected void batchConsume(List<T> ts) {
        // Runs on the queue's consumer thread, not on the addQueue caller. Overriding it lets a
        // subclass wrap every batch before batchConsumeMsg.
        batchConsumeMsg(ts);
    }

    /**
     * 批量处理方法，由子类自行发挥
     * @param ts 待处理项
     */
    protected abstract void batchConsumeMsg(List<T> ts);

    /** 销毁方法 ====================================================== */

    @SuppressWarnings("all")
    public void destroy() throws Exception {
        // At most three 2-second sleeps (about 6 s) before giving up. isEmpty checks only the
        // queue matching the current thread's perf-test mode.
        int sleepCnt = 1;
        while (!queue.isEmpty()) {
            if (sleepCnt ++ > 3) {
                break;
            }
            TimeUnit.SECONDS.sleep(2L);
        }
        // Stops the schedule and consumer threads; the normal consumer still drains what is left.
        queue.stop();
    }
}
