/*
 * Reads JSON request bodies in a reactive server into objects whose class carries @IdDecode,
 * converting marked id fields before binding. readMono joins the body buffers up to a size cap,
 * then decode parses the text into a JSONObject and collects the target class's fields, including
 * inherited ones. decodeEncodedFields replaces each marked value with the Long from decodeId, and
 * the edited JSON is then bound to the class. Nested objects and object elements of arrays or
 * collections are handled by recursion, while maps and nested collections throw
 * UnsupportedOperationException.
 */
package cn.com.talrevex.kjy.base.reactive.convert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.ResolvableType;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.MediaType;
import org.springframework.http.ReactiveHttpInputMessage;
import org.springframework.http.codec.HttpMessageReader;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
public class HttpReader extends IdDecodeBean implements HttpMessageReader<Object> {

    @Override
    public List<MediaType> getReadableMediaTypes() {
        return Collections.singletonList(MediaType.APPLICATION_JSON);
    }

    @Override
    public boolean canRead(ResolvableType elementType, MediaType mediaType) {

        // The media type is ignored; this reader is chosen only when the target class itself is
        // annotated with @IdDecode.
        Annotation annotation = elementType.toClass().getAnnotation(IdDecode.class);

        return Objects.nonNull(annotation);
    }


    /**
     * Byte cap for the joined body, 262144; a larger body makes join signal a
     * DataBufferLimitException instead of a value.
     */
    private int maxInMemorySize = 1024 * 256;

    @Override
    public Mono<Object> readMono(@NotNull ResolvableType elementType,
                                 ReactiveHttpInputMessage inputMessage, @NotNull Map hints) {

        // An IOException in decode yields null, which justOrEmpty turns into an empty Mono.
        return DataBufferUtils.join(inputMessage.getBody(), maxInMemorySize)

                .flatMap(dataBuffer -> Mono.justOrEmpty(decode(dataBuffer,elementType,hints)));


    }

    private Object decode(DataBuffer dataBuffer, ResolvableType elementType, Map hints) {

        try {

            String str = IOUtils.toString(dataBuffer.asInputStream(), "UTF-8");
            // The cast needs the element type to be a plain Class; for a parameterized type
            // getType returns something else and the cast throws.
            Class clazz = (Class) elementType.getType();

            JSONObject jsonObject = JSONObject.parseObject(str);

            List<Field> allFields = getAllFields(clazz);

            decodeEncodedFields(jsonObject, allFields);


            // The edited tree is serialized and parsed again so that fastjson binds the replaced
            // Long values to the field types of clazz.
            return JSONObject.parseObject(jsonObject.toJSONString(), clazz);

        } catch (IOException e) {
            log.error("there is something error when decode request body", e);
            return null;
        } finally {
            // Released in finally so the buffer goes back whether decoding succeeds or throws.
            DataBufferUtils.release(dataBuffer);
        }


    }

    protected List<Field> getAllFields(Class clazz) {

        // A null class or an interface gives an empty list, so no field of it is decoded.
        if (Objects.isNull(clazz) || clazz.isInterface()) {
            return Collections.emptyList();
        }
        List<Field> fieldList = new ArrayList<>();

        // Stops before Object, with subclass fields first: for B extends A the list holds B's
        // declared fields, then A's.
        while (clazz != Object.class) {
            //添加父类所有属性
            fieldList.addAll(new ArrayList<>(Arrays.asList(clazz.getDeclaredFields())));

            clazz = clazz.getSuperclass();
        }

        return fieldList;

    }

    @Override
    public Flux read(ResolvableType elementType, ReactiveHttpInputMessage message, Map hints) {
        // Streaming reads are not supported, and this method returns null instead of a Flux.
        return null;
    }

    private void decodeEncodedFields(JSONObject jsonObject, List<Field> declaredFields) {

        if(Objects.isNull(jsonObject)){
            return;
        }

        for (Field field : declaredFields) {

            IdDecode annotation = field.getAnnotation(IdDecode.class);

            if (Objects.nonNull(annotation)) {

                //primitive or weapper
                if (isPrimitiveOrString(field.getType())) {
                    // The JSON value is read as a string and replaced under the same name by the
                    // decoded Long, whatever the field's declared type.
                    Long id = decodeId(annotation, jsonObject.getString(field.getName()), field.getType(), field.getName());
                    jsonObject.put(field.getName(), id);
                }
                //map
                else if (isMap(field.getType())) {
                    throw new UnsupportedOperationException("不支持map哦。不建议入参使用map接收");
                }

                //array or Collection
                else if (isArray(field.getType())||isCollection(field.getType())) {

                    JSONArray jsonArray = jsonObject.getJSONArray(field.getName());

                    // A missing array is left alone, and so is one whose annotation keeps the
                    // default element type Object, since there is no element class to work with.
                    if (Objects.isNull(jsonArray) || annotation.type() == Object.class) {
                        continue;
                    }
                    //primitive or weapper
                    if (isPrimitiveOrString(annotation.type())) {

                        // Each element is decoded from its string form, but the type passed to
                        // decodeId is the field's array or collection type, not the element type.
                        List<Long> ids = jsonArray.stream().map(value -> decodeId(annotation, value.toString(), field.getType(), field.getName())).collect(Collectors.toList());

                        jsonObject.put(field.getName(), ids);
                    }

                    //nested array, Collection or map
                    else if (isArray(annotation.type())||isCollection(annotation.type())||isMap(annotation.type())) {
                        throw new UnsupportedOperationException("不支持矩阵");
                    }
                    //object
                    else {
                        for (int i=0;i<jsonArray.size();i++) {
                            // Element fields come from annotation.type(), because the generic
                            // element type is not read from the field itself.
                            decodeEncodedFields(jsonArray.getJSONObject(i), getAllFields(annotation.type()));
                        }
                    }

                }
                // object
                else {
                    // Any other marked type is treated as a nested object; a missing member gives
                    // null, which the check at the start of this method turns into a no-op.
                    decodeEncodedFields(jsonObject.getJSONObject(field.getName()), getAllFields(field.getType()));
                }
            }

        }
    }


}
