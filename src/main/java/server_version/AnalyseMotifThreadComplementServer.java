/*
 * Takes one set of motifs and scans the annotated proteins for peptides that could encode them.
 * For each peptide hit it reads the genome bases underneath, to tell real motif sites from merely
 * possible ones, and counts real sites per gene, split into coding/template and leading/lagging.
 * run works through fixed stages in order: the site scan fills per-gene counters and probability
 * lists, the per-gene stage turns them into expected counts and z-scores, codon usage of strongly
 * over- and under-represented genes is compared with random gene draws, sliding-window z-scores
 * are drawn as coloured rings on a circular genome map, and permutation tests for strand, ori/ter,
 * replichore and subset bias close the run. Files go under localOut and motifPosOut, named by
 * species and the joined motifs, while summary lines go to a writer shared through the lock. The
 * static helpers below do colour scaling, flood filling, text measuring and the spreading of
 * labels around the ring.
 */
package server_version;

import accessories.Sort;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;

import javax.imageio.ImageIO;

import suffixtree.Suffixtree;

/**
 * All work happens in run; the constructor only stores references, so the arrays, maps, suffix
 * tree and writers are shared with the caller rather than copied.
 */
public class AnalyseMotifThreadComplementServer extends Thread {
	Lock lock;
	/**
	 * Per gene: [0] 0-based first base and [1] 0-based last base, both inclusive in sequence
	 * (length is [1]-[0]+1), [2] strand, 1 forward and any other value handled as reverse, [3] 1
	 * or -1, which together with the strand decides whether a hit counts as leading or lagging.
	 */
	int[][] genePos;
	String[] geneNames;
	/**
	 * May hold empty strings; the annotated map then falls back to the entry in geneNames.
	 */
	String[] geneNamesFamiliar;
	String[] geneFunction;
	char[] alpha;
	HashMap<String, HashSet<String>> aa2triplets;
	HashMap<String, String> triplet2aa;
	HashMap<Character, char[]> symbol2Nuc;
	HashMap<String, Double> tripletFreq;
	/**
	 * Queried with a peptide string; getPositions gives its start positions in the same protein
	 * coordinate space as protSeqPos, or null when it does not occur.
	 */
	Suffixtree protTree;
	/**
	 * Directory for the per-gene table and the codon usage table; like motifPosOut it must already
	 * exist, since FileWriter does not create directories.
	 */
	File localOut;
	/**
	 * Directory for the site table, the sliding-window z-score table and the PNG maps.
	 */
	File motifPosOut;
	/**
	 * Whole genome as one string, indexed 0-based by the values in genePos; reverse-strand genes
	 * are read through reverseComplement with symbol2RC.
	 */
	String sequence;
	int[][] annotatedProt;
	/**
	 * Per gene: first and last protein-space position of its product, used to turn a tree hit into
	 * an amino-acid offset, e.g. hit 1050 in a protein starting at 1000 is offset 50, i.e. 150
	 * bases into the gene.
	 */
	int[][] protSeqPos;
	/**
	 * Motif strings analysed together; must hold at least one entry since mot[0] is read
	 * unguarded, and all of them joined by '_' name every output file.
	 */
	String[] mot;
	int genomeSize;
	/**
	 * Base positions of the origin and terminus on the circular genome; every angle on the maps is
	 * measured from oriBases, which is drawn at the top.
	 */
	int oriBases;
	int terBases;
	String species;
	/**
	 * Summary writer shared with other holders of lock; every write to it here sits between
	 * lock.lock() and lock.unlock().
	 */
	BufferedWriter bwrExpMot;
	HashMap<Character, Character> symbol2RC;
	/**
	 * Indices of the genes written to the per-gene table and used by the window scores and the
	 * bias tests; codon usage and the annotated map use all genes.
	 */
	int[] subset;
	/**
	 * Number of rings drawn; ring n uses a window of n*windowSizeIncrement bases, binned in
	 * windowStepSize-base steps.
	 */
	int nWindows;
	int windowStepSize;
	int windowSizeIncrement;
	/**
	 * When true, the maps get oriC and ter marks besides the coordinate ticks.
	 */
	boolean showOri;
	
	public AnalyseMotifThreadComplementServer(Lock lock, String[] geneNames, String[] geneNamesFamiliar, String[] geneFunction, int[][] genePos, char[] alpha,
			HashMap<String, HashSet<String>> aa2triplets, HashMap<String, String> triplet2aa, HashMap<Character, char[]> symbol2Nuc,
			HashMap<String, Double> tripletFreq, Suffixtree protTree, int[][] annotatedProt, int[][] protSeqPos, File localOut,
			File motifPosOut, String sequence, String[] mot, int genomeSize, int oriBases, int terBases, String species,
			BufferedWriter bwrExpMot, HashMap<Character, Character> symbol2RC, int[] subset, int nWindows, int windowSizeIncrement, int windowStepSize, boolean showOri) {
		this.lock = lock;
		this.geneNames = geneNames;
		this.geneNamesFamiliar = geneNamesFamiliar;
		this.geneFunction = geneFunction;
		this.genePos = genePos;
		this.alpha = alpha;
		this.aa2triplets = aa2triplets;
		this.triplet2aa = triplet2aa;
		this.symbol2Nuc = symbol2Nuc;
		this.tripletFreq = tripletFreq;
		this.protTree = protTree;
		this.annotatedProt = annotatedProt;
		this.protSeqPos = protSeqPos;
		this.localOut = localOut;
		this.motifPosOut = motifPosOut;
		this.sequence = sequence;
		this.mot = mot;
		this.genomeSize = genomeSize;
		this.oriBases = oriBases;
		this.terBases = terBases;
		this.species = species;
		this.bwrExpMot = bwrExpMot;
		this.symbol2RC = symbol2RC;
		this.subset = subset;
		this.nWindows = nWindows;
		this.windowStepSize = windowStepSize;
		this.windowSizeIncrement = windowSizeIncrement;
		this.showOri = showOri;
	}
	
	/**
	 * Stages share local state: the scan fills the per-gene counters and probability lists, the
	 * per-gene stage derives the z-score arrays from them, and the maps and bias tests read those
	 * arrays, so the stages must keep this order.
	 */
	@Override
	public void run() {
		try {
			//////////////////////////////////////////////////////////////////////
			/// for the spatial distribution plots
			int stepSize = windowStepSize;
			// Origin and terminus as window-bin indices by integer division, e.g. 1,234,567 bases
			// with a 10,000-base step gives bin 123.
			int oriPos = oriBases/stepSize;
			int terPos = terBases/stepSize;
			
			// One more bin than whole steps so a partial tail has its own bin, e.g. 4,000,500
			// bases with 1,000-base steps gives 4,001 bins; an exact multiple still gets the extra
			// bin.
			int nSteps = genomeSize / stepSize + 1;
			// Number of random draws behind every null distribution below (codon usage and the
			// bias tests); freqsUpTmp and freqsDownTmp each hold repeats x 64 doubles.
			int repeats = 10000;
			
			// Hundred percent-bins of where a hit falls along its protein, 0 for the first
			// hundredth up to 99 for the last.
			double[] posQuantilesMotif = new double[100];
			double[] posQuantilesPotMotif = new double[100];
			// True only when every motif equals its own reverse complement; then the maps keep
			// only the 'all' category and the two strand tests report 'not available'.
			boolean isPalindromic = true;
			for (int i = 0; i < mot.length; i++) {
				if (!mot[i].equals(MotifSetAnalysisComplementBatchServer.reverseComplement(mot[i], symbol2RC))) {
					isPalindromic = false;
					break;
				}
			}
			
			// Per-gene counts of real motif sites, in total and by strand category; a site
			// matching both set 0 and set 1 adds to both category pairs but only once to nMotifs.
			int[] nMotifs = new int[genePos.length];
			int[] nMotifsLeading = new int[genePos.length];
			int[] nMotifsLagging = new int[genePos.length];
			int[] nMotifsCoding = new int[genePos.length];
			int[] nMotifsTemplate = new int[genePos.length];
			// Per gene, one negative number per scanned hit that carries no motif: minus the
			// 1-based genome start for forward genes, minus the 1-based offset in the gene for
			// reverse genes.
			LinkedList<Integer>[] motifPos = new LinkedList[genePos.length];
			ArrayList<String>[] potMotifPep = new ArrayList[genePos.length];
			// Filled once per peptide by computePeptide2MotifFreq2; entries [0] and [1] are read
			// as the two strand parts of the motif probability and [2] enters the per-gene
			// probability denominator.
			HashMap<String, double[]> pep2MotifProb = new HashMap<String, double[]>();
			int motifCounts[] = new int[genePos.length];
			int potCounts[] = new int[genePos.length];
			for (int i = 0; i < genePos.length; i++) {
				potMotifPep[i] = new ArrayList<String>();
				motifPos[i] = new LinkedList<Integer>();
			}
			HashMap<String, HashMap<Double, Double>[]> peptide2motifPosProb = new HashMap<String, HashMap<Double, Double>[]>();
			HashMap<String, HashMap<String, HashSet<Double>[]>> potMotifSeq2MotifSeqPos = new HashMap<String, HashMap<String, HashSet<Double>[]>>();
			// motifCodingSequence fills peptide2motifPosProb and potMotifSeq2MotifSeqPos as side
			// effects and returns, per peptide able to encode a motif, two sets of nucleotide
			// strings (index 0 read as coding, 1 as template); the scan reads all three, so this
			// call must come first.
			HashMap<String, HashSet<String>[]> motifAA = MotifSetAnalysisComplementBatchServer.motifCodingSequence(mot, symbol2Nuc, triplet2aa, peptide2motifPosProb, potMotifSeq2MotifSeqPos, symbol2RC);
			// Per gene and side, the doubled gene-relative positions of real motif sites and, in
			// matching order, which motif each one is.
			LinkedList<Integer>[][] geneMotifPositions = new LinkedList[genePos.length][2];
			LinkedList<String>[][] geneMotifs = new LinkedList[genePos.length][2];
			for (int i = 0; i < genePos.length; i++) {
				geneMotifPositions[i][0] = new LinkedList<Integer>();// coding
				geneMotifPositions[i][1] = new LinkedList<Integer>();// template
				geneMotifs[i][0] = new LinkedList<String>();// coding
				geneMotifs[i][1] = new LinkedList<String>();// template
			}
			
			// all potential motifs with probabilities
			LinkedList<double[]>[][] genePotMotifPosProb = new LinkedList[genePos.length][2];
			for (int i = 0; i < genePos.length; i++) {
				genePotMotifPosProb[i][0] = new LinkedList<double[]>();
				genePotMotifPosProb[i][1] = new LinkedList<double[]>();
			}
			
			// Each key of motifAA is one peptide, so the loop visits each peptide once.
			Iterator<String> iterS1 = motifAA.keySet().iterator();
			long startTime = System.currentTimeMillis();
			HashSet<String> allPep = new HashSet<String>();
			
			// Joins the motifs with "_" for file names and row labels, e.g. {"GATC","CCGG"} gives
			// "GATC_CCGG". mot must hold at least one motif.
			String queries = mot[0];
			for (int i = 1; i < mot.length; i++) {
				queries += "_" + mot[i];
			}
			
			// One row per peptide hit that falls inside a gene.
			BufferedWriter bwrPos = new BufferedWriter(new FileWriter(motifPosOut.getAbsolutePath() + "/motif_positions_" + species + "_" + queries + ".txt"));
			bwrPos.write("motif\tstart\tend\tprotein_id\tgene_name\tpot_motif_seq\tmotif_rel_pos");
			bwrPos.newLine();
			
			while (iterS1.hasNext()) {
				String pep = iterS1.next();
				// pos is null when the peptide never occurs; its probability is still computed,
				// and the hit loop below is skipped.
				int[] pos = protTree.getPositions(pep);
				
				HashSet<String>[] aaMotifNucSeqs = motifAA.get(pep);
				
				// allPep keeps the probability computation to at most one run per peptide.
				if (!allPep.contains(pep)) {
					MotifSetAnalysisComplementBatchServer.getAllNucSeqsOfAaSeq(pep, aa2triplets, "", 0);
					pep2MotifProb.put(pep, MotifSetAnalysisComplementBatchServer.computePeptide2MotifFreq2(aaMotifNucSeqs, symbol2RC, genePos, protSeqPos, annotatedProt, pos, sequence, pep));
					allPep.add(pep);
				}
				
				if (pos != null) {
					for (int i = 0; i < pos.length; i++) {
						// Indices of the genes whose protein range holds this position, or null
						// when none does; a row is started only when a gene is found.
						int[] ids = MotifSetAnalysisComplementBatchServer.findGeneLinear(annotatedProt, pos[i]);
						if (ids != null) {
							bwrPos.write(mot[0]);
							for (int m=1; m<mot.length; m++) {
								bwrPos.write("," + mot[m]);
							}
							for (int j = 0; j < ids.length; j++) {
								// Percent position along the protein by integer arithmetic before
								// floor, e.g. protein 1000..1199 (200 aa) and hit 1050 give
								// 100*50/200 = 25; values stay in 0..99 while the hit lies inside
								// the range.
								int relPos = (int) Math.floor(100 * (pos[i] - protSeqPos[ids[j]][0]) / (protSeqPos[ids[j]][1] - protSeqPos[ids[j]][0] + 1));
								posQuantilesPotMotif[relPos]++;
								if (genePos[ids[j]][2] == 1) { // forward
									// Genome bases under the hit on a forward gene: three bases
									// per amino-acid offset from the gene start, pep.length()*3
									// bases long, e.g. gene start 5000, offset 10 and 4 aa give
									// substring(5030, 5042).
									String potMotifSeq = sequence.substring(genePos[ids[j]][0] + (pos[i] - protSeqPos[ids[j]][0]) * 3,
											genePos[ids[j]][0] + (pos[i] - protSeqPos[ids[j]][0]) * 3 + pep.length() * 3);
									// 1-based inclusive coordinates of that stretch, 5031..5042 in
									// the example.
									int start = genePos[ids[j]][0] + (pos[i] - protSeqPos[ids[j]][0]) * 3 + 1;
									int end = start + potMotifSeq.length() - 1;
									bwrPos.write("\t" + start + "\t" + end + "\t" + geneNames[ids[j]] + "\t" + geneNamesFamiliar[ids[j]] + "\t" + potMotifSeq);
									potCounts[ids[j]]++;
									potMotifPep[ids[j]].add(pep);
									
									// make distribution of the motif positions (probability) within the gene, if there were motifs
									Iterator<Double> iterD = peptide2motifPosProb.get(pep)[0].keySet().iterator();
									while (iterD.hasNext()) {
										double pos2 = iterD.next();
										double[] pair = new double[2];
										pair[0] = 2 * ((pos[i] - protSeqPos[ids[j]][0]) * 3 + pos2);
										pair[1] = peptide2motifPosProb.get(pep)[0].get(pos2) * pep2MotifProb.get(pep)[0];
										genePotMotifPosProb[ids[j]][0].add(pair);
									}
									
									iterD = peptide2motifPosProb.get(pep)[1].keySet().iterator();
									while (iterD.hasNext()) {
										double pos2 = iterD.next();
										double[] pair = new double[2];
										pair[0] = 2 * ((pos[i] - protSeqPos[ids[j]][0]) * 3 + pos2);
										pair[1] = peptide2motifPosProb.get(pep)[1].get(pos2) * pep2MotifProb.get(pep)[1];
										genePotMotifPosProb[ids[j]][1].add(pair);
									}
									
									// No real motif: the '-' marker and line break are written
									// only for gene index j == 0, and the negative start records
									// the miss.
									if (!aaMotifNucSeqs[0].contains(potMotifSeq) && !aaMotifNucSeqs[1].contains(potMotifSeq)) { // no motif
										if (j == 0) {
											bwrPos.write("\t-");
											bwrPos.newLine();
										}
										motifPos[ids[j]].add(-start);
									}
									else { // motif
										// Real motif: for each matching set the row gets one
										// bracket per motif, '+' for set 0 and '-' for set 1,
										// listing its in-peptide positions, and each position is
										// also stored doubled for the gene.
										bwrPos.write("\t");
										if (aaMotifNucSeqs[0].contains(potMotifSeq)) {
											int count2 = 0;
											Iterator<String> iterS2 = potMotifSeq2MotifSeqPos.get(potMotifSeq).keySet().iterator();
											while (iterS2.hasNext()) {
												String motif = iterS2.next();
												bwrPos.write("[+" + motif);
												Iterator<Double> iterI2 = potMotifSeq2MotifSeqPos.get(potMotifSeq).get(motif)[0].iterator();
												while (iterI2.hasNext()) {
													double pos1 = iterI2.next();
													geneMotifPositions[ids[j]][0].add((int) (2 * ((pos[i] - protSeqPos[ids[j]][0]) * 3 + pos1)));
													geneMotifs[ids[j]][0].add(motif);
													bwrPos.write("," + pos1);
													count2++;
												}
												bwrPos.write("]");
											}
											// Check only: prints a warning when more real
											// positions were listed than possible positions exist
											// for the peptide; no data changes.
											if (peptide2motifPosProb.get(pep)[0].keySet().size() < count2) {
												System.out.println("less potmotifs than motifs!");
											}
										}
										if (aaMotifNucSeqs[1].contains(potMotifSeq)) {
											int count2 = 0;
											Iterator<String> iterS2 = potMotifSeq2MotifSeqPos.get(potMotifSeq).keySet().iterator();
											while (iterS2.hasNext()) {
												String motif = iterS2.next();
												bwrPos.write("[-" + motif);
												Iterator<Double> iterI2 = potMotifSeq2MotifSeqPos.get(potMotifSeq).get(motif)[1].iterator();
												while (iterI2.hasNext()) {
													double pos1 = iterI2.next();
													geneMotifPositions[ids[j]][1].add((int) (2 * ((pos[i] - protSeqPos[ids[j]][0]) * 3 + pos1)));
													geneMotifs[ids[j]][1].add(motif);
													bwrPos.write("," + pos1);
													count2++;
												}
												bwrPos.write("]");
											}
											if (peptide2motifPosProb.get(pep)[1].keySet().size() < count2) {
												System.out.println("less potmotifs than motifs!");
											}
										}
										bwrPos.newLine();
										// counts
										nMotifs[ids[j]]++;
										if (aaMotifNucSeqs[0].contains(potMotifSeq)) {// coding if fwd
											if (genePos[ids[j]][3] == 1) { // leading
												nMotifsLeading[ids[j]]++;
											}
											else if (genePos[ids[j]][3] == -1) { // lagging
												nMotifsLagging[ids[j]]++;
											}
											nMotifsCoding[ids[j]]++;
										}
										if (aaMotifNucSeqs[1].contains(potMotifSeq)) {// template if fwd
											if (genePos[ids[j]][3] == 1) { // leading
												nMotifsLagging[ids[j]]++;
											}
											else if (genePos[ids[j]][3] == -1){ // lagging
												nMotifsLeading[ids[j]]++;
											}
											nMotifsTemplate[ids[j]]++;
										}
									}
								}
								else { // genePos[ids[j]][2] equals -1 -> rev strand
									// Reverse gene: the hit is counted back from the gene's last
									// base and the stretch is reverse-complemented so it reads in
									// the gene's direction, e.g. end 9000, offset 10 and 4 aa take
									// bases 8959..8970.
									String potMotifSeq = MotifSetAnalysisComplementBatchServer.reverseComplement(sequence.substring(genePos[ids[j]][1]
											- (pos[i] - protSeqPos[ids[j]][0]) * 3 - pep.length() * 3 + 1, genePos[ids[j]][1] - (pos[i] - protSeqPos[ids[j]][0]) * 3 + 1), symbol2RC);
									potMotifPep[ids[j]].add(pep);
									
									// make distribution of the motif positions (probability) within the gene, if there were motifs
									Iterator<Double> iterD = peptide2motifPosProb.get(pep)[0].keySet().iterator();
									while (iterD.hasNext()) {
										double pos2 = iterD.next();
										double[] pair = new double[2];
										pair[0] = 2 * ((pos[i] - protSeqPos[ids[j]][0]) * 3 + pos2);
										pair[1] = peptide2motifPosProb.get(pep)[0].get(pos2) * pep2MotifProb.get(pep)[0];
										genePotMotifPosProb[ids[j]][0].add(pair);
									}
									
									iterD = peptide2motifPosProb.get(pep)[1].keySet().iterator();
									while (iterD.hasNext()) {
										double pos2 = iterD.next();
										double[] pair = new double[2];
										pair[0] = 2 * ((pos[i] - protSeqPos[ids[j]][0]) * 3 + pos2);
										pair[1] = peptide2motifPosProb.get(pep)[1].get(pos2) * pep2MotifProb.get(pep)[1];
										genePotMotifPosProb[ids[j]][1].add(pair);
									}
									
									// 1-based forward-strand coordinates of that stretch,
									// 8960..8971 in the example.
									int start = genePos[ids[j]][1] - (pos[i] - protSeqPos[ids[j]][0]) * 3 - pep.length() * 3 + 1 + 1;
									int end = start + potMotifSeq.length() - 1;
									bwrPos.write("\t" + start + "\t" + end + "\t" + geneNames[ids[j]] + "\t" + geneNamesFamiliar[ids[j]] + "\t" + potMotifSeq);
									potCounts[ids[j]]++;
									
									if (!aaMotifNucSeqs[0].contains(potMotifSeq) && !aaMotifNucSeqs[1].contains(potMotifSeq)) { // no motif
										if (j == 0) {
											bwrPos.write("\t-");
											bwrPos.newLine();
										}
										// Unlike the forward branch, the miss is stored as minus
										// the 1-based offset within the gene rather than a genome
										// position.
										motifPos[ids[j]].add(-((pos[i] - protSeqPos[ids[j]][0]) * 3 + 1));
									}
									else { // motif
										bwrPos.write("\t");
										if (aaMotifNucSeqs[0].contains(potMotifSeq)) {
											int count2 = 0;
											Iterator<String> iterS2 = potMotifSeq2MotifSeqPos.get(potMotifSeq).keySet().iterator();
											while (iterS2.hasNext()) {
												String motif = iterS2.next();
												bwrPos.write("[+" + motif);
												
												Iterator<Double> iterI2 = potMotifSeq2MotifSeqPos.get(potMotifSeq).get(motif)[0].iterator();
												while (iterI2.hasNext()) {
													double pos1 = iterI2.next();
													// add 2 x coordinates within the gene
													geneMotifPositions[ids[j]][0].add((int) (2 * ((pos[i] - protSeqPos[ids[j]][0]) * 3 + pos1)));
													geneMotifs[ids[j]][0].add(motif);
													bwrPos.write("," + pos1);
													count2++;
												}
												bwrPos.write("]");
											}
											if (peptide2motifPosProb.get(pep)[0].keySet().size() < count2) {
												System.out.println("less potmotifs than motifs!");
											}
										}
										if (aaMotifNucSeqs[1].contains(potMotifSeq)) {
											int count2 = 0;
											Iterator<String> iterS2 = potMotifSeq2MotifSeqPos.get(potMotifSeq).keySet().iterator();
											while (iterS2.hasNext()) {
												String motif = iterS2.next();
												bwrPos.write("[-" + motif);
												
												Iterator<Double> iterI2 = potMotifSeq2MotifSeqPos.get(potMotifSeq).get(motif)[1].iterator();
												while (iterI2.hasNext()) {
													double pos1 = iterI2.next();
													// add 2 x coordinates within the gene
													geneMotifPositions[ids[j]][1].add((int) (2 * ((pos[i] - protSeqPos[ids[j]][0]) * 3 + pos1)));
													geneMotifs[ids[j]][1].add(motif);
													bwrPos.write("," + pos1);
													count2++;
												}
												bwrPos.write("]");
											}
											if (peptide2motifPosProb.get(pep)[1].keySet().size() < count2) {
												System.out.println("less potmotifs than motifs!");
											}
										}
										
										bwrPos.newLine();
										
										// counts
										if (aaMotifNucSeqs[0].contains(potMotifSeq)) {// coding if rev
											if (genePos[ids[j]][3] == 1) {
												nMotifsLagging[ids[j]]++;
											}
											else if (genePos[ids[j]][3] == -1) {
												nMotifsLeading[ids[j]]++;
											}
											nMotifsCoding[ids[j]]++;
										}
										
										if (aaMotifNucSeqs[1].contains(potMotifSeq)) {// template if rev
											if (genePos[ids[j]][3] == 1) {
												nMotifsLeading[ids[j]]++;
											}
											else if (genePos[ids[j]][3] == -1) {
												nMotifsLagging[ids[j]]++;
											}
											nMotifsTemplate[ids[j]]++;
										}
										
										nMotifs[ids[j]]++;
									}
								}
							}
						}
					}
				}
			}
			bwrPos.flush();
			bwrPos.close();
			
			// One row per subset gene with potential, observed and expected counts and z-score for
			// each of the five categories, then gene length, 1-based start and end, and function.
			BufferedWriter bwr = new BufferedWriter(new FileWriter(localOut.getAbsolutePath() + "/motif_data_single_genes_" + species + "_" + queries + ".txt"));
			bwr.write("accessionID\tname\tpotMotifs\tnMotifs\texp\tzScore\tpotMotifsLeading\tnMotifsLeading\texpLeading\tzScoreLeading\tpotMotifsLagging\tnMotifsLagging\texpLagging\tzScoreLagging\tpotMotifsCoding\tnMotifsCoding\texpCoding\tzScoreCoding\tpotMotifsTemplate\tnMotifsTemplate\texpTemplate\tzScoreTemplate\tgeneLength\tgeneStart\tgeneEnd\tgeneFunction");
			bwr.newLine();
			String[] allMotifpep = new String[motifAA.keySet().size()];
			int count2 = 0;
			Iterator<String> iterS = motifAA.keySet().iterator();
			while (iterS.hasNext()) {
				allMotifpep[count2++] = iterS.next();
			}
			
			double globalExp = 0, globalExpLeading = 0, globalExpLagging = 0, globalExpCoding = 0, globalExpTemplate = 0;
			int nGlobalMotifs = 0, nGlobalMotifsLeading = 0, nGlobalMotifsLagging = 0, nGlobalMotifsCoding = 0, nGlobalMotifsTemplate = 0;
			
			double[] zScoresConf = new double[genePos.length], zScoresConfLeading = new double[genePos.length], 
					zScoresConfLagging = new double[genePos.length], zScoresConfCoding = new double[genePos.length], zScoresConfTemplate = new double[genePos.length];
			
			double[][] distHist = new double[genePos.length][];
			
			double[][][] potDistHist = new double[genePos.length][repeats][];
			
			double[][] probsAll = new double[genePos.length][];
			double[][] probsCoding = new double[genePos.length][];
			double[][] probsTemplate = new double[genePos.length][];
			double[][] probsLeading = new double[genePos.length][];
			double[][] probsLagging = new double[genePos.length][];
			
			for (int i = 0; i < genePos.length; i++) {
				// for all genes
				double[] probs = new double[potMotifPep[i].size()];
				
				iterS = potMotifPep[i].iterator();
				int pepCount = 0;
				int nPotMotifs = potMotifPep[i].size();
				int nPotMotifsLeading = 0, nPotMotifsLagging = 0, nPotMotifsCoding = 0, nPotMotifsTemplate = 0;
				
				probsAll[i] = new double[nPotMotifs];
				probsCoding[i] = new double[nPotMotifs];
				probsTemplate[i] = new double[nPotMotifs];
				probsLeading[i] = new double[nPotMotifs];
				probsLagging[i] = new double[nPotMotifs];
				
				while (iterS.hasNext()) {
					String pep = iterS.next();
					double[] prob = pep2MotifProb.get(pep);
					// Combined probability of a motif at this hit, (p[0] + p[1]) / (p[2] + 1),
					// e.g. 0.2, 0.1 and 2 give 0.1; there is one slot per hit, so a peptide hit
					// twice in a gene fills two slots.
					probs[pepCount] = (prob[0] + prob[1]) / (prob[2] + 1);
					probsAll[i][pepCount] = probs[pepCount];
					
					// Routes each strand part into the category arrays: on a forward gene p[0]
					// goes to leading when [3] is 1 and to lagging for any other value, p[1] the
					// opposite way; a reverse gene swaps leading and lagging again. Only positive
					// parts are stored and the rest stay 0, so all five arrays keep length
					// nPotMotifs.
					if (genePos[i][2] == 1) {
						// forward
						if (genePos[i][3] == 1) {
							// gene on leading strand
							if (prob[0] > 0) {
								nPotMotifsLeading++;
								probsLeading[i][pepCount] = prob[0];
							}
							if (prob[1] > 0) {
								nPotMotifsLagging++;
								probsLagging[i][pepCount] = prob[1];
							}
						}
						else {
							// gene on lagging strand
							if (prob[0] > 0) {
								nPotMotifsLagging++;
								probsLagging[i][pepCount] = prob[0];
							}
							if (prob[1] > 0) {
								nPotMotifsLeading++;
								probsLeading[i][pepCount] = prob[1];
							}
						}
						if (prob[0] > 0) {
							nPotMotifsCoding++;
							probsCoding[i][pepCount] = prob[0];
						}
						if (prob[1] > 0) {
							nPotMotifsTemplate++;
							probsTemplate[i][pepCount] = prob[1];
						}
					}
					else {
						// reverse
						if (genePos[i][3] == 1) {
							// gene on leading strand
							if (prob[0] > 0) {
								nPotMotifsLagging++;
								probsLagging[i][pepCount] = prob[0];
							}
							if (prob[1] > 0) {
								nPotMotifsLeading++;
								probsLeading[i][pepCount] = prob[1];
							}
						}
						else {
							// gene on lagging strand
							if (prob[0] > 0) {
								nPotMotifsLeading++;
								probsLeading[i][pepCount] = prob[0];
							}
							if (prob[1] > 0) {
								nPotMotifsLagging++;
								probsLagging[i][pepCount] = prob[1];
							}
						}
						if (prob[0] > 0) {
							nPotMotifsCoding++;
							probsCoding[i][pepCount] = prob[0];
						}
						if (prob[1] > 0) {
							nPotMotifsTemplate++;
							probsTemplate[i][pepCount] = prob[1];
						}
					}
					pepCount++;
				}
				
				// Only slot [2] of the returned array is used, as the z-score; the stored copies
				// turn NaN into 0 so later averages, window scores and colours stay numeric, while
				// the table row prints the raw value.
				double[] confZScoreMotif = MotifSetAnalysisComplementBatchServer.computeMotifConfidence(nMotifs[i], probs, i);
				if (Double.isNaN(confZScoreMotif[2])) {
					zScoresConf[i] = 0;
				}
				else {
					zScoresConf[i] = confZScoreMotif[2];
				}
				double[] confZScoreMotifLeading = MotifSetAnalysisComplementBatchServer.computeMotifConfidence(nMotifsLeading[i], probsLeading[i], i);
				double[] confZScoreMotifLagging = MotifSetAnalysisComplementBatchServer.computeMotifConfidence(nMotifsLagging[i], probsLagging[i], i);
				double[] confZScoreMotifCoding = MotifSetAnalysisComplementBatchServer.computeMotifConfidence(nMotifsCoding[i], probsCoding[i], i);
				double[] confZScoreMotifTemplate = MotifSetAnalysisComplementBatchServer.computeMotifConfidence(nMotifsTemplate[i], probsTemplate[i], i);
				
				if (Double.isNaN(confZScoreMotifLeading[2])) {
					zScoresConfLeading[i] = 0;
				}
				else {
					zScoresConfLeading[i] = confZScoreMotifLeading[2];
				}
				
				if (Double.isNaN(confZScoreMotifLagging[2])) {
					zScoresConfLagging[i] = 0;
				}
				else {
					zScoresConfLagging[i] = confZScoreMotifLagging[2];
				}
				
				if (Double.isNaN(confZScoreMotifCoding[2])) {
					zScoresConfCoding[i] = 0;
				}
				else {
					zScoresConfCoding[i] = confZScoreMotifCoding[2];
				}
				
				if (Double.isNaN(confZScoreMotifTemplate[2])) {
					zScoresConfTemplate[i] = 0;
				}
				else {
					zScoresConfTemplate[i] = confZScoreMotifTemplate[2];
				}
				
				// Expected counts are the plain sums of the per-hit probabilities of each
				// category.
				double exp = 0, expLeading = 0, expLagging = 0, expCoding = 0, expTemplate = 0;
				
				for (int j = 0; j < probs.length; j++) {
					globalExp += probs[j];
					exp += probs[j];
				}
				for (int j = 0; j < probs.length; j++) {
					expLeading += probsLeading[i][j];
					expLagging += probsLagging[i][j];
					globalExpLeading += probsLeading[i][j];
					globalExpLagging += probsLagging[i][j];
				}
				
				for (int j = 0; j < probs.length; j++) {
					expCoding += probsCoding[i][j];
					expTemplate += probsTemplate[i][j];
					globalExpCoding += probsCoding[i][j];
					globalExpTemplate += probsTemplate[i][j];
				}
				
				// potential motif positions: 2 x position within the gene
				int[] genePotMotifPos = new int[genePotMotifPosProb[i][0].size() + genePotMotifPosProb[i][1].size()];// forward and rev only
				double[] genePotMotifProb = new double[genePotMotifPosProb[i][0].size() + genePotMotifPosProb[i][1].size()];
				
				int[][] genePotMotifPosProperties = new int[genePotMotifPos.length][3];
				//[0] forward (+1) or reverse (-1)
				//[1] leading (+1) or lagging (-1)
				//[2] 1 for forward, -1 for reverse
				int index = 0;
				Iterator<double[]> iterD = genePotMotifPosProb[i][0].iterator();
				while (iterD.hasNext()) {
					double[] posProb = iterD.next();
					genePotMotifPos[index] = (int) posProb[0];
					genePotMotifProb[index] = posProb[1];
					genePotMotifPosProperties[index][0] = genePos[i][2];
					genePotMotifPosProperties[index][1] = genePos[i][3];
					genePotMotifPosProperties[index][2] = 1; // forward
					index++;
				}
				iterD = genePotMotifPosProb[i][1].iterator();
				while (iterD.hasNext()) {
					double[] posProb = iterD.next();
					genePotMotifPos[index] = (int) posProb[0];
					genePotMotifProb[index] = posProb[1];
					genePotMotifPosProperties[index][0] = genePos[i][2];
					genePotMotifPosProperties[index][1] = genePos[i][3];
					genePotMotifPosProperties[index][2] = -1; // reverse
					index++;
				}
				
				// only genes in the subset are written and counted
				boolean contains = false;
				for (int k = 0; k < subset.length; k++) {
					if (subset[k] == i) {
						contains = true;
					}
				}
				if (contains) {
					bwr.write(geneNames[i] + "\t" + geneNamesFamiliar[i] + "\t" + nPotMotifs + "\t" + nMotifs[i] + "\t" + exp + "\t" + confZScoreMotif[2] + "\t" +
							nPotMotifsLeading + "\t" + nMotifsLeading[i] + "\t" + expLeading + "\t" + confZScoreMotifLeading[2] + "\t" +
							nPotMotifsLagging + "\t" + nMotifsLagging[i] + "\t" + expLagging + "\t" + confZScoreMotifLagging[2] + "\t" +
							nPotMotifsCoding + "\t" + nMotifsCoding[i] + "\t" + expCoding + "\t" + confZScoreMotifCoding[2] + "\t" +
							nPotMotifsTemplate + "\t" + nMotifsTemplate[i] + "\t" + expTemplate + "\t" + confZScoreMotifTemplate[2] + "\t" +
							(genePos[i][1]-genePos[i][0]+1) + "\t" + (genePos[i][0]+1) + "\t" + (genePos[i][1]+1) + "\t" + geneFunction[i]);
					// (genePos[i][1] - genePos[i][0] + 1) is length of gene, (genePos[i][0] + 1) is start of gene and (genePos[i][1] + 1) is end
					bwr.newLine();
					nGlobalMotifs += nMotifs[i];
					nGlobalMotifsLeading += nMotifsLeading[i];
					nGlobalMotifsLagging += nMotifsLagging[i];
					nGlobalMotifsCoding += nMotifsCoding[i];
					nGlobalMotifsTemplate += nMotifsTemplate[i];
				}
			}
			bwr.flush();
			bwr.close();
			
			// Check only: prints genes whose real motif positions outnumber their possible
			// positions on a side.
			for (int i=0; i<genePos.length; i++) {
				if (geneMotifPositions[i][0].size() > genePotMotifPosProb[i][0].size()) {
					System.out.println(i + "\tmore motifs than potential sites 0\t" + geneMotifPositions[i][0].size() + "\t" + genePotMotifPosProb[i][0].size());
				}
				if (geneMotifPositions[i][1].size() > genePotMotifPosProb[i][1].size()) {
					System.out.println(i + "\tmore motifs than potential sites 1\t" + geneMotifPositions[i][1].size() + "\t" + genePotMotifPosProb[i][1].size());
				}
			}
			
			////////////////////////////////////
			// trendlines pos
			////////////////////////////////////
			
			int sumMotif = 0;
			int sumPotMotif = 0;
			for (int i=0; i<posQuantilesMotif.length; i++) {
				sumMotif += posQuantilesMotif[i];
				sumPotMotif += posQuantilesPotMotif[i];
			}
			
			// Ring geometry: the outermost ring has radius circleSize/3 = 1000 px and the canvas
			// is circleSize + 2*offsetX = 4000 px wide.
			int circleSize = 3000;
			int offsetX = 500;
			int maxX = Math.max(circleSize + 2*offsetX, circleSize + 2*offsetX);
			
			// One row per category and ring whose window fits in half the genome.
			BufferedWriter bwrScores = new BufferedWriter(new FileWriter(motifPosOut.getAbsolutePath() + "/chromosomal_motif_distribution_" + species + "_" + queries + ".txt"));
			
			String[] label;
			int[][] motifs;
			double[][][] probs;
			double[][] geneZScores;
			// Five categories (all, leading, lagging, coding, template), or only 'all' for
			// palindromic sets; index t of label, motifs, probs and geneZScores refers to the same
			// category.
			if (!isPalindromic) {
				label = new String[]{"all", "leading", "lagging", "coding", "template"};
				motifs = new int[][]{nMotifs, nMotifsLeading, nMotifsLagging, nMotifsCoding, nMotifsTemplate};
				probs = new double[][][]{probsAll, probsLeading, probsLagging, probsCoding, probsTemplate};
				geneZScores = new double[][]{zScoresConf, zScoresConfLeading, zScoresConfLagging, zScoresConfCoding, zScoresConfTemplate};
			}
			else {
				label = new String[]{"all"};
				motifs = new int[][]{nMotifs};
				probs = new double[][][]{probsAll};
				geneZScores = new double[][]{zScoresConf};
			}
			
			// Codon index i written in base 4 with A=0, C=1, G=2, T=3, first base most
			// significant, e.g. 6 = 0*16 + 1*4 + 2 gives ACG; this must match the id computed from
			// triplets below.
			String[] tripletSeq = new String[64];
			for (int i=0; i<64; i++) {
				tripletSeq[i] = "";
				int n=i;
				for (int k=0; k<3; k++) {
					switch (n%4) {
						case 0 : 
							tripletSeq[i] = "A" + tripletSeq[i];
							break;
						case 1 :
							tripletSeq[i] = "C" + tripletSeq[i];
							break;
						case 2:
							tripletSeq[i] = "G" + tripletSeq[i];
							break;
						case 3:
							tripletSeq[i] = "T" + tripletSeq[i];
							break;
					}
					n /= 4;
				}
			}
			
			// codon usage is only computed for the first label
			int z = 0;
			BufferedWriter bwrCodonUsage = new BufferedWriter(new FileWriter(localOut.getAbsolutePath() + "/motif_data_codon_usage_over_under_represented_" + species + "_" + label[z] + "_" + queries + ".txt"));
			
			double[] freqsUp = new double[64];
			double[] freqsDown = new double[64];
			double[] freqsRest = new double[64];
			int nUp = 0, nDown = 0;
			
			// Genes with z-score at least 2 count as over-represented, at most -2 as
			// under-represented, the rest as background; all genes take part, not only the subset.
			for (int i=0; i<genePos.length; i++) {
				if (geneZScores[z][i] >= 2) {
					nUp++;
				}
				else if (geneZScores[z][i] <= -2) {
					nDown++;
				}
				String geneSeq;
				// The gene is read in its own direction, reverse-complemented for reverse genes,
				// so triplets are codons in frame from its first base.
				if (genePos[i][2] == 1) {
					geneSeq = sequence.substring(genePos[i][0], genePos[i][1] + 1);
				}
				else {
					geneSeq = MotifSetAnalysisComplementBatchServer.reverseComplement(sequence.substring(genePos[i][0], genePos[i][1] + 1), symbol2RC);
				}
				// Steps by codons; a gene length not divisible by 3 makes the last substring run
				// past the end and throw.
				for (int j=0; j<geneSeq.length(); j+=3) {
					String triplet = geneSeq.substring(j, j+3);
					// Same base-4 code as tripletSeq, e.g. ACG gives 0 + 1*4 + 2 = 6 and TTT gives
					// 63; any other letter adds 0 like A.
					int id = 0;
					for (int k=0; k<3; k++) {
						switch(triplet.charAt(k)) {
							case 'A':
								id += 0;
								break;
							case 'C':
								id += (int)Math.pow(4, 2-k);
								break;
							case 'G':
								id += 2*(int)Math.pow(4, 2-k);
								break;
							case 'T':
								id += 3*(int)Math.pow(4, 2-k);
								break;
						}
					}
					if (geneZScores[z][i] >= 2) {
						freqsUp[id]++;
					}
					else if (geneZScores[z][i] <= -2) {
						freqsDown[id]++;
					}
					else {
						freqsRest[id]++;
					}
				}
			}
			double sumUp = 0, sumDown = 0, sumRest = 0;
			for (int j=0; j<64; j++) {
				sumUp += freqsUp[j];
				sumDown += freqsDown[j];
				sumRest += freqsRest[j];
			}
			// Turns counts into codon frequencies per group; a group with no genes has sum 0 and
			// all of its frequencies become NaN.
			for (int j=0; j<64; j++) {
				freqsUp[j] /= sumUp;
				freqsDown[j] /= sumDown;
				freqsRest[j] /= sumRest;
			}
			
			// Pool of gene indices that the draws reshuffle in place; it stays a permutation of
			// all indices between repeats, so it needs no reset.
			int[] indices = new int[genePos.length];
			for (int i=0; i<indices.length; i++) {
				indices[i] = i;
			}
			double[][] freqsUpTmp = new double[repeats][64];
			double[][] freqsDownTmp = new double[repeats][64];
			
			String[] codonInMotif = new String[64];
			for (int i=0; i<64; i++) {
				codonInMotif[i] = "-";
			}
			
			// Marks a codon '+' when it appears in frame in any nucleotide string of either set of
			// any peptide.
			Iterator<HashSet<String>[]> iter1 = motifAA.values().iterator();
			while (iter1.hasNext()) {
				HashSet<String>[] nucSeqs = iter1.next();
				Iterator<String> iter2 = nucSeqs[0].iterator();
				while (iter2.hasNext()) {
					String tripletChain = iter2.next();
					for (int i=0; i<tripletChain.length(); i+=3) {
						String triplet = tripletChain.substring(i, i+3);
						for (int j=0; j<64; j++) {
							if (triplet.equals(tripletSeq[j])) {
								codonInMotif[j] = "+";
							}
						}
					}
				}
				iter2 = nucSeqs[1].iterator();
				while (iter2.hasNext()) {
					String tripletChain = iter2.next();
					for (int i=0; i<tripletChain.length(); i+=3) {
						String triplet = tripletChain.substring(i, i+3);
						for (int j=0; j<64; j++) {
							if (triplet.equals(tripletSeq[j])) {
								codonInMotif[j] = "+";
							}
						}
					}
				}
			}
			
			// Null model: each repeat draws nUp genes and then nDown further genes at random
			// without replacement from all genes, giving random groups of the observed sizes.
			for (int n=0; n < repeats; n++) {
				int count3 = 0;
				int last = indices.length;
				for (int i=0; i<nUp; i++) {
					int index = (int)(Math.random()*last);
					String geneSeq;
					if (genePos[indices[index]][2] == 1) {
						geneSeq = sequence.substring(genePos[indices[index]][0], genePos[indices[index]][1] + 1);
					}
					else {
						geneSeq = MotifSetAnalysisComplementBatchServer.reverseComplement(sequence.substring(genePos[indices[index]][0], genePos[indices[index]][1] + 1), symbol2RC);
					}
					for (int j=0; j<geneSeq.length(); j+=3) {
						String triplet = geneSeq.substring(j, j+3);
						int id = 0;
						for (int k=0; k<3; k++) {
							switch(triplet.charAt(k)) {
							case 'A':
								id += 0;
								break;
							case 'C':
								id += (int)Math.pow(4, 2-k);
								break;
							case 'G':
								id += 2*(int)Math.pow(4, 2-k);
								break;
							case 'T':
								id += 3*(int)Math.pow(4, 2-k);
								break;
							}
						}
						freqsUpTmp[n][id]++;
					}
					// Partial Fisher-Yates step: the chosen index is swapped behind the shrinking
					// range, e.g. with 5 genes and slot 1 chosen, slot 1 takes indices[4] and the
					// drawn gene moves to slot 4, out of reach for the rest of this repeat.
					last--;
					int tmp = indices[index];
					indices[index] = indices[last];
					indices[last] = tmp;
				}
				
				for (int i=0; i<nDown; i++) {
					int index = (int)(Math.random()*last);
					String geneSeq;
					if (genePos[indices[index]][2] == 1) {
						geneSeq = sequence.substring(genePos[indices[index]][0], genePos[indices[index]][1] + 1);
					}
					else {
						geneSeq = MotifSetAnalysisComplementBatchServer.reverseComplement(sequence.substring(genePos[indices[index]][0], genePos[indices[index]][1] + 1), symbol2RC);
					}
					for (int j=0; j<geneSeq.length(); j+=3) {
						String triplet = geneSeq.substring(j, j+3);
						int id = 0;
						for (int k=0; k<3; k++) {
							switch(triplet.charAt(k)) {
							case 'A':
								id += 0;
								break;
							case 'C':
								id += (int)Math.pow(4, 2-k);
								break;
							case 'G':
								id += 2*(int)Math.pow(4, 2-k);
								break;
							case 'T':
								id += 3*(int)Math.pow(4, 2-k);
								break;
							}
						}
						freqsDownTmp[n][id]++;
					}
					last--;
					int tmp = indices[index];
					indices[index] = indices[last];
					indices[last] = tmp;
				}
				double sumUp2 = 0;
				double sumDown2 = 0;
				
				for (int j=0; j<64; j++) {
					sumUp2 += freqsUpTmp[n][j];
					sumDown2 += freqsDownTmp[n][j];
				}
				for (int j=0; j<64; j++) {
					freqsUpTmp[n][j] /= sumUp2;
					freqsDownTmp[n][j] /= sumDown2;
				}
			}
			// Per codon, z = (observed frequency - mean of the random frequencies) / their sample
			// standard deviation with divisor repeats-1; a codon whose random frequencies are all
			// equal has sd 0 and gives an infinite or NaN score.
			double[] zScoresUp = new double[64];
			double[] zScoresDown = new double[64];
			for (int i=0; i<64; i++) {
				double meansUp = 0;
				double sdUp = 0;
				double meansDown = 0;
				double sdDown = 0;
				for (int n=0; n<repeats; n++) {
					meansUp += freqsUpTmp[n][i];
					meansDown += freqsDownTmp[n][i];
				}
				meansUp /= repeats;
				meansDown /= repeats;
				for (int n=0; n<repeats; n++) {
					sdUp += (freqsUpTmp[n][i]-meansUp)*(freqsUpTmp[n][i]-meansUp);
					sdDown += (freqsDownTmp[n][i]-meansDown)*(freqsDownTmp[n][i]-meansDown);
				}
				sdUp /= (repeats-1);
				sdDown /= (repeats-1);
				sdUp = Math.sqrt(sdUp);
				sdDown = Math.sqrt(sdDown);
				zScoresUp[i] = (freqsUp[i]-meansUp)/sdUp;
				zScoresDown[i] = (freqsDown[i]-meansDown)/sdDown;
			}
			
			// Four rows over the 64 codons: names, z-scores for the over- and under-represented
			// groups, and the '+'/'-' motif flag.
			bwrCodonUsage.write("triplets");
			for (int i=0; i<64; i++) {
				bwrCodonUsage.write("\t" + tripletSeq[i]);
			}
			bwrCodonUsage.newLine();
			bwrCodonUsage.write("overrepresented genes");
			for (int i=0; i<64; i++) {
				bwrCodonUsage.write("\t" + zScoresUp[i]);
			}
			bwrCodonUsage.newLine();
			bwrCodonUsage.write("underrepresented genes");
			for (int i=0; i<64; i++) {
				bwrCodonUsage.write("\t" + zScoresDown[i]);
			}
			bwrCodonUsage.newLine();
			bwrCodonUsage.write("codon in motif");
			for (int i=0; i<64; i++) {
				bwrCodonUsage.write("\t" + codonInMotif[i]);
			}
			bwrCodonUsage.newLine();
			bwrCodonUsage.flush();
			bwrCodonUsage.close();
			
			
			/////////////////////////////////////////////////////
			// draw positions
			/////////////////////////////////////////////////////
			
			int tickSpacer = 250000;
			int ticks = genomeSize/tickSpacer;
			
			double[] pos;
			String[] labels;
			Font[] fonts;
			// Mark positions are fractions of a turn measured clockwise from the top, with the
			// origin at 0.
			if (showOri) {
				pos = new double[ticks+3];
				labels = new String[ticks+3];
				fonts = new Font[ticks+3];
				
				pos[0] = 0;
				labels[0] = "oriC";
				fonts[0] = new Font("Times New Roman", Font.BOLD, 100);
				// ter shifted by the origin and wrapped, e.g. genome 4,000,000, ori 1,000,000 and
				// ter 3,000,000 give 2,000,000/4,000,000 = 0.5.
				pos[1] = (double)((terBases-oriBases+genomeSize)%genomeSize)/genomeSize;
				labels[1] = "ter";
				fonts[1] = new Font("Times New Roman", Font.BOLD, 100);
				// Genome coordinate 0 lands where the origin shift puts it, 3,000,000/4,000,000 =
				// 0.75 in that example.
				pos[2] = (double)(genomeSize-oriBases)/genomeSize;
				labels[2] = "0";
				fonts[2] = new Font("Times New Roman", Font.BOLD, 100);
				
				for (int i=1; i<=ticks; i++) {
					// Each tick is shifted the same way, e.g. 250 kb gives (250,000 - 1,000,000 +
					// 4,000,000) % 4,000,000 / 4,000,000 = 0.8125.
					pos[i+2] = (double)((tickSpacer*i-oriBases+genomeSize)%genomeSize)/genomeSize;
					labels[i+2] = tickSpacer*i/1000 + "kb";
					fonts[i+2] = new Font("Times New Roman", Font.PLAIN, 60);
				}
			}
			else {
				pos = new double[ticks+1];
				labels = new String[ticks+1];
				fonts = new Font[ticks+1];
				
				pos[0] = (double)(genomeSize-oriBases)/genomeSize;
				labels[0] = "0";
				fonts[0] = new Font("Times New Roman", Font.BOLD, 100);
				
				for (int i=1; i<=ticks; i++) {
					pos[i] = (double)((tickSpacer*i-oriBases+genomeSize)%genomeSize)/genomeSize;
					labels[i] = tickSpacer*i/1000 + "kb";
					fonts[i] = new Font("Times New Roman", Font.PLAIN, 60);
				}
			}
			
			// Positions, labels and fonts are reordered by one permutation so entry i still
			// describes one mark; arrangePositionsOnRing compares each entry with its neighbour
			// and so needs them in ring order.
			int[] perm = Sort.mergesort(pos, pos.length);
			double[] posTmp = new double[pos.length];
			String[] labelsTmp = new String[labels.length];
			Font[] fontsTmp = new Font[fonts.length];
			
			for (int i=0; i<pos.length; i++) {
				posTmp[i] = pos[perm[i]];
				labelsTmp[i] = labels[perm[i]];
				fontsTmp[i] = fonts[perm[i]];
			}
			
			pos = posTmp;
			labels = labelsTmp;
			fonts = fontsTmp;
			
			// Spread label angles; pos keeps the true angles, used for the inner end of each
			// leader line.
			double[] positions = arrangePositionsOnRing(pos, labels, circleSize, 50);
			
			for (int t=0; t<label.length; t++) {
				// The canvas starts fully transparent (pixel value 0), which fillColor and the
				// cropping scans use to tell empty pixels from drawn ones.
				BufferedImage img = new BufferedImage(maxX, circleSize+1000, BufferedImage.TYPE_INT_ARGB);
				// start the work on the image, get a Graphics object
				// (a.k.a. canvas),
			    // and give it some properties:
				Graphics2D g = img.createGraphics();
			    g.setColor(Color.BLACK);
			    g.setStroke(new BasicStroke(10));
				
				int oriNew = 0;
				int terNew = (terBases - oriBases + genomeSize) % genomeSize;
				int zero = genomeSize - oriBases;
				int fontSize = 80;
			    Font font = new Font("Times New Roman", Font.BOLD, fontSize);
			    // Ring thickness in pixels; ring n spans radius 1000-(n-1)*40 down to 1000-n*40,
			    // so 25 rings would reach the centre.
			    int breadth = 40;
			    
			    g.setFont(font);
			    g.setFont(new Font("Times New Roman", Font.BOLD, 100));
				
				int[][] geneToWindow = new int[genePos.length][2];
				for (int i=0; i<genePos.length; i++) {
					geneToWindow[i][0] = 0;
					geneToWindow[i][1] = 0;
				}
				g.setStroke(new BasicStroke(3));
				
				// Ring n shows windows of n*windowSizeIncrement bases; n = 1 is the outermost
				// ring.
				for (int n=1; n<=nWindows; n++) {
				    int spatialWindowSize = n*windowSizeIncrement;
				    double[] zScores = null;
				    
				    // Windows larger than half the genome get no scores, and their rings are drawn
				    // grey.
				    if (spatialWindowSize*2 <= genomeSize) {
				    	// Row head: category, window size and the terminus bin counted from the
				    	// origin bin, e.g. ori bin 123 and ter bin 2123 give 2000, while ter bin
				    	// 100 with 4001 bins gives 3978.
				    	bwrScores.write(label[t] + "\t" + spatialWindowSize + "\t" + ((terPos - oriPos + nSteps) % nSteps));
				    	
				    	// Bin range per gene for this window size; computeMotifConfidenceWindow
				    	// then gives one z-score per bin.
				    	geneToWindow = geneToWindow(genePos, spatialWindowSize, stepSize, nSteps);
					    zScores = MotifSetAnalysisComplementBatchServer.computeMotifConfidenceWindow(motifs[t], probs[t], geneToWindow, subset, nSteps);
					    
					    for (int i=0; i<zScores.length; i++) {
					    	// Columns start at the origin bin and wrap, e.g. with oriPos 123
					    	// column 0 is bin 123 and after bin 4000 comes bin 0.
					    	bwrScores.write("\t" + zScores[(oriPos + i) % zScores.length]);
					    }
					    bwrScores.newLine();
				    	g.setColor(Color.BLACK);
				    }
				    
					g.setColor(Color.BLACK);
					g.setStroke(new BasicStroke(3));
					// Both ring borders are drawn as 10,000-segment polygons before the cells, so
					// each cell is closed for the flood fill.
					for (int i=0; i<10000; i++) {
						int x1 = offsetX + circleSize/2 + (int)((circleSize/3 - (n-1)*breadth)*Math.sin(i/10000.0*Math.PI*2));
						int y1 = img.getHeight()/2 + (int)((circleSize/3 - (n-1)*breadth)*Math.cos(i/10000.0*Math.PI*2));
						int x2 = offsetX + circleSize/2 + (int)((circleSize/3 - (n-1)*breadth)*Math.sin((i+1)/10000.0*Math.PI*2));
						int y2 = img.getHeight()/2 + (int)((circleSize/3 - (n-1)*breadth)*Math.cos((i+1)/10000.0*Math.PI*2));
						g.drawLine(x1, y1, x2, y2);
					}
					for (int i=0; i<10000; i++) {
						int x1 = offsetX + circleSize/2 + (int)((circleSize/3 - n*breadth)*Math.sin(i/10000.0*Math.PI*2));
						int y1 = img.getHeight()/2 + (int)((circleSize/3 - n*breadth)*Math.cos(i/10000.0*Math.PI*2));
						int x2 = offsetX + circleSize/2 + (int)((circleSize/3 - n*breadth)*Math.sin((i+1)/10000.0*Math.PI*2));
						int y2 = img.getHeight()/2 + (int)((circleSize/3 - n*breadth)*Math.cos((i+1)/10000.0*Math.PI*2));
						g.drawLine(x1, y1, x2, y2);
					}
					
					g.setStroke(new BasicStroke(1));
					
					// One cell per bin, starting at the top with the origin bin and going
					// clockwise; the two radial edges close it on the sides.
					for (int i=0; i<nSteps; i++) {
						// get color
						Color col = Color.gray;
						if (zScores != null) {
							// z-scores from -3 (blue) to 3 (red); grey for rings without scores
							// and for NaN or infinite values.
							col = getRainbow(zScores[(i + oriPos)%zScores.length], -3, 3);
						}
						g.setColor(col);
						
						int x1 = offsetX + circleSize/2 + (int)((circleSize/3 - (n-1)*breadth)*Math.sin((double)i/nSteps*Math.PI*2));
						int y1 = img.getHeight()/2 + (int)((circleSize/3 - (n-1)*breadth)*(-Math.cos((double)i/nSteps*Math.PI*2)));
						int x2 = offsetX + circleSize/2 + (int)((circleSize/3 - n*breadth)*Math.sin((double)i/nSteps*Math.PI*2));
						int y2 = img.getHeight()/2 + (int)((circleSize/3 - n*breadth)*(-Math.cos((double)i/nSteps*Math.PI*2)));
						g.drawLine(x1, y1, x2, y2);
						int x3 = offsetX + circleSize/2 + (int)((circleSize/3 - (n-1)*breadth)*Math.sin((double)(i+1)/nSteps*Math.PI*2));
						int y3 = img.getHeight()/2 + (int)((circleSize/3 - (n-1)*breadth)*(-Math.cos((double)(i+1)/nSteps*Math.PI*2)));
						int x4 = offsetX + circleSize/2 + (int)((circleSize/3 - n*breadth)*Math.sin((double)(i+1)/nSteps*Math.PI*2));
						int y4 = img.getHeight()/2 + (int)((circleSize/3 - n*breadth)*(-Math.cos((double)(i+1)/nSteps*Math.PI*2)));
						g.drawLine(x3, y3, x4, y4);
						// Fills from a point between the cell's outer-left and inner-right
						// corners; if that pixel is already drawn on, as in a cell too thin to
						// hold an empty pixel there, the fill does nothing and the cell stays
						// uncoloured.
						fillColor(img, g, (x1+x4)/2, (y1+y4)/2, col, Color.black);
					}
					
					g.setColor(Color.BLACK);
					g.setStroke(new BasicStroke(3));
					
					for (int i=0; i<10000; i++) {
						int x1 = offsetX + circleSize/2 + (int)((circleSize/3 - (n-1)*breadth)*Math.sin(i/10000.0*Math.PI*2));
						int y1 = img.getHeight()/2 + (int)((circleSize/3 - (n-1)*breadth)*Math.cos(i/10000.0*Math.PI*2));
						int x2 = offsetX + circleSize/2 + (int)((circleSize/3 - (n-1)*breadth)*Math.sin((i+1)/10000.0*Math.PI*2));
						int y2 = img.getHeight()/2 + (int)((circleSize/3 - (n-1)*breadth)*Math.cos((i+1)/10000.0*Math.PI*2));
						g.drawLine(x1, y1, x2, y2);
					}
					for (int i=0; i<10000; i++) {
						int x1 = offsetX + circleSize/2 + (int)((circleSize/3 - n*breadth)*Math.sin(i/10000.0*Math.PI*2));
						int y1 = img.getHeight()/2 + (int)((circleSize/3 - n*breadth)*Math.cos(i/10000.0*Math.PI*2));
						int x2 = offsetX + circleSize/2 + (int)((circleSize/3 - n*breadth)*Math.sin((i+1)/10000.0*Math.PI*2));
						int y2 = img.getHeight()/2 + (int)((circleSize/3 - n*breadth)*Math.cos((i+1)/10000.0*Math.PI*2));
						g.drawLine(x1, y1, x2, y2);
					}
			    }
				
				// Copy of the rings alone, taken before the legend and tick labels; it is the base
				// for the annotated variant drawn later.
				BufferedImage imgTmp = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
				imgTmp.getGraphics().drawImage(img, 0, 0, img.getWidth(), img.getHeight(), 0, 0, img.getWidth(), img.getHeight(), null);

				g.setStroke(new BasicStroke(10));
				// Legend box: 4000/30 = 133 px wide, from x = 2867 to 3000, and circleSize/8 = 375
				// px tall starting at y = (4000 - 2000)/3 = 666.
				int x1 = img.getWidth()/2 + circleSize/3;
				int y1 = (img.getHeight() - 2*circleSize/3)/3;
				int x2 = x1 - img.getWidth()/30;
				int y2 = y1 + circleSize/8;
				Dimension dim = getDrawStringDimension("3", font);
				g.drawString("3", (x1+x2)/2 - (int)(dim.getWidth()/2), y1-10);
				dim = getDrawStringDimension("-3", font);
				g.drawString("-3", (x1+x2)/2 - (int)(dim.getWidth()/2), y2+10+(int)dim.getHeight());
				dim = getDrawStringDimension("z-score", font);
				// 'z-score' is drawn on a separate square image rotated by 90 degrees and then
				// pasted beside the box, so the text runs vertically.
				BufferedImage img2 = new BufferedImage((int)dim.getWidth()*2, (int)dim.getWidth()*2, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2 = img2.createGraphics();
				g2.setFont(font);
				g2.setColor(Color.black);
				g2.rotate(Math.PI/2, img2.getWidth()/2, img2.getWidth()/2);
				g2.drawString("z-score", img2.getWidth()/4, img2.getHeight()/2 + (int)dim.getHeight()/2);
				g2.rotate(-Math.PI/2, img2.getWidth()/2, img2.getWidth()/2);
				
				g.drawImage(img2, x1-img2.getWidth()/2 + (int)dim.getHeight(), (y1+y2)/2 - img2.getWidth()/2, x1+img2.getWidth()/2 + (int)dim.getHeight(), (y1+y2)/2 + img2.getWidth()/2, 0, 0, img2.getWidth(), img2.getWidth(), null);

				g.setStroke(new BasicStroke(2));
				g.drawRect(x2, y1, x1-x2, y2-y1);
				
				g.setStroke(new BasicStroke(1));
				// 19 lines about 19.7 px apart (circleSize/152), the last on the box's bottom
				// edge; the band above each line is filled with value (19-i)/18 on a 0..1 scale,
				// red at the top and blue at the bottom, matching the 3 and -3 labels.
				for (int i=1; i<20; i++) {
					y2 = y1 + (int)(i*circleSize/152.);
					Color col = getRainbow((19-i)/18.0, 0, 1);
					g.setColor(col);
					g.drawLine(x1, y2, x2, y2);
					fillColor(img, g, (x1+x2)/2, y2-2, col, Color.black);
					g.drawLine((x1+x2)/2, y2-2, (x1+x2)/2, y2-2);
				}
				
				// Each mark gets a three-part leader: radial from the ring at its true angle, bent
				// over to its spread angle, then radial again, with the rotated label centred just
				// beyond the end.
				for (int i=0; i<positions.length; i++) {
			    	// get position on circle x1, y1, x2, y2
					g.setColor(Color.black);
					dim = getDrawStringDimension(labels[i], fonts[i]);
					
					x1 = offsetX + circleSize/2 + (int)((circleSize/3 - 0*breadth)*Math.sin(2*Math.PI*pos[i]));
					y1 = img.getHeight()/2 + (int)((circleSize/3 - 0*breadth)*(-Math.cos(2*Math.PI*pos[i])));
					x2 = offsetX + circleSize/2 + (int)((circleSize/3 - -1*breadth)*Math.sin(2*Math.PI*pos[i]));
					y2 = img.getHeight()/2 + (int)((circleSize/3 - -1*breadth)*(-Math.cos(2*Math.PI*pos[i])));
					int x3 = offsetX + circleSize/2 + (int)((circleSize/3 - -2*breadth)*Math.sin(2*Math.PI*positions[i]));
					int y3 = img.getHeight()/2 + (int)((circleSize/3 - -2*breadth)*(-Math.cos(2*Math.PI*positions[i])));
					int x4 = offsetX + circleSize/2 + (int)((circleSize/3 - -3*breadth)*Math.sin(2*Math.PI*positions[i]));
					int y4 = img.getHeight()/2 + (int)((circleSize/3 - -3*breadth)*(-Math.cos(2*Math.PI*positions[i])));
					int x5 = offsetX + circleSize/2 + (int)((circleSize/3 - -3*breadth + dim.width/2)*Math.sin(2*Math.PI*positions[i]));
					int y5 = img.getHeight()/2 + (int)((circleSize/3 - -3*breadth + dim.width/2)*(-Math.cos(2*Math.PI*positions[i])));
					g.drawLine(x1, y1, x2, y2);
					g.drawLine(x2, y2, x3, y3);
					g.drawLine(x3, y3, x4, y4);
					
					img2 = new BufferedImage((int)dim.getWidth()*2, (int)dim.getWidth()*2, BufferedImage.TYPE_INT_ARGB);
					g2 = img2.createGraphics();
					g2.setFont(fonts[i]);
					g2.setColor(new Color(80, 80, 80, 255));
					// Labels on the right half are rotated by 2*pi*p - pi/2 so they read outward;
					// labels on the left half are turned half a turn further so they are not
					// upside down.
					if (positions[i] < 0.5) {
						g2.rotate(2*Math.PI*positions[i] - Math.PI/2, img2.getWidth()/2, img2.getWidth()/2);
						g2.drawString(labels[i], img2.getWidth()/4, img2.getHeight()/2 + (int)dim.getHeight()/2);
						g2.rotate(-2*Math.PI*positions[i] + Math.PI/2, img2.getWidth()/2, img2.getWidth()/2);
						g.drawImage(img2, x5 - img2.getWidth()/2, y5 - img2.getWidth()/2, x5 + img2.getWidth()/2, y5 + img2.getWidth()/2, 0, 0, img2.getWidth(), img2.getWidth(), null);
					}
					else {
						g2.rotate(-2*Math.PI*(1-positions[i]) + Math.PI/2, img2.getWidth()/2, img2.getWidth()/2);
						g2.drawString(labels[i], img2.getWidth()/4, img2.getHeight()/2 + (int)dim.getHeight()/2);
						g2.rotate(2*Math.PI*(1-positions[i]) - Math.PI/2, img2.getWidth()/2, img2.getWidth()/2);
						g.drawImage(img2, x5 - img2.getWidth()/2, y5 - img2.getWidth()/2, x5 + img2.getWidth()/2, y5 + img2.getWidth()/2, 0, 0, img2.getWidth(), img2.getWidth(), null);
					}
				}
				
				// Crops to the smallest box holding a non-transparent pixel by scanning in from
				// each edge.
				int minX1 = img.getWidth(), maxX1 = 0, minY1 = img.getHeight(), maxY1 = 0;

				breakloop:
					for (int i=0; i<img.getHeight(); i++) {
						for (int j=0; j<img.getWidth(); j++) {
							if (img.getRGB(j, i) != 0) {
								minY1 = i;
								break breakloop;
							}
						}
					}
				
				breakloop:
					for (int i=img.getHeight()-1; i>=0; i--) {
						for (int j=0; j<img.getWidth(); j++) {
							if (img.getRGB(j, i) != 0) {
								maxY1 = i;
								break breakloop;
							}
						}
					}
				
				breakloop:
					for (int i=0; i<img.getWidth(); i++) {
						for (int j=0; j<img.getHeight(); j++) {
							if (img.getRGB(i, j) != 0) {
								minX1 = i;
								break breakloop;
							}
						}
					}
				
				breakloop:
					for (int i=img.getWidth()-1; i>=0; i--) {
						for (int j=0; j<img.getHeight(); j++) {
							if (img.getRGB(i, j) != 0) {
								maxX1 = i;
								break breakloop;
							}
						}
					}
				
				img = img.getSubimage(minX1, minY1, maxX1-minX1+1, maxY1-minY1+1);
				ImageIO.write(img, "png", new File(motifPosOut.getAbsolutePath() + "/chromosomal_distribution_motif_" + species + "_" + queries + "_" + label[t] + ".png"));					
		//////////////////////////////
		//////////////////////////////
		// draw second variant
				
				img = imgTmp;
			    // The annotated variant starts from the copy and marks genes instead of coordinate
			    // ticks.
			    g = (Graphics2D)img.getGraphics();
			    
			    fontSize = 50;
			    font = new Font("Times New Roman", Font.BOLD, fontSize);
			    g.setFont(font);
			    
				// Number of genes with |z| of at least 2, capped at 100 so at most 100 gene labels
				// are placed.
				int count3 = 0;
				for(int i=0; i<genePos.length; i++) {
					if (Math.abs(geneZScores[t][i]) >= 2) {
						count3++;
					}
				}
				
				count3 = Math.min(100, count3);
				
				int offset = 0;
				double[] posGene;
				String[] labelsGene;
				Color[] colors;
				
				// The fixed marks fill the first offset slots, and gene marks follow from index
				// offset.
				if (showOri) {
					offset = 3;
					posGene = new double[count3+3];
					labelsGene = new String[count3+3];
					colors = new Color[count3+3];
					count3 = 0;
					
					posGene[0] = 0;
					posGene[1] = (double)((terBases-oriBases+genomeSize)%genomeSize)/genomeSize;
					posGene[2] = (double)(genomeSize-oriBases)/genomeSize;

					labelsGene[0] = "oriC";
					labelsGene[1] = "ter";
					labelsGene[2] = "0";
					
					colors[0] = new Color(80, 80, 80, 255);
					colors[1] = new Color(80, 80, 80, 255);
					colors[2] = new Color(80, 80, 80, 255);
				}
				else {
					offset = 1;
					posGene = new double[count3+1];
					labelsGene = new String[count3+1];
					colors = new Color[count3+1];
					count3 = 0;
				
					posGene[0] = (double)(genomeSize-oriBases)/genomeSize;
					labelsGene[0] = "0";
					
					colors[0] = new Color(80, 80, 80, 255);
				}
				
			    double[] zScoreAbs = new double[genePos.length];
			    for (int i=0; i<genePos.length; i++) {
			    	zScoreAbs[i] = Math.abs(geneZScores[t][i]);
			    }
			    // Genes are visited in the order Sort.mergesort returns for the absolute z-scores,
			    // and the first 100 with |z| of at least 2 are kept.
			    perm = Sort.mergesort(zScoreAbs, zScoreAbs.length);
			    for (int i=0; i<genePos.length && count3<100; i++) {
			    	if (zScoreAbs[perm[i]] >= 2) {
			    		// Gene midpoint shifted by the origin, e.g. genome 4,000,000, ori
			    		// 1,000,000 and gene 500,000..501,000 give midpoint 500,500 and (500,500 -
			    		// 1,000,000 + 4,000,000) % 4,000,000 / 4,000,000 = 0.875.
			    		posGene[count3+offset] = (double)(((genePos[perm[i]][0] + genePos[perm[i]][1])/2-oriBases+genomeSize)%genomeSize)/genomeSize;
			    		if (geneNamesFamiliar[perm[i]].length() == 0) {
				    		labelsGene[count3+offset] = geneNames[perm[i]];
				    	}
			    		else {
			    			labelsGene[count3+offset] = geneNamesFamiliar[perm[i]];
			    		}
			    		
			    		// Colours saturate at |z| = 2: every labelled gene is at the red or blue
			    		// end, with 2 exactly giving pure red and -2 pure blue.
			    		colors[count3+offset] = getRainbow(geneZScores[t][perm[i]], -2, 2);
			    		count3++;
			    	}
			    }

			    // Reorders marks, labels and colours together into ring order for
			    // arrangePositionsOnRing.
			    perm = Sort.mergesort(posGene, posGene.length);
				posTmp = new double[posGene.length];
				labelsTmp = new String[labelsGene.length];
				Color[] colorsTmp = new Color[colors.length];
				for (int i=0; i<posGene.length; i++) {
					posTmp[i] = posGene[perm[i]];
					labelsTmp[i] = labelsGene[perm[i]];
					colorsTmp[i] = colors[perm[i]];
				}
				posGene = posTmp;
				labelsGene = labelsTmp;
				colors = colorsTmp;
				
				// Spread with the same 50-point size that draws these labels.
				double[] positionsGene = arrangePositionsOnRing(posGene, labelsGene, circleSize, fontSize);
				
			    g.setStroke(new BasicStroke(8));
				for (int i=0; i<positionsGene.length; i++) {
			    	// get position on circle x1, y1, x2, y2
					g.setColor(Color.black);
					dim = getDrawStringDimension(labelsGene[i], font);
					
					x1 = offsetX + circleSize/2 + (int)((circleSize/3 - 0*breadth)*Math.sin(2*Math.PI*posGene[i]));
					y1 = img.getHeight()/2 + (int)((circleSize/3 - 0*breadth)*(-Math.cos(2*Math.PI*posGene[i])));
					x2 = offsetX + circleSize/2 + (int)((circleSize/3 - -1*breadth)*Math.sin(2*Math.PI*posGene[i]));
					y2 = img.getHeight()/2 + (int)((circleSize/3 - -1*breadth)*(-Math.cos(2*Math.PI*posGene[i])));
					int x3 = offsetX + circleSize/2 + (int)((circleSize/3 - -2*breadth)*Math.sin(2*Math.PI*positionsGene[i]));
					int y3 = img.getHeight()/2 + (int)((circleSize/3 - -2*breadth)*(-Math.cos(2*Math.PI*positionsGene[i])));
					int x4 = offsetX + circleSize/2 + (int)((circleSize/3 - -3*breadth)*Math.sin(2*Math.PI*positionsGene[i]));
					int y4 = img.getHeight()/2 + (int)((circleSize/3 - -3*breadth)*(-Math.cos(2*Math.PI*positionsGene[i])));
					int x5 = offsetX + circleSize/2 + (int)((circleSize/3 - -3.2*breadth + dim.width/2)*Math.sin(2*Math.PI*positionsGene[i]));
					int y5 = img.getHeight()/2 + (int)((circleSize/3 - -3.2*breadth + dim.width/2)*(-Math.cos(2*Math.PI*positionsGene[i])));
					g.drawLine(x1, y1, x2, y2);
					g.drawLine(x2, y2, x3, y3);
					g.drawLine(x3, y3, x4, y4);
					
					img2 = new BufferedImage((int)dim.getWidth()*2, (int)dim.getWidth()*2, BufferedImage.TYPE_INT_ARGB);
					g2 = img2.createGraphics();
					g2.setFont(font);
					g2.setColor(colors[i]);
					if (positionsGene[i] < 0.5) {
						g2.rotate(2*Math.PI*positionsGene[i] - Math.PI/2, img2.getWidth()/2, img2.getWidth()/2);
						g2.drawString(labelsGene[i], img2.getWidth()/4, img2.getHeight()/2 + (int)dim.getHeight()/2);
						g2.rotate(-2*Math.PI*positionsGene[i] + Math.PI/2, img2.getWidth()/2, img2.getWidth()/2);
						g.drawImage(img2, x5 - img2.getWidth()/2, y5 - img2.getWidth()/2, x5 + img2.getWidth()/2, y5 + img2.getWidth()/2, 0, 0, img2.getWidth(), img2.getWidth(), null);
					}
					else {
						g2.rotate(-2*Math.PI*(1-positionsGene[i]) + Math.PI/2, img2.getWidth()/2, img2.getWidth()/2);
						g2.drawString(labelsGene[i], img2.getWidth()/4, img2.getHeight()/2 + (int)dim.getHeight()/2);
						g2.rotate(2*Math.PI*(1-positionsGene[i]) - Math.PI/2, img2.getWidth()/2, img2.getWidth()/2);
						g.drawImage(img2, x5 - img2.getWidth()/2, y5 - img2.getWidth()/2, x5 + img2.getWidth()/2, y5 + img2.getWidth()/2, 0, 0, img2.getWidth(), img2.getWidth(), null);
					}
				}
				
				minX1 = img.getWidth();
				maxX1 = 0;
				minY1 = img.getHeight();
				maxY1 = 0;

				breakloop:
					for (int i=0; i<img.getHeight(); i++) {
						for (int j=0; j<img.getWidth(); j++) {
							if (img.getRGB(j, i) != 0) {
								minY1 = i;
								break breakloop;
							}
						}
					}
				
				breakloop:
					for (int i=img.getHeight()-1; i>=0; i--) {
						for (int j=0; j<img.getWidth(); j++) {
							if (img.getRGB(j, i) != 0) {
								maxY1 = i;
								break breakloop;
							}
						}
					}
				
				breakloop:
					for (int i=0; i<img.getWidth(); i++) {
						for (int j=0; j<img.getHeight(); j++) {
							if (img.getRGB(i, j) != 0) {
								minX1 = i;
								break breakloop;
							}
						}
					}
				
				breakloop:
					for (int i=img.getWidth()-1; i>=0; i--) {
						for (int j=0; j<img.getHeight(); j++) {
							if (img.getRGB(i, j) != 0) {
								maxX1 = i;
								break breakloop;
							}
						}
					}
				
				img = img.getSubimage(minX1, minY1, maxX1-minX1+1, maxY1-minY1+1);
				ImageIO.write(img, "png", new File(motifPosOut.getAbsolutePath() + "/chromosomal_distribution_motif_" + species + "_" + queries + "_" + label[t] + "_annotated.png"));
			}
			
			bwrScores.flush();
			bwrScores.close();
		
			// sum up the differences in z-scores of leading and lagging
			double diff = 0;
			int count = 0;
			for (int i=0; i<subset.length; i++) {
				if (!Double.isInfinite(zScoresConfLeading[subset[i]]) && !Double.isNaN(zScoresConfLeading[subset[i]]) && !Double.isInfinite(zScoresConfLagging[subset[i]]) && !Double.isNaN(zScoresConfLagging[subset[i]])) {
					diff += zScoresConfLeading[subset[i]]-zScoresConfLagging[subset[i]];
					count++;
				}
			}
			diff /= count;
			
			///////////////////////////
			// null distribution
			///////////////////////////
			double[] randDiff = new double[repeats];
			for (int n=0; n<repeats; n++) {
				count = 0;
				for (int i=0; i<subset.length; i++) {
					if (!Double.isInfinite(zScoresConfLeading[subset[i]]) && !Double.isNaN(zScoresConfLeading[subset[i]]) && !Double.isInfinite(zScoresConfLagging[subset[i]]) && !Double.isNaN(zScoresConfLagging[subset[i]])) {
						if (Math.random()<0.5) {
							randDiff[n] += zScoresConfLeading[subset[i]]-zScoresConfLagging[subset[i]];
						}
						else {
							randDiff[n] += zScoresConfLagging[subset[i]]-zScoresConfLeading[subset[i]];
						}
						count++;
					}
				}
				// If no subset gene passes the filter, count is 0 and the means become NaN.
				randDiff[n] /= count;
			}
			
			double mean = 0, sd = 0;
			for (int n=0; n<repeats; n++) {
				mean += randDiff[n];
			}
			mean /= repeats;
			for (int n=0; n<repeats; n++) {
				sd += (randDiff[n]-mean)*(randDiff[n]-mean);
			}
			sd /= (repeats-1);
			sd = Math.sqrt(sd);
			
			double zScoreDiff = (diff-mean)/sd;
			
			/////
			// test leading/lagging
			/////
			
			lock.lock();
			if (!isPalindromic) {
				bwrExpMot.write(queries + "\tleading/lagging bias\t" + zScoreDiff);
			}
			else {
				bwrExpMot.write(queries + "\tleading/lagging bias\tnot available: palindromic motif");
			}
			bwrExpMot.newLine();
			lock.unlock();
			
			
			/////
			// test coding/template
			/////
			
			// compute difference
			diff = 0;
			// Coding-minus-template difference summed over subset genes without a finiteness
			// filter and divided by the total gene count; the null below uses the same divisor, so
			// the factor cancels in the z-score.
			for (int i=0; i<subset.length; i++) {
				diff += zScoresConfCoding[subset[i]]-zScoresConfTemplate[subset[i]];
			}
			diff /= genePos.length;
			randDiff = new double[repeats];
			for (int n=0; n<repeats; n++) {
				for (int i=0; i<subset.length; i++) {
					if (Math.random()<0.5) {
						randDiff[n] += zScoresConfCoding[subset[i]]-zScoresConfTemplate[subset[i]];
					}
					else {
						randDiff[n] += zScoresConfTemplate[subset[i]]-zScoresConfCoding[subset[i]];
					}
				}
				randDiff[n] /= genePos.length;
			}
			
			mean = 0; 
			sd = 0;
			for (int n=0; n<repeats; n++) {
				mean += randDiff[n];
			}
			mean /= repeats;
			for (int n=0; n<repeats; n++) {
				sd += (randDiff[n]-mean)*(randDiff[n]-mean);
			}
			sd /= (repeats-1);
			sd = Math.sqrt(sd);
			
			zScoreDiff = (diff-mean)/sd;
			
			lock.lock();
			if (!isPalindromic) {
				bwrExpMot.write(queries + "\tcoding/template bias\t" + zScoreDiff);
			}
			else {
				bwrExpMot.write(queries + "\tcoding/template bias\tnot available: palindromic motif");
			}
			bwrExpMot.newLine();
			lock.unlock();
			
			//////
			// test asymmetry ori/ter region
			//////
			
			
			int[] ori = new int[genePos.length];
			int oriTerR = 0, oriTerL = 0;
			// Midpoints of both arcs between ori and ter, e.g. genome 4,000,000, ori 100,000 and
			// ter 2,100,000 give oriTerR 1,100,000 and oriTerL (2,100,000 + 1,000,000) % 4,000,000
			// = 3,100,000.
			if (terBases > oriBases) {
				oriTerR = (terBases + oriBases)/2;
				oriTerL = (terBases + (genomeSize - terBases + oriBases)/2) % genomeSize;
			}
			else {
				// With ter before ori, e.g. ori 3,000,000 and ter 1,000,000, oriTerR is (3,000,000
				// + 1,000,000) % 4,000,000 = 0 and oriTerL is 2,000,000.
				oriTerR = (oriBases + (genomeSize - oriBases + terBases)/2) % genomeSize;
				oriTerL = (oriBases+terBases)/2;
			}
			for (int i = 0; i<subset.length; i++) {
				// When oriTerL > oriTerR, genes starting in (oriTerR, oriTerL] are on the terminus
				// side, e.g. (1,100,000, 3,100,000] holds ter at 2,100,000; otherwise (oriTerL,
				// oriTerR] is the origin side.
				if (oriTerL > oriTerR) {
					if (genePos[subset[i]][0] > oriTerR && genePos[subset[i]][0] <= oriTerL) {
						ori[subset[i]] = -1;
					}
					else {
						ori[subset[i]] = 1;
					}
				}
				else {
					if (genePos[subset[i]][0] > oriTerL && genePos[subset[i]][0] <= oriTerR) {
						ori[subset[i]] = 1;
					}
					else {
						ori[subset[i]] = -1;
					}
				}
			}
			
			
			double avZScoreOri = 0, avZScoreTer = 0;
			int countOri  = 0, countTer = 0;
			for (int i=0; i<subset.length; i++) {
				if (ori[subset[i]] == 1) {
					avZScoreOri += zScoresConf[subset[i]];
					countOri++;
				}
				else {
					avZScoreTer += zScoresConf[subset[i]];
					countTer++;
				}
			}
			avZScoreOri /= countOri;
			avZScoreTer /= countTer;
			
			diff = avZScoreOri-avZScoreTer;
			
			count = 0;
			// Null: each subset gene goes to either side with probability 1/2 and the two side
			// means are subtracted; a side left empty in a repeat gives NaN or infinity there.
			for (int n=0; n<repeats; n++) {
				double avZScoreOriRand = 0, avZScoreTerRand = 0;
				count = 0;
				for (int i=0; i<subset.length; i++) {
					if (Math.random() < 0.5) {
						avZScoreOriRand += zScoresConf[subset[i]];
						count++;
					}
					else {
						avZScoreTerRand += zScoresConf[subset[i]];
					}
				}
				randDiff[n] = avZScoreOriRand / count - avZScoreTerRand / (subset.length-count);
			}
			
			mean = 0;
			sd = 0;
			for (int n=0; n<repeats; n++) {
				mean += randDiff[n];
			}
			mean /= repeats;
			for (int n=0; n<repeats; n++) {
				sd += (randDiff[n]-mean)*(randDiff[n]-mean);
			}
			sd /= (repeats-1);
			sd = Math.sqrt(sd);
			
			zScoreDiff = (diff-mean)/sd;
			
			lock.lock();
			bwrExpMot.write(queries + "\toriTer bias\t" + zScoreDiff);
			bwrExpMot.newLine();
			lock.unlock();
			
			//////
			// test asymmetry between the two replichores
			//////
			
			int[] replichore = new int[genePos.length];
			double lr = 0;
			for (int i = 0; i<subset.length; i++) {
				if (terBases > oriBases) {
					if (genePos[subset[i]][0] >= oriBases && genePos[subset[i]][0] < terBases) {
						replichore[subset[i]] = 1;
					}
					else {
						replichore[subset[i]] = -1;
					}
				}
				else {
					if (genePos[subset[i]][0] >= terBases && genePos[subset[i]][0] < oriBases) {
						replichore[subset[i]] = -1;
					}
					else {
						replichore[subset[i]] = 1;
					}
				}
			}
			
			avZScoreOri = 0;
			avZScoreTer = 0;
			countOri  = 0;
			countTer = 0;
			for (int i=0; i<subset.length; i++) {
				if (replichore[subset[i]] == 1) {
					avZScoreOri += zScoresConf[subset[i]];
					countOri++;
				}
				else {
					avZScoreTer += zScoresConf[subset[i]];
					countTer++;
				}
			}
			avZScoreOri /= countOri;
			avZScoreTer /= countTer;
			
			diff = avZScoreOri-avZScoreTer;
			
			// uses the null distribution of the ori/ter test
			zScoreDiff = (diff-mean)/sd;
			
			lock.lock();
			bwrExpMot.write(queries + "\treplichore bias\t" + zScoreDiff);
			bwrExpMot.newLine();
			lock.unlock();
			
			
			// get zScore subsets of genome
			if (subset.length != genePos.length) {
				double zScore = MotifSetAnalysisComplementBatchServer.computeMotifConfidenceSubset(motifs[0], probsAll, subset)[2];
				lock.lock();
				bwrExpMot.write(queries + "\tsubset bias\t" + zScore);
				bwrExpMot.newLine();
				lock.unlock();
			}
		} catch (Exception e) {
			// Any exception prints its trace and ends the whole JVM, stopping every other thread
			// as well.
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * For each gene, the range of windowSize/stepSize bins that ends spread/2 bins after the bin
	 * holding its first base, wrapped around nSteps bins. Example: step 1000 and window 10,000
	 * give spread 10; a gene starting at 123,456 lies in bin 123, so [1] is 128 and [0] is 118.
	 * Near the end, bin nSteps-2 gives [1] = 3 and [0] = nSteps-7.
	 */
	private static int[][] geneToWindow(int[][] genes, int windowSize, int stepSize, int nSteps) {
		// wrap at end
		int[][] gtw = new int[genes.length][2];
		int spread = windowSize/stepSize;
		for (int i=genes.length-1; i>=0; i--) {
			gtw[i][1] = ((genes[i][0]/stepSize + spread/2)%nSteps);
			gtw[i][0] = (gtw[i][1] - spread + nSteps)%nSteps;
		}
		return gtw;
	}
	
	/**
	 * Maps val linearly through blue, cyan, green, yellow and red over four equal quarters of
	 * [min, max]; below min is pure blue, above max pure red, NaN and infinity grey. Example with
	 * -3..3: quarters are 1.5 wide, -1.5 gives cyan (0,255,255), 0 gives green (0,255,0) and 3
	 * gives red.
	 */
	public static Color getRainbow(double val, double min, double max) {
		if (Double.isNaN(val) || Double.isInfinite(val)) {
			return Color.GRAY;
		}
		else {
			if (val<min) {
				return new Color(0, 0, 255);
			}
			else if (val-min < (max-min)/4) {
				// first quarter: blue to cyan
				double locMin = min;
				double locMax = min + (max-min)/4;
				return new Color(0, (int)(255*((val-locMin)/(locMax-locMin))), 255);
			}
			else if (val-min < (max-min)/2) {
				// second quarter: cyan to green
				double locMin = min + (max-min)/4;
				double locMax = min + (max-min)/2;
				return new Color(0, 255, (int)(255*(1-(val-locMin)/(locMax-locMin))));
			}
			else if (val-min < 3*(max-min)/4) {
				// third quarter: green to yellow
				double locMin = min + (max-min)/2;
				double locMax = min + 3*(max-min)/4;
				return new Color((int)(255*((val-locMin)/(locMax-locMin))), 255, 0);
			}
			else if (val<=max) {
				// last quarter: yellow to red
				double locMin = min + 3*(max-min)/4;
				double locMax = max;
				return new Color(255, (int)(255*(1-(val-locMin)/(locMax-locMin))), 0);
			}
			// larger than max
			return new Color(255, 0, 0);
		}
	}
	
	/**
	 * Four-neighbour flood fill from (x, y) over pixels whose ARGB value is exactly 0, using a
	 * LinkedList as an explicit stack of x,y pairs instead of recursion; any drawn pixel forms the
	 * boundary, and an open region spreads to every connected transparent pixel. Each pixel is
	 * painted through g as a 1-pixel line, so the stroke should be 1 wide, as it is at both call
	 * sites; col must not have ARGB 0, or painted pixels stay 0 and are pushed again without end.
	 */
	public static void fillColor(BufferedImage img, Graphics2D g, int x, int y, Color col, Color border) {
		LinkedList<Integer> stack = new LinkedList<Integer>();
		stack.addFirst(y);
		// x is pushed last so it is popped first, matching the read order in the loop.
		stack.addFirst(x);
		while (!stack.isEmpty()) {
			x = stack.removeFirst();
			y = stack.removeFirst();
			if (x < 0 || y<0 || x>=img.getWidth() || y>=img.getHeight() || img.getRGB(x, y) != 0) {
				continue;
			}
			g.setColor(col);
			g.drawLine(x, y, x, y);
			stack.addFirst(y);stack.addFirst(x-1);
			stack.addFirst(y);stack.addFirst(x+1);
			stack.addFirst(y-1);stack.addFirst(x);
			stack.addFirst(y+1);stack.addFirst(x);
		}
	}
	
	/**
	 * Grows every pixel that differs from free by one pixel per iteration: all such pixels are
	 * collected first, then each of their four neighbours still equal to free is painted with
	 * border. Collecting before painting keeps pixels painted in one pass from spreading further
	 * within that pass.
	 */
	public static void outline(BufferedImage img, Graphics2D g, Color border, Color free, int iterations) {
		for (int n=0; n<iterations; n++) {
			g.setColor(border);
			int nBorderPixels = 0;
			int[][] borderPixels = new int[img.getWidth()*img.getHeight()][2];
			int rgbFree = free.getRGB();
			for (int i=0; i<img.getWidth(); i++) {
				for (int j=0; j<img.getHeight(); j++) {
					if (img.getRGB(i, j) != rgbFree) {
						borderPixels[nBorderPixels][0] = i;
						borderPixels[nBorderPixels][1] = j;
						nBorderPixels++;
					}
				}
			}
			for (int i=0; i<nBorderPixels; i++) {
				int x = borderPixels[i][0]-1, y = borderPixels[i][1];
				if (x >= 0 && x < img.getWidth() && y >= 0 && y < img.getHeight() && img.getRGB(x, y) == rgbFree) {
					g.drawLine(x, y, x, y);
				}
				x = borderPixels[i][0];
				y = borderPixels[i][1]-1;
				if (x >= 0 && x < img.getWidth() && y >= 0 && y < img.getHeight() && img.getRGB(x, y) == rgbFree) {
					g.drawLine(x, y, x, y);
				}
				x = borderPixels[i][0]+1;
				y = borderPixels[i][1];
				if (x >= 0 && x < img.getWidth() && y >= 0 && y < img.getHeight() && img.getRGB(x, y) == rgbFree) {
					g.drawLine(x, y, x, y);
				}
				x = borderPixels[i][0];
				y = borderPixels[i][1]+1;
				if (x >= 0 && x < img.getWidth() && y >= 0 && y < img.getHeight() && img.getRGB(x, y) == rgbFree) {
					g.drawLine(x, y, x, y);
				}
			}
		}
	}
	
	/**
	 * Measures inked size by rendering the string on a transparent image with its baseline just
	 * below the bottom row, then scanning for non-transparent pixels. Width is the rightmost inked
	 * column counted from x = 0, height the rise of the tallest glyph; descenders fall outside the
	 * image and are not counted. An empty string or font size 0 gives width 0 and BufferedImage
	 * throws; a string without ink, such as a space, gives 0 x 0.
	 */
	public static Dimension getDrawStringDimension(String string, Font font) {
		int width = font.getSize() * string.length() * 2;
		int height = font.getSize()*2;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
	    g.setFont(font);
	    g.setColor(Color.black);
		g.drawString(string, 0, height);
		int maxX = 0, minY = height;
		for (int x=0; x<width; x++) {
			for (int y=0; y<height; y++) {
				if ((img.getRGB(x, y) >>> 24) > 0) {
					maxX = Math.max(maxX, x);
					minY = Math.min(minY, y);
				}
			}
		}
		return new Dimension(maxX, height-minY);
	}
	
	/**
	 * Spreads label angles, fractions of a turn given in ring order, until neighbours are at least
	 * ir apart, nudging them by 0.001 per pass and returning a new array; the caller's pos stays
	 * unchanged because each pass builds posNew. The font only measures the tallest label, and it
	 * is shrunk until all labels could fit evenly.
	 */
	public static double[] arrangePositionsOnRing(double[] pos, String[] labels, int circleSize, int fontSize) {
		Font font = new Font("Times New Roman", Font.BOLD, fontSize);
		int maxX = 0, maxY = 0;
		for (int i=0; i<labels.length; i++) {
			Dimension dim = getDrawStringDimension(labels[i], font);
			if (dim.width > maxX) {
				maxX = dim.width;
			}
			if (dim.height > maxY) {
				maxY = dim.height;
			}
		}
		
		Dimension dim = new Dimension(maxX, maxY);
		// Minimum gap as a fraction of the turn: 1.5 label heights over the circumference at
		// radius circleSize/3, e.g. a 35 px label on a 3000 px circle gives 52.5/6283, about
		// 0.0084.
		double ir = (1.5*dim.getHeight()/((2*Math.PI*circleSize/3)));
		// Shrinks the measuring font from fontSize downward until ir < 0.9/n, leaving room for n
		// labels at the even spacing 1/n, e.g. 20 labels need ir below 0.045; reaching size 0
		// would make getDrawStringDimension build a zero-width image and throw.
		for (; fontSize>=0; fontSize--) {
			font = new Font("Times New Roman", Font.BOLD, fontSize);
			maxX = 0; 
			maxY = 0;
			for (int i=0; i<labels.length; i++) {
				dim = getDrawStringDimension(labels[i], font);
				if (dim.width > maxX) {
					maxX = dim.width;
				}
				if (dim.height > maxY) {
					maxY = dim.height;
				}
			}
			dim = new Dimension(maxX, maxY);
			ir = (1.5*dim.getHeight()/((2*Math.PI*circleSize/3)));
			if (ir<0.9/pos.length) {
				break;
			}
		}
		
		double step = 0.001;
		double[] posOld = new double[pos.length];
		System.arraycopy(pos, 0, posOld, 0, pos.length);
		
		int nGroups;
		// Each pass regroups and nudges, and the loop ends when every label is its own group, i.e.
		// no two neighbours, last and first across the wrap included, are closer than ir.
		do {
			int[] groups = new int[pos.length];
			int[] posInGroups = new int[pos.length];
			int posG = 1;
			int group = 0;
			// Chains neighbours closer than ir, by circular distance so 0.99 and 0.01 are 0.02
			// apart, into groups; each group's first member keeps rank 0 in posInGroups and the
			// next ones get 1, 2 and so on.
			for (int i=1; i<pos.length; i++) {
				double dist = Math.min(Math.abs(pos[i]-pos[i-1]), 1-Math.abs(pos[i]-pos[i-1]));
				if (dist<ir) {
					groups[i] = group;
					posInGroups[i] = posG;
					posG++;
				}
				else {
					group++;
					groups[i] = group;
					posG = 1;
				}
			}
			double dist = Math.min(Math.abs(pos[0]-pos[pos.length-1]), 1-Math.abs(pos[0]-pos[pos.length-1]));
			if (dist<ir && group>0) {
				// merge the last group with the first one across the wrap-around, unless they are one group
				int index = pos.length-1;
				// The merged tail keeps its ranks and the leading members of group 0 continue
				// counting after the tail's last rank, so a group that wraps is ranked in ring
				// order.
				posG = posInGroups[pos.length-1]+1;
				group = groups[pos.length-1];
				while (index>=0 && groups[index] == group) {
					groups[index] = 0;
					index--;
				}
				index = 0;
				while (index<pos.length && groups[index] == 0) {
					posInGroups[index] = posG++;
					index++;
				}
				group--;
			}
			
			nGroups = group+1;
			
			int index;
			// Finds the first group start (rank 0); the walk begins one element before it, at the
			// end of the preceding group, so each group is entered from its highest rank.
			for (index=0; index < pos.length && posInGroups[index] != 0; index++);
			
			int start=(index -1 + pos.length)%pos.length;
			group = groups[start];
			posG = posInGroups[start];
			double[] posNew = new double[pos.length];
			index = start;
			// Walking backwards, posG becomes the top rank of the current group; members above
			// half of it move +0.001, those below half move -0.001 and a middle one stays, e.g.
			// ranks 0, 1, 2 move back, stay, forward. Java's % keeps the sign, so a label pushed
			// below 0 gets a small negative fraction, which draws at the same angle.
			do {
				if (groups[index] != group) {
					posG = posInGroups[index];
					group = groups[index];
				}
				if (posInGroups[index] > posG/(double)2) {
					posNew[index] = (pos[index]+step)%1;
				}
				else if (posInGroups[index] < posG/(double)2) {
					posNew[index] = (pos[index]-step)%1;
				}
				else {
					posNew[index] = pos[index];
				}
				index = (index - 1+pos.length)%pos.length;
			} while (index != start);
			pos = posNew;
		} while (nGroups < pos.length);
		
		return pos;
	}
}
