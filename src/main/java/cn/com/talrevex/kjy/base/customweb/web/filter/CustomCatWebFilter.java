/*
 * Reports each request to CAT as a "URL" transaction named by the request path. If CAT is off, or
 * the request carries the header X-Rpc set to "true", the chain just runs with no timing.
 * Otherwise doFilter takes a nanoTime start before the rest of the chain runs.
 * recordInCatTransaction then builds the transaction, marks success or failure and completes it. A
 * failure is also logged to CAT and rethrown unchanged.
 */
package cn.com.talrevex.kjy.base.customweb.web.filter;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpResponse;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.dianping.cat.Cat;
import com.dianping.cat.message.internal.DefaultTransaction;

public class CustomCatWebFilter implements CustomFilter {

    private void recordInCatTransaction(KjjHttpRequest request, long catStartTime, Throwable throwable) {
        String path = request.getUri().getPath();
        DefaultTransaction webUrlTransaction = (DefaultTransaction) Cat.newTransaction("URL", path);
        // The start is set back to the moment taken before the chain ran, so the recorded duration
        // covers the later filters and the handler, not just this method.
        webUrlTransaction.setDurationStart(catStartTime);
        try {
            if (throwable == null) {
                webUrlTransaction.setStatus("0");
            } else {
                webUrlTransaction.setStatus(throwable);
                Cat.logError(throwable);
            }
        } finally {
            // Completed in finally so the transaction is closed even if setting the status or
            // logging the error throws.
            webUrlTransaction.complete();
        }
    }

    @Override
    public void doFilter(CustomFilterChain customFilterChain, KjjHttpRequest httpRequest, KjjHttpResponse response) throws Throwable {
        if (!CatUtils.isCatEnabled()) {
            customFilterChain.filter(httpRequest,response);
            return;
        }
        if ("true".equals(httpRequest.headers().get("X-Rpc"))) {
            customFilterChain.filter(httpRequest,response);
            return;
        }
        long startTime = System.nanoTime();
        try {
            customFilterChain.filter(httpRequest,response);
            recordInCatTransaction(httpRequest, startTime, null);
        } catch (Throwable e) {
            recordInCatTransaction(httpRequest, startTime, e);
            throw e;
        }
    }
}
