package cn.com.talrevex.kjy.base.customweb.util;

import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;

/**
 * The netty counterpart of PerfTestUtils: perf-test traffic carries the perf-test header set to true.
 */
public class PerfTestUtil {

    public static boolean isPerfTestRequest(KjjHttpRequest request) {
        return "true".equalsIgnoreCase(request.getHeader(PerfTestUtils.PERF_TEST_HEADER));
    }
}
