package cc.c3q.algo.evolve.fms.svc;

import cc.c3q.algo.evolve.fms.bean.FMSMission;
import cc.c3q.algo.evolve.fms.bean.FMSOrder;
import cc.c3q.algo.evolve.fms.bean.FMSTasktable;
import cc.c3q.algo.evolve.fms.genesvc.FixedShortGeneImpl;
import cc.c3q.algo.evolve.fms.genesvc2.NFixedShortGene;
import cc.c3q.thread.queue.QueueManager;
import cc.c3q.thread.queue.ThreadQueueBuffer;

import java.util.List;

import org.jgap.Configuration;
import org.jgap.Gene;
import org.jgap.IChromosome;
import org.jgap.InvalidConfigurationException;

/**
 * 排产问题：设备、任务及其零件，默认（EDF）基因，以及计算用的线程
 */
public class FMSGeneTool {
	public final DeviceManager deviceManager;
	public final List<FMSMission> missions;
	public final PartManager partManager;
	/** Absolute time of this problem's time 0; the record's times already include it. */
	public long offset = 0;
	/** Tasks started before this problem's time 0. */
	public List<FMSTasktable> record = null;
	/** The workers of the fitness, sort and operator jobs; end them with destroy(). */
	public final QueueManager<ThreadQueueBuffer> threadManager;
	
	public FMSGeneTool(DeviceManager deviceManager, List<FMSMission> missions) {
		this.deviceManager = deviceManager;
		this.missions = missions;
		this.partManager = new PartManager(missions);
		this.threadManager = new QueueManager<ThreadQueueBuffer>();
		// A new manager has no active worker and is paused.
		this.threadManager.setActiveThreadNum();
		this.threadManager.setPause(false);
	}
	
	public FMSOrder getPartInfo(int i_part) {
		return partManager.getPartInfo(i_part);
	}
	
	/**
	 * 所有零件的默认基因，按 EDF 排列
	 */
	public FixedShortGeneImpl getDefaultGenes(Configuration conf) throws InvalidConfigurationException {
		PartTimetable ptb = new PartTimetable(partManager, deviceManager);
		// Both flags: every part's remaining processes.
		return generateGene(conf, ptb, remainingProcesses(true, true));
	}
	
	/**
	 * 重要及紧急（级别 2、3）零件的默认基因
	 */
	public FixedShortGeneImpl getDefault1Genes(Configuration conf) throws InvalidConfigurationException {
		PartTimetable ptb = new PartTimetable(partManager, deviceManager);
		return generateGene(conf, ptb, remainingProcesses(true, false));
	}
	
	/**
	 * 其余零件的默认基因，排在第一个基因之后
	 */
	public FixedShortGeneImpl getDefault2Genes(Configuration conf) throws InvalidConfigurationException {
		PartTimetable ptb = new PartTimetable(partManager, deviceManager);
		// This gene only advances ptb, so the other parts are scheduled after the important ones;
		// it is thrown away.
		generateGene(conf, ptb, remainingProcesses(true, false));
		return generateGene(conf, ptb, remainingProcesses(false, true));
	}
	
	/**
	 * For each part, its processes left; 0 for the important (mission level 2 or 3) parts unless
	 * important is set, and for the others unless others is set.
	 */
	protected int[] remainingProcesses(boolean important, boolean others) {
		int[] counts = new int[partManager.getPartCount()];
		for (int i = 0; i < counts.length; i++) {
			int level = partManager.getPartMission(i).level;
			// Only levels 2 and 3 are important; any other level counts as other.
			if (level == 2 || level == 3 ? important : others) {
				// A started part keeps only its processes from its start step on. Example: 3
				// processes, start 1 → 2 positions.
				counts[i] = getPartInfo(i).processes.size() - partManager.getPartStartProcess(i);
			}
		}
		return counts;
	}
	
	protected FixedShortGeneImpl generateGene(Configuration conf, PartTimetable ptb, int[] counts) throws InvalidConfigurationException {
		int total = 0;
		// Operations fill the first half and part ids the second. Example: counts {2, 2, 2} →
		// total 6, an array of 12.
		for (int c : counts) total += c;
		NFixedShortGene gene = new NFixedShortGene(new NFixedShortGene.NFixedShortGenePool(2 * total, conf));
		fillEDF(ptb, gene.mappingAllele(), 0, counts);
		return gene;
	}
	
	/**
	 * 将染色体的某一基因从 start 起按 EDF 重新排列：之前的基因和该基因前 start 个位置照原样执行
	 * 
	 * @param ptb 计算表
	 * @param chromosome 染色体
	 * @param geneOperateIndex 重排的基因
	 * @param start 重排的起始位置
	 */
	public static void calculateEDFGenes(PartTimetable ptb, IChromosome chromosome, int geneOperateIndex, int start) {
		// Replays from scratch, so the result depends only on the chromosome.
		ptb.reset();
		Gene[] gs = chromosome.getGenes();
		for (int k = 0; k < geneOperateIndex; k++) {
			short[] genes = ((FixedShortGeneImpl) gs[k]).mappingAllele();
			executeGenes(ptb, genes, genes.length / 2);
		}
		short[] genes = ((FixedShortGeneImpl) gs[geneOperateIndex]).mappingAllele();
		int mid = genes.length / 2;
		executeGenes(ptb, genes, start);
		// The same parts as before are refilled, so each keeps its count.
		int[] counts = new int[ptb.manager.getPartCount()];
		for (int i = start; i < mid; i++) {
			counts[genes[i + mid]]++;
		}
		fillEDF(ptb, genes, start, counts);
	}
	
	protected static void executeGenes(PartTimetable ptb, short[] genes, int end) {
		int mid = genes.length / 2;
		for (int i = 0; i < end; i++) {
			ptb.executeOrder(genes[i + mid], genes[i]);
		}
	}
	
	/**
	 * EDF: each position from start takes, among the parts with counts left, the one whose mission
	 * expects it first; on a tie the one whose last process ends first, then the lowest part id. Its
	 * operation is the device that ends it earliest, and it is executed on ptb.
	 */
	protected static void fillEDF(PartTimetable ptb, short[] genes, int start, int[] counts) {
		int mid = genes.length / 2;
		PartManager manager = ptb.manager;
		// counts must add up to exactly mid - start.
		for (int i = start; i < mid; i++) {
			int part = -1;
			for (int p = 0; p < counts.length; p++) {
				if (counts[p] == 0) continue;
				if (part == -1) {
					part = p;
					continue;
				}
				long expect = manager.getPartMission(p).expect;
				long best = manager.getPartMission(part).expect;
				// Comparisons are strict, so a tie keeps the lower part id.
				if (expect < best || expect == best && ptb.getPartEndtime(p) < ptb.getPartEndtime(part)) {
					part = p;
				}
			}
			int operation = ptb.findEarlyEndDevice(part);
			genes[i] = (short) operation;
			genes[i + mid] = (short) part;
			// Executed at once, so the next position sees this part's new end time and the
			// devices' loads.
			ptb.executeOrder(part, operation);
			counts[part]--;
		}
	}
}
