/*
 * Extracts values from JSON parsed once by fastjson, using a small path language: dot-separated
 * keys, [n] indexes, [] to apply the rest of the path to every array element, and {p1,p2} to
 * gather sub-paths into a new object. Each public getter resets a call counter, tokenizes the path
 * through explainPattern into Path nodes, and walks them with doExplainByLevel, which recurses for
 * [] and {}. Any exception on the way ends in the caller's fallback.
 */
package cn.com.talrevex.kjy.base.api.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONPath {

	private static final Logger log = LoggerFactory.getLogger(JSONPath.class);

	private JSONObject jsonObject;
	private JSONArray jsonArray;
	private Object otherObj;

	private final JsonType jsonType;

	private static final Supplier DEFAULT_GET = () -> null;

	/**
	 * 层级分隔符
	 */
	private static final char LEVEL_SEP = '.';

	/**
	 * 属性分隔符
	 */
	private static final char prop_sep = ',';
	private static final char array_start = '[';
	private static final char array_end = ']';
	private static final char obj_start = '{';
	private static final char obj_end = '}';

	private static final List<Character> important_chars = Arrays
			.asList(array_start, array_end, obj_start, obj_end, LEVEL_SEP, prop_sep);

	/**
	 * Counts doExplainByLevel calls in the current lookup; it is never decremented, so it limits
	 * total calls rather than depth.
	 */
	private Integer recursionCount = 0;
	private Integer maxRecursionCount = 500;

	enum JsonType {
		OBJ, ARRAY, OTHER
	}

	public JSONPath(String jsonStr) {
		// No exception is caught here, so a parse failure leaves the constructor; a scalar or null
		// result becomes OTHER, and every lookup on it falls back.
		Object parse = JSON.parse(jsonStr);
		if (parse instanceof JSONObject) {
			this.jsonObject = (JSONObject) parse;
			jsonType = JsonType.OBJ;
		} else if (parse instanceof JSONArray) {
			this.jsonArray = (JSONArray) parse;
			jsonType = JsonType.ARRAY;
		} else {
			this.otherObj = parse;
			jsonType = JsonType.OTHER;
		}
	}

	public boolean isJSON() {
		return jsonType == JsonType.OBJ || jsonType == JsonType.ARRAY;
	}

	/**
	 * Returns the result re-serialized as JSON, so a string leaf comes back quoted; list[].name on
	 * {"list":[{"name":"x"},{"name":"y"}]} gives ["x","y"]. A blank path, a null result or an
	 * exception gives elseGet.
	 */
	public String getString(final String fullPath, Supplier<String> elseGet) {
		recursionCount = 0;
		if (Objects.isNull(elseGet)) {
			elseGet = DEFAULT_GET;
		}
		if (StringUtils.isBlank(fullPath)) {
			return elseGet.get();
		}
		Object result;
		try {
			result = getObject(fullPath);
		} catch (Exception e) {
			result = null;
		}
		return Objects.isNull(result) ? elseGet.get() : JSON.toJSONString(result);
	}

	/**
	 * Arrays and plain values also fall back here; only a JSONObject result is returned.
	 */
	public JSONObject getObject(final String fullPath, Supplier<JSONObject> elseGet) {
		recursionCount = 0;
		if (Objects.isNull(elseGet)) {
			elseGet = DEFAULT_GET;
		}
		if (StringUtils.isBlank(fullPath)) {
			return elseGet.get();
		}
		Object result;
		try {
			result = getObject(fullPath);
		} catch (Exception e) {
			result = null;
		}
		return result instanceof JSONObject ? (JSONObject) result : elseGet.get();
	}


	/**
	 * 通过路径表达式提取内容
	 */
	@Nullable
	private Object getObject(final String fullPath) {
		List<Path> paths = explainPattern(fullPath);
		switch (jsonType) {
		case OBJ:
			return doExplainByLevel(paths, jsonObject);
		case ARRAY:
			return doExplainByLevel(paths, jsonArray);
		case OTHER:
		default:
			return null;
		}
	}

	@Nullable
	private Object doExplainByLevel(List<Path> sortedPath, Object result) {

		Integer recursionCount = this.recursionCount;
		this.recursionCount++;
		// The value before the increment is tested, so with the default limit of 500 the calls
		// counted 0 to 500 pass; [].a over a 501-element root array makes 502 calls and ends in
		// the fallback.
		if (recursionCount > maxRecursionCount) {
			throw new RuntimeException("超过最大深度");
		}

		for (int i = 0; i < sortedPath.size(); i++) {
			Path currentPath = sortedPath.get(i);
			if (Objects.isNull(result)) {
				break;
			}
			if (result instanceof JSONObject) {
				result = getObjectFromObject((JSONObject) result, currentPath);
			} else if (result instanceof JSONArray) {
				// An empty [] hands the remaining tokens to each element, so the outer loop stops
				// here.
				if (currentPath.type == PathType.ARRAY && StringUtils.isBlank(currentPath.value)) {
					result = getArrayFromArray(sortedPath.subList(i + 1, sortedPath.size()), (JSONArray) result);
					break;
				}
				if (currentPath.type == PathType.ARRAY) {
					result = getObjectFromArray(currentPath.value, (JSONArray) result);
				} else {
					result = null;
				}
			} else {
				return null;
			}
		}
		return result;
	}

	private Object getObjectFromObject(JSONObject result, Path currentPath) {
		if (currentPath.type == PathType.OBJECT) {
			JSONObject jsonObject = new JSONObject();
			for (List<Path> props : currentPath.subPath) {
				// Each sub-path runs from the object the brace applies to and is stored under its
				// last token's value: {a,b.c} on {"a":1,"b":{"c":2}} gives {"a":1,"c":2}.
				jsonObject.put(props.get(props.size() - 1).value, doExplainByLevel(props, result));
			}
			return jsonObject;
		} else if (currentPath.type == PathType.String) {
			return result.get(currentPath.value);
		} else {
			return null;
		}
	}

	private Object getArrayFromArray(List<Path> currentPath, JSONArray result) {
		JSONArray arrayResult = new JSONArray();
		for (Object subResult : result) {
			// Elements without a match add null, so the output keeps the input's length and order.
			arrayResult.add(doExplainByLevel(currentPath, subResult));
		}
		return arrayResult;
	}

	private Object getObjectFromArray(String currentPath, JSONArray result) {
		if (NumberUtils.isCreatable(currentPath)) {
			// An index like 1.5, or one beyond the array's end, throws here; the public getters
			// turn that into the fallback.
			return result.get(Integer.parseInt(currentPath));
		} else {
			return null;
		}
	}

	/**
	 * 每个 {} 内语义上为 子程序
	 * <p>
	 * 逻辑上将路径表达式分解为 {层级———》类型（obj、array、string）———》子节点}：
	 * 层级没有子节点
	 * 类型除了obj，内容为空。 如果 array 内为空表示遍历所有值，内容不为空表示按顺序提取值，string 内容为 key
	 * obj 为多个 {} 组成的 list list 之间语义上为 {或}的关系。list内部语义上则为 ，即内部所有路径结果都需要提取出来
	 * 最终的结果将是多个结果的合并
	 */
	private List<Path> explainPattern(final String fullPath) {
		AtomicInteger index = new AtomicInteger();
		try {
			char[] chars = fullPath.toCharArray();
			List<Path> pathList = new ArrayList<>();
			// One '.' before a token is skipped, so a.b gives [a, b], and a[0] and a.[0] both give
			// [a, [0]].
			while (index.get() < chars.length) {
				if (chars[index.get()] == LEVEL_SEP) {
					index.incrementAndGet();
				}
				pathList.add(builderPath(chars, index));
			}
			return pathList;
		} catch (Exception e) {
			log.error("", e);
			throw new RuntimeException(
					"illegal char at " + index.get() + "value = " + StringUtils.substring(fullPath, index.get(), index.get() + 1) + " in json string = " + fullPath);
		}
	}

	private Path builderPath(final char[] sourceChars, AtomicInteger index) {
		char currentChar = sourceChars[index.get()];
		if (currentChar == obj_start) {
			return buildObjectPath(sourceChars, index);
		} else if (currentChar == array_start) {
			return buildArrayPath(sourceChars, index);
		} else {
			return buildStringPath(sourceChars, index);
		}
	}

	private Path buildObjectPath(final char[] sourceChars, AtomicInteger index) {
		char currentChar = sourceChars[index.get()];// 此处为 '{';
		List<List<Path>> subPathList = new ArrayList<>();
		List<Path> subPath = new ArrayList<>();
		// An item that ends at '[' goes on with that bracket, so the index is not moved past it.
		while ((currentChar == array_start ? index.get() : index.incrementAndGet()) < sourceChars.length) {
			subPath.add(builderPath(sourceChars, index));
			currentChar = sourceChars[index.get()];
			// A '.' extends the current sub-path while ',' or '}' closes it: {b.c,d} yields [b, c]
			// and [d].
			if (currentChar == prop_sep || currentChar == obj_end) {
				subPathList.add(subPath);
				subPath = new ArrayList<>();
			}
			if (currentChar == obj_end) {
				// Without a closing '}', reading past the end throws and explainPattern reports
				// the position.
				index.incrementAndGet();
				break;
			}
		}
		Path currentPath = new Path(null, PathType.OBJECT);
		currentPath.subPath = subPathList;
		return currentPath;
	}

	/**
	 * 1、void[void]、void[!void]、!void[void]、
	 */
	private Path buildArrayPath(final char[] sourceChars, AtomicInteger index) {
		int start = index.get() + 1;
		char currentChar = sourceChars[index.get()]; // 此处为 '[';
		// Keeps the text between the brackets as is; without a ']' the rest of the path becomes
		// the index.
		while (index.incrementAndGet() < sourceChars.length && (currentChar = sourceChars[index.get()]) != array_end) {
			;
		}
		String arrayIndex = new String(ArrayUtils.subarray(sourceChars, start, index.get()));
		if (currentChar == array_end) {
			index.incrementAndGet();
		}
		return new Path(arrayIndex, PathType.ARRAY);
	}

	// 读取字符，直到遇到特殊字符
	private Path buildStringPath(final char[] sourceChars, AtomicInteger index) {
		int start = index.get();
		// The first character is taken unchecked, so each call advances at least one position even
		// on a special character, and the loop in explainPattern ends.
		while (index.incrementAndGet() < sourceChars.length && !important_chars.contains(sourceChars[index.get()])) {
			;
		}
		String key = new String(ArrayUtils.subarray(sourceChars, start, index.get()));
		return new Path(key, PathType.String);
	}

	@SuppressWarnings("All")
	class Path {
		String value;
		PathType type;
		List<List<Path>> subPath;

		public Path(String value, PathType type) {
			this.value = value;
			this.type = type;
		}
	}

	@SuppressWarnings("All")
	enum PathType {
		// 暂时表达int[int] 中括号内作为值、暂时把表达式全部视为字符串
		String, ARRAY, OBJECT
	}

	/**
	 * Applies to later lookups; the counter resets at each public getter call.
	 */
	public void setMaxRecursionCount(int maxRecursionCount) {
		this.maxRecursionCount = maxRecursionCount;
	}
}
