/*
 * Cuts a schedule at a given time and emits JSON in the input shape readConfig parses, so the
 * remaining work can be planned again. snapshot resets the shared ptb, replays the chromosome
 * through a fresh full timetable and through ptb, and records each task whose full-schedule start
 * falls before the cut. The protected helpers then read ptb's device and part state to list busy
 * devices, count idle devices per type, and rebuild the unfinished orders. Those helpers are only
 * meaningful after snapshot's replay has filled ptb.
 */
package cc.c3q.algo.evolve.fms.svc;

import cc.c3q.algo.evolve.fms.bean.FMSMission;
import cc.c3q.algo.evolve.fms.bean.FMSOperation;
import cc.c3q.algo.evolve.fms.bean.FMSOrder;
import cc.c3q.algo.evolve.fms.bean.FMSProcess;
import cc.c3q.algo.evolve.fms.bean.FMSResource;
import cc.c3q.algo.evolve.fms.bean.FMSTasktable;
import cc.c3q.algo.evolve.fms.genesvc.FixedShortGeneImpl;
import cc.c3q.json.jackson.JsonFormatException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jgap.Gene;
import org.jgap.IChromosome;

public class FMSSnapshot {

	/**
	 * Holds only the operations started before the cut; every helper below reads its state.
	 */
	public final PartTimetable ptb;

	public FMSSnapshot(PartTimetable ptb) {
		this.ptb = ptb;
	}

	/**
	 * time is relative to geneTool.offset; recorded task times are made absolute by adding that
	 * offset.
	 */
	public String snapshot(FMSGeneTool geneTool, IChromosome chromosome, long time) {
		ptb.reset();
		ArrayList<FMSTasktable> started = new ArrayList<FMSTasktable>();
		if(geneTool.record != null) {
			// Earlier records are copied first, so records accumulate across successive cuts.
			for(FMSTasktable tb: geneTool.record) started.add(tb);
		}
		DeviceManager dmanager = ptb.getDeviceManager();
		PartManager manager = ptb.manager;
		boolean[] ended = new boolean[manager.getPartCount()];
		// The whole chromosome is replayed here too, so each task is judged by the start that the
		// full schedule gives it; a task skipped in ptb would otherwise free its device too early.
		PartTimetable whole = new PartTimetable(manager, dmanager);
		
		Gene[] gs = chromosome.getGenes();
		for(int k = 0; k < gs.length; k++) {
			// The first half of the decoded array holds operation choices and the second half part
			// indices, paired by position; for length 6, mid is 3 and the pairs are (0,3), (1,4),
			// (2,5).
			short[] genes = ((FixedShortGeneImpl)gs[k]).mappingAllele();
			int mid = genes.length / 2;
			for(int i = 0; i < mid; i++) {
				int i_part = genes[i + mid];
				int i_operation = genes[i];
				FMSOperation operation = whole.executeOrder(i_part, i_operation);
				long st = whole.getPartEndtime(i_part) - operation.time;
				// After one of a part's operations starts at or after the cut time, that part is
				// skipped; its later operations start later still.
				if(ended[i_part]) continue;
				if(st < time) {
					// Read before executeOrder, so it is the step this operation performs.
					int step = ptb.getPartStep(i_part);
					int index = manager.getPartIndex(i_part);
					String name = "#"+manager.getPartName(i_part);
					FMSOrder order = manager.getPartInfo(i_part);
					int total = order.processes.size();
					operation = ptb.executeOrder(i_part, i_operation);
					// ptb's end time is relative, so the offset is added, and the start is derived
					// back from the duration.
					long endTime = ptb.getPartEndtime(i_part) + geneTool.offset;
					long startTime = endTime - operation.time;
					FMSResource device = dmanager.getDevice(operation.i_device);
					started.add(new FMSTasktable(device.type, "#"+device.name, order, name, index, step, total, startTime, endTime));
				}
				else ended[i_part] = true;
			}
		}

		List<Object[]> usedDevice = getUsedDevice(time);
		Map<String, Integer> notUsedDevice = getNotUsedDevice();
		Collection<FMSMission> missions = getNotStartedOrders(time);
		
		HashMap<String, Object> json = new HashMap<String, Object>();
		json.put("resource", notUsedDevice);
		json.put("resource-exists", usedDevice);
		json.put("missions", missions);
		json.put("record", started);
		// The cut time, made absolute, becomes the next offset; delays and expect values below are
		// relative to it.
		json.put("record-offset", geneTool.offset + time);

		ObjectMapper mapper = new ObjectMapper();
		SimpleModule module = new SimpleModule();
		module.addSerializer(FMSOrder.Exist.class, new OrderExistSerializer());
		// These serializers give processes the {type: time} form and Exist entries the [step,
		// name, delay] form that readConfig reads.
		module.addSerializer(FMSProcess.class, new OperationSerializer(dmanager));
		mapper.registerModule(module);
		
	    try {
			return mapper.writeValueAsString(json);
		} catch (JsonProcessingException e) {
			throw new JsonFormatException(e);
		}
	}

	/**
	 * Devices with a nonzero end time in ptb took work before the cut; each becomes [type,
	 * "#name", delay] with delay = end - time clamped at 0, e.g. end 120 at time 100 gives 20 and
	 * end 80 gives 0.
	 */
	protected List<Object[]> getUsedDevice(long time) {
		ArrayList<Object[]> ret = new ArrayList<Object[]>();
		DeviceManager dmanager = ptb.getDeviceManager();
		FMSResource[] devices = dmanager.getDevice();
		for(int i = 0; i < devices.length; i++) {
			long deviceEndtime = ptb.getDeviceEndtime(i);
			if(0L != deviceEndtime) {
				String name = "#"+devices[i].name;
				String type = devices[i].type;
				long delay = deviceEndtime - time;
				if(delay < 0) delay = 0L;
				ret.add(new Object[] {type, name, Long.valueOf(delay)});
			}
		}
		return ret;
	}
	/**
	 * Counts per type the devices with no work in ptb; readConfig expands each count back into
	 * "type:1", "type:2", ..., so the original device names are not kept.
	 */
	protected Map<String, Integer> getNotUsedDevice() {
		HashMap<String, Integer> ret = new HashMap<String, Integer>();
		DeviceManager dmanager = ptb.getDeviceManager();
		FMSResource[] devices = dmanager.getDevice();
		for(int i = 0; i < devices.length; i++) {
			if(0L == ptb.getDeviceEndtime(i)) {
				String type = devices[i].type;
				Integer num = ret.get(type);
				if(num == null) num = Integer.valueOf(0);
				ret.put(devices[i].type, num + 1);
			}
		}
		return ret;
	}
	
	/**
	 * Maps each original order and mission to one copy and groups the parts that have processes
	 * left under those copies.
	 */
	protected Collection<FMSMission> getNotStartedOrders(long time) {
		HashMap<FMSMission, FMSMission> missions = new HashMap<FMSMission, FMSMission>();
		HashMap<FMSOrder, FMSOrder> orders = new HashMap<FMSOrder, FMSOrder>();

		PartManager manager = ptb.manager;
		int partCount = manager.getPartCount();
		for(int i = 0; i < partCount; i++) {
			int step = ptb.getPartStep(i);
			FMSOrder order = manager.getPartInfo(i);
			// Parts whose step has reached the process count are finished and dropped.
			if(step < order.processes.size()) {
				FMSOrder o = orders.get(order);
				if(o == null) {
					// Starts at count 0 with no exists and shares the original processes list.
					o = new FMSOrder(0, null, order.product, order.processes);
					orders.put(order, o);
					FMSMission mission = manager.getPartMission(i);
					FMSMission m = missions.get(mission);
					if( m == null) {
						// Expect is moved back by the cut so it stays relative to the new offset.
						m = new FMSMission(mission.name, mission.level, mission.expect - time, new ArrayList<FMSOrder>());
						missions.put(mission, m);
					}
					m.orders.add(o);
				}
				// Parts not yet started only raise the count; started parts become Exist entries,
				// e.g. step 2 with end time 130 at cut 100 gives [2, "#name", 30].
				if(step == 0) o.count++;
				else {
					String partName = manager.getPartName(i);
					long delay = ptb.getPartEndtime(i) - time;
					if(delay < 0) delay = 0L;
					if(o.exists == null) o.exists = new ArrayList<FMSOrder.Exist>();
					o.exists.add(new FMSOrder.Exist(step, "#"+partName, delay));
				}
			}
		}
		
		return missions.values();
	}
	
	/**
	 * Same {type: time} output as FMSJsonConfig.ProcessSerializer.
	 */
	public static class OperationSerializer extends JsonSerializer<FMSProcess> {
		public final DeviceManager dm;
		public OperationSerializer(DeviceManager dm) {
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
	/**
	 * Emits an Exist as the positional array readConfig's "exists" parsing expects.
	 */
	public static class OrderExistSerializer extends JsonSerializer<FMSOrder.Exist> {
		@Override public void serialize(FMSOrder.Exist value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			gen.writeStartArray();
			gen.writeObject(value.step);
			gen.writeObject(value.name);
			gen.writeObject(value.delay);
			gen.writeEndArray();
		}
	}
	
}
