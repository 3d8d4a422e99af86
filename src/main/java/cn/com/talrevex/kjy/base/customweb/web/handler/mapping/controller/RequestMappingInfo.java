package cn.com.talrevex.kjy.base.customweb.web.handler.mapping.controller;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;
import cn.com.talrevex.kjy.base.customweb.web.condition.PatternsRequestCondition;
import cn.com.talrevex.kjy.base.customweb.web.condition.RequestCondition;
import cn.com.talrevex.kjy.base.customweb.web.condition.RequestMethodsRequestCondition;

import java.util.Set;

import org.springframework.lang.Nullable;
import org.springframework.util.PathMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Request mapping info: path patterns and request methods.
 *
 *
 */
public class RequestMappingInfo implements RequestCondition<RequestMappingInfo> {
    @Nullable
    private final String name;

    private  final PatternsRequestCondition patternsCondition;

    private final RequestMethodsRequestCondition methodCondition;

    /**
     * Creates a new instance with the given name, pattern condition and method condition.
     */
    public RequestMappingInfo(@Nullable String name, @Nullable PatternsRequestCondition patterns,
                           RequestMethodsRequestCondition methodCondition){

        // Blank names are normalised to null, so combineNames treats them as absent.
        this.name = (StringUtils.hasText(name) ? name : null);
        // Null patterns become an empty condition so combine, match and toString never see null.
        // methodCondition is kept as given, with no default.
        this.patternsCondition = (patterns != null ? patterns: new PatternsRequestCondition());
        this.methodCondition = methodCondition;
    }

    public RequestMappingInfo(@Nullable PatternsRequestCondition patterns,
                              RequestMethodsRequestCondition methodCondition){
        this(null, patterns, methodCondition);
    }

    /**
     * The copy shares the condition objects rather than copying them.
     */
    public RequestMappingInfo(RequestMappingInfo info){
        this(info.name, info.patternsCondition, info.methodCondition);
    }

    /**
     * Return the name for this mapping, or {@code null}.
     */
    @Nullable
    public String getName() {
        return this.name;
    }

    public PatternsRequestCondition getPatternsCondition() {
        return patternsCondition;
    }

    @Override
    public RequestMappingInfo combine(RequestMappingInfo other) {
        // For example, names "a" and "b" combine to "a#b"; if one side is null, the other is used.
        String name = combineNames(other);
        PatternsRequestCondition patterns = this.patternsCondition.combine(other.patternsCondition);
        RequestMethodsRequestCondition methods = this.methodCondition.combine(other.methodCondition);
        return new RequestMappingInfo(name, patterns, methods);
    }

    @Nullable
    private String combineNames(RequestMappingInfo other) {
        if (this.name != null && other.name != null) {
            String separator = "#";
            return this.name + separator + other.name;
        }
        else if (this.name != null) {
            return this.name;
        }
        else {
            return other.name;
        }
    }

    @Override
    public boolean getMatchingCondition(KjjHttpRequest request) {
        // The method condition is consulted only after the path matches.
        boolean urlMatch = this.patternsCondition.getMatchingCondition(request);
        if(!urlMatch){
            return false;
        }
        return this.methodCondition.getMatchingCondition(request);
    }

    @Override
    public int compareTo(RequestMappingInfo other, KjjHttpRequest request) {
        // Only the patterns decide the order, so two infos with the same patterns compare as 0
        // whatever their methods are.
        int result = this.patternsCondition.compareTo(other.getPatternsCondition(),request);
        if(result != 0){
            return result;
        }
        return 0;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RequestMappingInfo)) {
            return false;
        }
        RequestMappingInfo otherInfo = (RequestMappingInfo) other;
        // Equality and hash use only the patterns condition, so mappings with the same paths but
        // different names or methods are equal and share a hash key.
        return patternsCondition.equals(otherInfo.patternsCondition);
    }

    @Override
    public int hashCode() {
        return patternsCondition.hashCode() * 31;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        // A single pattern prints bare and several print as a set, for example "{ /a}" or "{ [/a,
        // /b]}". Name and methods are never shown.
        if(!this.patternsCondition.isEmpty()){
            Set<String> patterns = this.patternsCondition.getPatterns();
            builder.append(" ").append(patterns.size() == 1 ? patterns.iterator().next() : patterns);
        }
        builder.append('}');
        return builder.toString();
    }

    /**
     * Create a new builder for mapping on the given paths.
     * @param paths one or more paths
     * @return the created builder
     */
    public static Builder paths(String... paths) {
        return new DefaultBuilder(paths);
    }

    public static class BuilderConfiguration {

        @Nullable
        private PathMatcher pathMatcher;

        public void setPathMatcher(@Nullable PathMatcher pathMatcher) {
            this.pathMatcher = pathMatcher;
        }

        @Nullable
        public PathMatcher getPathMatcher() {
            return this.pathMatcher;
        }

    }


    /**
     * Builder for {@link RequestMappingInfo}.
     *
     * <p>You can use the {@code RequestMappingInfo} static method
     * {@link #paths(String...)} to get access to a builder.
     */
    public interface Builder {

        /**
         * Set paths for the new {@code RequestMappingInfo}.
         * @param paths one or more path patterns
         * @return the same {@code Builder} instance
         */
        Builder paths(String... paths);

        /**
         * Set request methods for the new {@code RequestMappingInfo}.
         * @param methods one or more request methods
         * @return the same {@code Builder} instance
         */
        Builder methods(RequestMethod... methods);


        /**
         * Set a name for the new {@code RequestMappingInfo}.
         * @param name the name
         * @return the same {@code Builder} instance
         */
        Builder mappingName(String name);

        /**
         * Set path matcher
         * @param options options
         * @return the same {@code Builder} instance
         */
        Builder options(BuilderConfiguration options);

        /**
         * Build the {@link RequestMappingInfo} instance.
         * @return the created {@code RequestMappingInfo}
         */
        RequestMappingInfo build();
    }


    private static class DefaultBuilder implements Builder {

        /**
         * These empty defaults hold until a setter replaces them. The constructor overwrites paths
         * at once, so a call with no arguments yields an empty array.
         */
        private String[] paths = new String[0];

        private RequestMethod[] methods = new RequestMethod[0];

        @Nullable
        private String mappingName;

        /**
         * The default configuration has no PathMatcher, so null is passed on to
         * PatternsRequestCondition.
         */
        private BuilderConfiguration options = new BuilderConfiguration();

        public DefaultBuilder(String... paths) {
            this.paths = paths;
        }

        @Override
        public Builder paths(String... paths) {
            // The arrays are stored by reference, so later changes to the caller's array show up
            // in the next build.
            this.paths = paths;
            return this;
        }

        @Override
        public DefaultBuilder methods(RequestMethod... methods) {
            this.methods = methods;
            return this;
        }

        @Override
        public DefaultBuilder mappingName(String name) {
            this.mappingName = name;
            return this;
        }

        @Override
        public Builder options(BuilderConfiguration options) {
            this.options = options;
            return this;
        }

        @Override
        public RequestMappingInfo build() {

            PatternsRequestCondition patternsCondition = new PatternsRequestCondition(paths, this.options.getPathMatcher());

            // Every build creates new conditions, so one builder can produce several infos.
            return new RequestMappingInfo(mappingName, patternsCondition,
                    new RequestMethodsRequestCondition(this.methods));
        }
    }

}
