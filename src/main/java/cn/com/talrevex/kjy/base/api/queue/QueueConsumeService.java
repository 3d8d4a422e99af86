package cn.com.talrevex.kjy.base.api.queue;

/**
 * 队列服务
 *
 */
public interface QueueConsumeService<T> {


    /**
     * 添加待处理队列
     * @param t 待处理项
     */
    void addQueue(T t);
}
