package cn.com.talrevex.kjy.base.api.queue;

import com.dianping.cat.Cat;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * 队列批量消费处理服务
 **/
public abstract class AbstractQueueConsumeService<T> implements QueueConsumeService<T>, DisposableBean {

    /** 成员变量 ====================================================== */

    private static final Logger log = LoggerFactory.getLogger(AbstractQueueConsumeService.class);

    /**
     * 队列
     */
    private BatchConsumeBlockingQueue<T> queue;

    /** 构造方法 ====================================================== */

    /**
     * 初始化AbstractQueueConsumeService
     * @param capacity          队列容量上限
     * @param batchSize         批量消费数量
     * @param maxWaitTimeMillis 排队记录入库最大等待时间
     */
    public AbstractQueueConsumeService(int capacity, int batchSize, int maxWaitTimeMillis) {
        // Uses this package's BatchConsumeBlockingQueue with maxWaitSize 0: only the time
        // trigger drains the queue.
        this.queue = new BatchConsumeBlockingQueue<>(capacity, batchSize, 0, maxWaitTimeMillis,
                this::batchConsumeMsg);
        this.queue.start();
    }

    /** 公开方法 ====================================================== */

    /**
     * {@inheritDoc}
     */
    @Override
    public void addQueue(T t) {
        // Logs one CAT event per add, keyed by the concrete subclass name. On rejection a second
        // "fail" event is logged and the error is rethrown so the caller still sees it.
        String className = getClass().getSimpleName();
        Cat.logEvent("batchConsumerQueue", className);
        try {
            queue.add(t);
        } catch (Throwable e) {
            Cat.logEvent("batchConsumerQueue", className, "fail",  "");
            throw e;
        }
    }

    /** 回调方法 ====================================================== */

    /**
     * 批量消费
     * @param ts 待批量消费的消息
     */
    protected abstract void batchConsumeMsg(List<T> ts);

    /** 销毁方法 ====================================================== */

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("all")
    public void destroy() throws Exception {
        // Bounded shutdown wait: up to three 2-second sleeps (about 6 s) for pending items to
        // drain. After that it returns whether or not the queue is empty.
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
