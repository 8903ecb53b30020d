/*
 * Turns a JSON scheduling description into an FMSGeneTool (a DeviceManager plus a list of
 * missions), and writes such a tool back out as JSON. readConfig registers all devices first, from
 * "resource" counts and "resource-exists" entries, because each process operation is then resolved
 * against the device array by type. Optional "wstime"/"dttime" matrices go to the device manager,
 * and "record"/"record-offset" restore earlier task records onto the tool. saveConfig writes each
 * FMSProcess through ProcessArraySerializer so operations appear by resource type rather than by
 * device index.
 */
package cc.c3q.algo.evolve.fms.svc;

import cc.c3q.algo.evolve.fms.bean.FMSMission;
import cc.c3q.algo.evolve.fms.bean.FMSOperation;
import cc.c3q.algo.evolve.fms.bean.FMSOrder;
import cc.c3q.algo.evolve.fms.bean.FMSProcess;
import cc.c3q.algo.evolve.fms.bean.FMSResource;
import cc.c3q.algo.evolve.fms.bean.FMSTasktable;
import cc.c3q.algo.evolve.fms.tool.Tool;
import cc.c3q.json.jackson.JsonFormatException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FMSJsonConfig {

	/**
	 * Passed to the DeviceManager constructor on every readConfig call, so changing it affects all
	 * later parses.
	 */
	public static boolean useInsert = true;
		
	public static FMSGeneTool readConfig(String jsonText, int workmode) throws JsonFormatException, IllegalArgumentException {
		JsonNode json = Tool.toNode(jsonText);
		// -1 means take the mode from the JSON "type" field, falling back to 2 when that field is
		// absent.
		if(workmode == -1) workmode = json.path("type").asInt(2);
		
		DeviceManager dm = new DeviceManager(useInsert);

		JsonNode resource = json.path("resource");
		if(resource.isObject()) {
			for(Iterator<Map.Entry<String, JsonNode>> fields = resource.fields(); fields.hasNext(); ){
				Map.Entry<String, JsonNode> entry = fields.next();
				String name = entry.getKey();
				JsonNode value = entry.getValue();
				// Array form is [count, delay, workshop, workpower, freepower], and only count is
				// required; for example "lathe": [2, 5] adds devices "lathe:1" and "lathe:2" of
				// type "lathe" with delay 5.
				if(value.isArray()) {
					int num = value.required(0).asInt();
					long delay = value.path(1).asLong(0);
					int workshop = value.path(2).asInt(0);
					double workpower = value.path(3).asDouble(0);
					double freepower = value.path(4).asDouble(0);
					for(int i = 1; i <= num; i++) {
						dm.addDevice(new FMSResource(name + ":" + i, name, delay, workshop, workpower, freepower));
					}
				}
				else {
					// Plain form gives only a count; a value asInt cannot read as a number yields
					// 0 and adds no devices.
					int num = value.asInt();
					for(int i = 1; i <= num; i++) {
						dm.addDevice(new FMSResource(name + ":" + i, name));
					}
				}
			}
		}
		// Each entry is [type, name, delay, workshop, workpower, freepower]; the name is kept as
		// given rather than numbered, which lets snapshot output name specific busy devices.
		JsonNode resource_exists = json.path("resource-exists");
		if(resource_exists.isArray()) {
			for(Iterator<JsonNode> arr = resource_exists.elements(); arr.hasNext(); ) {
				JsonNode node = arr.next();
				String type = node.required(0).asText();
				String name = node.required(1).asText();
				long delay = node.path(2).asLong(0);
				int workshop = node.path(3).asInt(0);
				double workpower = node.path(4).asDouble(0);
				double freepower = node.path(5).asDouble(0);
				dm.addDevice(new FMSResource(name, type, delay, workshop, workpower, freepower));
			}
		}
		
		// "missions" and, below, "orders", "product" and "processes" are required; Jackson's
		// required throws when they are missing.
		JsonNode missions = json.required("missions");
		List<FMSMission> ms = new ArrayList<FMSMission>(missions.size());
		for(int i = 0; i < missions.size(); i++) {
			JsonNode mission = missions.required(i);
			FMSMission m = new FMSMission();
			// A mission's "type" becomes its level (default 1) and "expect" defaults to 1000000.
			m.level = mission.path("type").asInt(1);
			m.expect = mission.path("expect").asLong(1000000L);
			m.name = mission.path("name").asText("<noname>");
			
			JsonNode orders = mission.required("orders");
			m.orders = new ArrayList<FMSOrder>(orders.size());
			for(int j = 0; j < orders.size(); j++){
				JsonNode order = orders.required(j);
				FMSOrder o = new FMSOrder();
				o.count = order.path("count").asInt(1);
				o.product = order.required("product").asText();
				
				// Optional entries [step, name, delay] describing parts already partly processed.
				JsonNode exists = order.path("exists");
				if(exists.isArray()) {
					o.exists = new ArrayList<FMSOrder.Exist>(exists.size());
					for(Iterator<JsonNode> arr = exists.elements(); arr.hasNext(); ) {
						JsonNode node = arr.next();
						int step = node.required(0).asInt();
						String name = node.required(1).asText();
						long delay = node.path(2).asLong(0);
						o.exists.add(new FMSOrder.Exist(step, name, delay));
					}
				}
				
				JsonNode processes = order.required("processes");
				o.processes = new ArrayList<FMSProcess>(processes.size());
				for(int k = 0; k < processes.size(); k++) {
					FMSProcess p = new FMSProcess();
					p.operations = new ArrayList<FMSOperation>();
					// Each process is an object mapping a device type to a time, and one operation
					// is added per device of that type, holding that device's index c in the
					// array. For example {"lathe": 30} with two lathes at indices 0 and 1 yields
					// operations (0,30) and (1,30).
					JsonNode operations = processes.required(k);
					for(Iterator<Map.Entry<String, JsonNode>> operations_fields = operations.fields(); operations_fields.hasNext(); ) {
						Map.Entry<String, JsonNode> entry = operations_fields.next();
						String device = entry.getKey();
						long time = entry.getValue().asLong();
						int clen = p.operations.size();
						FMSResource[] devices = dm.getDevice();
						for(int c = 0; c < devices.length; c++) {
							if(devices[c].type.equals(device)) {
								p.operations.add(new FMSOperation(c, time));
							}
						}
						// The size is unchanged only when no device has this type; the message
						// numbers processes from 1.
						if(p.operations.size() == clen) {
							String msg = device + " required by "+o.product+" on process "+(k + 1)+" is not defined";							
							throw new IllegalArgumentException(msg);
						}
					}
					o.processes.add(p);
				}
				
				m.orders.add(o);
			}
			ms.add(m);
		}
		
		JsonNode wstimeNode = json.path("wstime");
		JsonNode dttimeNode = json.path("dttime");
		// Both matrices must be arrays, or neither is applied; rows are read with their own
		// lengths, so ragged rows pass through unchanged.
		if(wstimeNode.isArray() && dttimeNode.isArray()) {
			long ws[][] = new long[wstimeNode.size()][];
			for(int i = 0; i < ws.length; i++) {
				JsonNode row = wstimeNode.required(i);
				long[] arr = new long[row.size()];
				for(int j = 0; j < arr.length; j++) {
					arr[j] = row.required(j).asLong();
				}
				ws[i] = arr;
			}
			long dt[][] = new long[dttimeNode.size()][];
			for(int i = 0; i < dt.length; i++) {
				JsonNode row = dttimeNode.required(i);
				long[] arr = new long[row.size()];
				for(int j = 0; j < arr.length; j++) {
					arr[j] = row.required(j).asLong();
				}
				dt[i] = arr;
			}
			dm.setDeliverTime(dt, ws);
		}
		
		FMSGeneTool geneTool = new FMSGeneTool(dm, ms);
		// Absolute time base for this configuration, default 0; FMSSnapshot adds it to task times.
		geneTool.offset = json.path("record-offset").asLong(0);
		JsonNode record = json.path("record");
		if(record.isArray()) {
			geneTool.record = Tool.jf.toList(record, FMSTasktable.class);
		}
		return geneTool;
	}
	/**
	 * Reads the work mode from the JSON itself.
	 */
	public static FMSGeneTool readConfig(String jsonText) throws JsonFormatException {
		return readConfig(jsonText, -1);
	}
	
	public static FMSGeneTool readConfig(String filePath, String encoding) throws IOException {
		File file = new File(filePath);
		// Buffer sized from the file length, then decoded with the named charset.
		byte[] filecontent = new byte[(int)file.length()];
		try(FileInputStream in = new FileInputStream(file)) {
			in.read(filecontent);
		}
		return readConfig(new String(filecontent, encoding));
	}
	
	/**
	 * The output keys ("workshop", "deliver", "device", "mission") differ from the keys readConfig
	 * reads, and HashMap gives them no fixed order.
	 */
	public static String saveConfig(FMSGeneTool geneTool) {
		DeviceManager dm = geneTool.deviceManager;
		FMSResource[] device = dm.getDevice();
		long[][] dt = dm.getDT();
		long[][] ws = dm.getWS();
		HashMap<String, Object> json = new HashMap<String, Object>();
		json.put("workshop", ws);
		json.put("deliver", dt);
		json.put("device", device);
		json.put("mission", geneTool.missions);
		
		ObjectMapper mapper = new ObjectMapper();
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		SimpleModule module = new SimpleModule();
		// Replaces the default bean serialization of FMSProcess so operation device indices become
		// type names.
		module.addSerializer(FMSProcess.class, new ProcessArraySerializer(dm));
		mapper.registerModule(module);
		
	    try {
			return mapper.writeValueAsString(json);
		} catch (JsonProcessingException e) {
			// JsonFormatException is thrown here without a throws clause, so it is unchecked.
			throw new JsonFormatException(e);
		}
	}
	
	/**
	 * Writes a process as [{"resource": type, "time": t}, ...], one entry per operation, so a type
	 * backed by several devices appears once per device.
	 */
	public static class ProcessArraySerializer extends JsonSerializer<FMSProcess> {
		public final DeviceManager dm;	
		public ProcessArraySerializer(DeviceManager dm) {
			this.dm = dm;
		}
		@Override public void serialize(FMSProcess value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			gen.writeStartArray();
			for(FMSOperation op: value.operations) {
				String type = dm.getDevice(op.i_device).type;
				gen.writeStartObject();
				gen.writeStringField("resource", type);
				gen.writeNumberField("time", op.time);
				gen.writeEndObject();
			}
			gen.writeEndArray();
		}
	}
	/**
	 * Writes a process as {type: time, ...}, the shape readConfig parses; a type backed by several
	 * devices is written once per operation under the same field name.
	 */
	public static class ProcessSerializer extends JsonSerializer<FMSProcess> {
		public final DeviceManager dm;	
		public ProcessSerializer(DeviceManager dm) {
			this.dm = dm;
		}
		@Override public void serialize(FMSProcess value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			gen.writeStartObject();
			for(FMSOperation op: value.operations) {
				String type = dm.getDevice(op.i_device).type;
				gen.writeNumberField(type, op.time);
			}
			gen.writeEndObject();
		}
	}
}
