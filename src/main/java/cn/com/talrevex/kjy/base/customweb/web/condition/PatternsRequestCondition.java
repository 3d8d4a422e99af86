/*
 * Holds the URL patterns of one request mapping and decides whether, and how closely, a request
 * path fits them. Patterns get a leading slash at construction and are kept in an unmodifiable,
 * insertion-ordered set. combine builds a new instance from class-level and method-level patterns,
 * getMatchingCondition tests the request URI, and compareTo ranks two conditions by their matching
 * patterns using the PathMatcher's pattern comparator. No method changes the fields after
 * construction.
 */
package cn.com.talrevex.kjy.base.customweb.web.condition;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.lang.Nullable;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.util.StringUtils;

/**
 * 请求路径匹配规则
 */
public class PatternsRequestCondition implements RequestCondition<PatternsRequestCondition> {

    /**
     * Equality and hash depend only on this set, not on the matcher.
     */
    private final Set<String> patterns;

    private final PathMatcher pathMatcher;

    public PatternsRequestCondition() {
        // With no patterns, combine yields the other side's patterns, and getMatchingCondition is
        // false for every path because an empty set has no matching pattern.
        this(new String[0], null);
    }

    /**
     * A null PathMatcher falls back to an AntPathMatcher. Patterns without a leading "/" get one.
     */
    public PatternsRequestCondition(String[] patterns, @Nullable PathMatcher pathMatcher) {
        this(prependLeadingSlash(patterns), pathMatcher);
    }

    private PatternsRequestCondition(Set<String> patterns, @Nullable PathMatcher pathMatcher) {
        // Only a view is wrapped; every caller passes a set it has just built, so no other code
        // holds a reference that could change it.
        this.patterns = Collections.unmodifiableSet(patterns);
        this.pathMatcher = (pathMatcher != null ? pathMatcher : new AntPathMatcher());
    }

    private static Set<String> prependLeadingSlash(String[] patterns) {
        Set<String> result = new LinkedHashSet<>(patterns.length);
        for (String pattern : patterns) {
            // Empty and null entries are added unchanged. For example "users/{id}" becomes
            // "/users/{id}", while "" stays "".
            if (StringUtils.hasLength(pattern) && !pattern.startsWith("/")) {
                pattern = "/" + pattern;
            }
            result.add(pattern);
        }
        return result;
    }

    public Set<String> getPatterns() {
        return patterns;
    }

    public boolean isEmpty() {
        return patterns.isEmpty();
    }

    /**
     * Every pattern of this condition is combined with every pattern of the other one, for example
     * "/a" and "/b" give "/a/b". When only one side has patterns, its patterns are kept.
     */
    @Override
    public PatternsRequestCondition combine(PatternsRequestCondition other) {
        Set<String> result = new LinkedHashSet<>();
        if (!this.patterns.isEmpty() && !other.patterns.isEmpty()) {
            for (String pattern1 : this.patterns) {
                for (String pattern2 : other.patterns) {
                    result.add(this.pathMatcher.combine(pattern1, pattern2));
                }
            }
        } else if (!this.patterns.isEmpty()) {
            result.addAll(this.patterns);
        } else if (!other.patterns.isEmpty()) {
            result.addAll(other.patterns);
        } else {
            // When both sides are empty, the result holds one empty pattern, so isEmpty on the
            // combined condition returns false.
            result.add("");
        }
        return new PatternsRequestCondition(result, this.pathMatcher);
    }

    @Override
    public boolean getMatchingCondition(KjjHttpRequest request) {
        return !getMatchingPatterns(request.getRequestURI()).isEmpty();
    }

    /**
     * Compares only the patterns that match the request path, best first, so a negative result
     * means this condition is the closer match (for example "/a/b" before "/a/*").
     */
    @Override
    public int compareTo(PatternsRequestCondition other, KjjHttpRequest request) {
        String lookupPath = request.getRequestURI();
        Comparator<String> patternComparator = this.pathMatcher.getPatternComparator(lookupPath);
        Iterator<String> iterator = getMatchingPatterns(lookupPath).iterator();
        Iterator<String> iteratorOther = other.getMatchingPatterns(lookupPath).iterator();
        while (iterator.hasNext() && iteratorOther.hasNext()) {
            int result = patternComparator.compare(iterator.next(), iteratorOther.next());
            if (result != 0) {
                return result;
            }
        }
        // When all paired patterns tie, the side with more matching patterns ranks first. For
        // example, two matches against one gives -1.
        if (iterator.hasNext()) {
            return -1;
        } else if (iteratorOther.hasNext()) {
            return 1;
        }
        return 0;
    }

    private List<String> getMatchingPatterns(String lookupPath) {
        // The equals check lets a literal pattern match even where the matcher would read
        // characters such as '*' or '{' specially. Sorting best-first is what compareTo relies on
        // when it pairs the two lists position by position.
        return this.patterns.stream()
                .filter(pattern -> pattern.equals(lookupPath) || this.pathMatcher.match(pattern, lookupPath))
                .sorted(this.pathMatcher.getPatternComparator(lookupPath))
                .collect(Collectors.toList());
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PatternsRequestCondition)) {
            return false;
        }
        // The matcher is left out, so two conditions with the same patterns but different matchers
        // are equal.
        return this.patterns.equals(((PatternsRequestCondition) other).patterns);
    }

    @Override
    public int hashCode() {
        return this.patterns.hashCode();
    }
}
