package cc.c3q.algo.evolve.fms.genesvc;

import org.jgap.impl.GABreeder;

/**
 * The scheduler's breeder: operators, then the bulk fitness over parents and children, then the
 * natural selectors.
 */
public class FMSGABreeder extends GABreeder {
	/**
	 * Adds no member; the breeding is GABreeder's own.
	 */
	private static final long serialVersionUID = 6811428394052347312L;
}
