/*
 * Collects operating-system and hardware details through OSHI into nested maps and lists, then
 * turns them into JSON. getAll builds one SystemInfo and hands it to both getOS and getHardWare,
 * whose maps become the "os" and "hardware" entries; getHardWare calls getDisks and getNetworks
 * for per-device lists. Several values are library objects stored as they are, so their JSON shape
 * comes from how Jackson serializes them.
 */
package cc.c3q.info.osinfo;

import cc.c3q.json.jackson.JsonFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oshi.SystemInfo;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.software.os.OperatingSystem;

public class SysInfo {
	/**
	 * Serializes the getAll result with a fresh default JsonFormat, so field names come out
	 * quoted.
	 */
	public static String jsonAll() {
		JsonFormat jf = new JsonFormat();
		return jf.toJson(getAll());
	}
	
	public static HashMap<String, Object> getAll() {
		HashMap<String, Object> map = new HashMap<>();
		
		SystemInfo systemInfo = new SystemInfo();
		map.put("os", getOS(systemInfo));
		map.put("hardware", getHardWare(systemInfo));
		
		return map;
	}
    
	public static HashMap<String, Object> getOS(SystemInfo systemInfo) {
        HashMap<String, Object> map = new HashMap<>();
        OperatingSystem os = systemInfo.getOperatingSystem();
        map.put("name", os.toString());
        map.put("family", os.getFamily());
        map.put("bit", os.getBitness());
        map.put("network", os.getNetworkParams());
        map.put("session", os.getSessions());
        return map;
    }
	
	public static HashMap<String, Object> getHardWare(SystemInfo systemInfo) {
        HashMap<String, Object> map = new HashMap<>();
        HardwareAbstractionLayer hal = systemInfo.getHardware();
        // The processor is stored as its toString text, unlike the graphics cards, computer system
        // and memory entries below, which stay objects.
        map.put("cpu", hal.getProcessor().toString());
        
        map.put("gpu", hal.getGraphicsCards());
        
        map.put("computer", hal.getComputerSystem());
        
        map.put("memory", hal.getMemory().getPhysicalMemory());
        
        map.put("disk", getDisks(hal));
        
        map.put("network", getNetworks(hal));
        
        return map;
    }
	
    public static ArrayList<Object> getDisks(HardwareAbstractionLayer hal) {
    	List<HWDiskStore> diskStores = hal.getDiskStores();
    	// Presized to the store count; each disk contributes only its model and serial, as
    	// strings.
    	ArrayList<Object> arr = new ArrayList<>(diskStores.size());
    	for (HWDiskStore diskStore : diskStores) {
    		HashMap<String, String> map = new HashMap<>();
    		map.put("model", diskStore.getModel());
    		map.put("serial", diskStore.getSerial());
    		arr.add(map);
    	}
    	return arr;
    }
    
    public static ArrayList<Object> getNetworks(HardwareAbstractionLayer hal) {
    	// The false argument asks OSHI to leave out local interfaces; each remaining one yields
    	// its display name, MAC address and its IPv4 and IPv6 address arrays.
    	List<NetworkIF> networks = hal.getNetworkIFs(false);
    	ArrayList<Object> arr = new ArrayList<>(networks.size());
    	for (NetworkIF network : networks) {
    		HashMap<String, Object> map = new HashMap<>();
    		map.put("display", network.getDisplayName());
    		map.put("macaddr", network.getMacaddr());
    		map.put("ipv4addr", network.getIPv4addr());
    		map.put("ipv6addr", network.getIPv6addr());
    		arr.add(map);
    	}
    	return arr;
    }
}
