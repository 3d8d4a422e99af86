// Stand-in for the company boot library's PerfTestUtils (not served by any registry):
// perf-test traffic is marked by the request header PERF_TEST_HEADER set to "true".
package cn.com.talrevex.boot.perftest;

import javax.servlet.http.HttpServletRequest;

public final class PerfTestUtils {

    public static final String PERF_TEST_HEADER = "X-Perf-Test";

    private PerfTestUtils() {
    }

    public static boolean isPerfTestRequest(HttpServletRequest request) {
        return "true".equalsIgnoreCase(request.getHeader(PERF_TEST_HEADER));
    }
}
