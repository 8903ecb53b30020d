/*
 * Wraps one Jackson ObjectMapper to turn JSON text or trees into arrays, lists, maps, beans and
 * trees, and objects back into JSON text or streams. Every overload funnels to the shared mapper,
 * and Jackson's processing errors are rethrown as JsonFormatException. applyExtends and
 * noFieldNames change that mapper in place, so they affect every later call on the same instance.
 * toBeanWithCheck first parses to a tree, checks it against the target class's public fields, then
 * binds from that tree.
 */
package cc.c3q.json.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.ArrayType;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked","rawtypes"})
public class JsonFormat {
	// Public, so callers can configure it further; such changes apply to every method here.
	public final ObjectMapper mapper;
	
	public JsonFormat() {
		mapper = new ObjectMapper();
		// JSON keys with no matching property are ignored when binding beans instead of failing.
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	}
	
	public void applyExtends() {
		// Loosens parsing so unquoted field names and single-quoted strings are accepted.
		mapper.enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES);
		mapper.enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);
	}
	
	public void noFieldNames() {
		// Writes field names without quotes, which standard JSON parsers reject unless they relax
		// the same rule.
		mapper.disable(JsonGenerator.Feature.QUOTE_FIELD_NAMES);
	}
	
	// These build Jackson type descriptors so containers keep their element types; for example cls
	// String.class gives the type of String[].
	protected ArrayType constructType(Class<?> cls) {
		return mapper.getTypeFactory().constructArrayType(cls);
	}
	
	protected CollectionType constructType(Class<? extends Collection> c, Class<?> cls) {
		return mapper.getTypeFactory().constructCollectionType(c, cls);
	}
	
	protected MapType constructType(Class<? extends Map> m, Class<?> k, Class<?> v) {
		return mapper.getTypeFactory().constructMapType(m, k, v);
	}
	
	public Object[] toArray(String jsonText) throws JsonFormatException { 
		return toArray(jsonText, Object.class); 
	}
	 
	public <T> T[] toArray(String jsonText, Class<?> cls) throws JsonFormatException {
		try {
			return mapper.readValue(jsonText, constructType(cls));
		} catch (JsonProcessingException e) {
			throw new JsonFormatException(e);
		}
	}
	
	public List<Object> toList(String jsonText) throws JsonFormatException {
		return toList(jsonText, Object.class);
	}
	
	public <T> List<T> toList(String jsonText, Class<?> cls) throws JsonFormatException {
		try {
			return mapper.readValue(jsonText, constructType(List.class, cls));
		} catch (JsonProcessingException e) {
			throw new JsonFormatException(e);
		}
	}
	
	public <T> List<T> toList(JsonNode node, Class<?> cls) throws JsonFormatException {
		try {
			// traverse opens a parser over the already built tree, so no text is reparsed; that
			// read can raise any IOException, hence the wider catch.
			return mapper.readValue(node.traverse(), constructType(List.class, cls));
		} catch (IOException e) {
			throw new JsonFormatException(e);
		}
	}
	
	public Map<String,Object> toMap(String jsonText) throws JsonFormatException {
		return toMap(jsonText, String.class, Object.class); 
	}
	
	public <V> Map<String,V> toMap(String jsonText, Class<?> v) throws JsonFormatException  {
		return toMap(jsonText, String.class, v); 
	}
	
	public <K,V> Map<K,V> toMap(String jsonText, Class<?> k, Class<?> v) throws JsonFormatException  {
		try {
			return mapper.readValue(jsonText, constructType(Map.class, k, v));
		} catch (JsonProcessingException e) {
			throw new JsonFormatException(e);
		}
	}
	
	public <K,V> Map<K,V> toMap(JsonNode node, Class<?> k, Class<?> v) throws JsonFormatException {
		try {
			return mapper.readValue(node.traverse(), constructType(Map.class, k, v));
		} catch (IOException e) {
			throw new JsonFormatException(e);
		}
	}
	
	public <T> T toBeanWithCheck(String jsonText, Class<T> cls) throws JsonFormatAbsentException, JsonFormatException {
		return toBean(toNode(jsonText, cls), cls);
	}
	
	public <T> T toBean(String jsonText, Class<T> cls) throws JsonFormatException {
		try {
			return mapper.readValue(jsonText, cls);
		} catch (JsonProcessingException e) {
			throw new JsonFormatException(e);
		}
	}
	
	public <T> T toBean(JsonNode node, Class<T> cls) throws JsonFormatException {
		try {
			return mapper.readValue(node.traverse(), cls);
		} catch (IOException e) {
			throw new JsonFormatException(e);
		}
	}
	
	public String checkNode(JsonNode node, Class<?> cls) {
		// Only public fields, inherited ones included, are checked, and the first one missing from
		// the node is returned. For a class with public fields a and b and the JSON {"a":1}, the
		// result is "b"; null means every field is present.
		for (Field field : cls.getFields()) {
			String name = field.getName();
			if (!node.has(name)) return name;
		}
		return null;
	}
	
	public JsonNode toNode(String jsonText) throws JsonFormatException {
		try {
			return mapper.readTree(jsonText);
		}  catch (JsonProcessingException e) {
			throw new JsonFormatException(e);
		}
	}
	
	public JsonNode toNode(String jsonText, Class<?> cls) {
		return toNode(jsonText, cls, true);
	}
	
	public JsonNode toNode(String jsonText, Class<?> cls, boolean exception) throws JsonFormatAbsentException, JsonFormatException {
		JsonNode node = toNode(jsonText);
		String name = checkNode(node, cls);
		// When exception is false a missing field yields null instead of an exception, so callers
		// must check the result.
		if (name != null) {
			if (exception) {
				throw new JsonFormatAbsentException(name);
			} else {
				return null;
			}
		}
		return node;
	}
	
	public String toJson(Object obj) throws JsonFormatException {
		try {
			return mapper.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			throw new JsonFormatException(e);
		}
	}
	
	public void toJson(Object obj, OutputStream out) throws JsonFormatException, IOException {
		try {
			// JsonProcessingException is a subclass of IOException, so only processing errors are
			// wrapped here; other stream failures reach the caller unchanged.
			mapper.writeValue(out, obj);
		} catch (JsonProcessingException e) {
			throw new JsonFormatException(e);
		} 
	}
}
