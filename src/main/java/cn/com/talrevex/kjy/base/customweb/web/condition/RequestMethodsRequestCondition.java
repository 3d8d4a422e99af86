package cn.com.talrevex.kjy.base.customweb.web.condition;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 请求方法匹配规则，没有声明方法时匹配任意方法
 */
public class RequestMethodsRequestCondition implements RequestCondition<RequestMethodsRequestCondition> {

    private final Set<RequestMethod> methods;

    public RequestMethodsRequestCondition(RequestMethod... requestMethods) {
        this(new LinkedHashSet<>(Arrays.asList(requestMethods)));
    }

    private RequestMethodsRequestCondition(Set<RequestMethod> methods) {
        this.methods = Collections.unmodifiableSet(methods);
    }

    /**
     * The union of both method sets, so a class-level GET and a method-level POST accept both.
     */
    @Override
    public RequestMethodsRequestCondition combine(RequestMethodsRequestCondition other) {
        Set<RequestMethod> set = new LinkedHashSet<>(this.methods);
        set.addAll(other.methods);
        return new RequestMethodsRequestCondition(set);
    }

    @Override
    public boolean getMatchingCondition(KjjHttpRequest request) {
        if (this.methods.isEmpty()) {
            return true;
        }
        // Compared by name, so a method RequestMethod does not know (such as CONNECT) just fails
        // to match.
        String method = request.getMethod();
        return this.methods.stream().anyMatch(requestMethod -> requestMethod.name().equals(method));
    }

    /**
     * A condition that names methods ranks before one that accepts any method.
     */
    @Override
    public int compareTo(RequestMethodsRequestCondition other, KjjHttpRequest request) {
        if (this.methods.isEmpty() == other.methods.isEmpty()) {
            return 0;
        }
        return this.methods.isEmpty() ? 1 : -1;
    }
}
