/*
 * Runs a batch motif analysis over each genome FASTA (.fna) in a data folder that has a same-named
 * .gff beside it. For each genome, main reads the symbol, codon and motif tables and settles the
 * origin and terminus. It then keeps the coding sequences that pass isCDS, counts their nucleotide
 * words and builds a suffix tree over the '$'-joined translations. Next it runs
 * AnalyseMotifThreadComplementServer threads, nThreads at a time and one per motif line, all
 * sharing one lock and one global_data writer that main closes after the last thread ends. The
 * static helpers translate, reverse-complement and expand motifs, and compute z-scores and
 * randomisation statistics from a shared random array whose slot 0 is a cursor.
 */
package server_version;

import accessories.Sort;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

import suffixtree.Suffixtree;

/**
 * Holds only static members; main and the helpers share data only through arguments and local
 * variables, never through fields.
 */
public class MotifSetAnalysisComplementBatchServer {

	/**
	 * Handles the genomes one after another, and within a genome the order of steps matters: the
	 * origin and terminus, the gene table, the codon frequencies and the protein suffix tree must
	 * all exist before the first thread starts. Any exception while handling a genome prints the
	 * file name and stops the whole program with status 1, so any genomes not yet handled are
	 * skipped.
	 */
	public static void main(String[] args) {
		CommandLineValuesServer clValues = new CommandLineValuesServer();
		CmdLineParser parser = new CmdLineParser(clValues);
		parser.setUsageWidth(80);
		File dataFolder = null;
		File folder = null;
		File motifFile = null;
		File symbolFile = null;
		File codingFile = null;
		File subsetFile = null;
		String species = null;
		String oriPos = null;
		String terPos = null;
		// Defaults to 1 and is replaced for each genome by the cores option, which is parsed from
		// a string.
		int nThreads = 1;
		try {
			parser.parseArgument(args);
		} catch (CmdLineException e) {
			System.err.println(e.getMessage());
			System.err.println("java -jar target/motif-set-analysis-1.0.jar [options...]");
			parser.printUsage(System.err);
			System.err.println();
			System.exit(1);
		}

		// These defaults go unchanged to every thread when the matching option is absent.
		int nWindows = 10;
		int windowSizeIncrement = 50000;
		int windowStepSize = 4000;
		if (clValues.getNWindows() != null)
			nWindows = clValues.getNWindows();
		if (clValues.getWindowStepSize() != null)
			windowStepSize = clValues.getWindowStepSize();
		if (clValues.getWindowSizeIncrement() != null)
			windowSizeIncrement = clValues.getWindowSizeIncrement();
		
		// Any option value other than 0 counts as true.
		boolean showOri = true;
		if( clValues.getShowOri() != null )
			showOri = clValues.getShowOri() == 0 ? false : true;
		
		
		// Checked before any input is read, so a run without an output folder stops with status 1
		// straight away.
		if (clValues.getGeneOutputFolderName() == null) {
			System.out.println("No output folder specified. Use '-o <yourfolder>'.");
			System.exit(1);
		}
		

		
		dataFolder = new File(clValues.getDataFolder());
		System.out.println(dataFolder);
	    // listFiles returns null when the path is not a directory, so the data folder must exist
	    // as a directory for the scan below to work.
	    File [] files = dataFolder.listFiles();
	    HashMap<String, Integer> species2ori = new HashMap<>();
	    HashMap<String, Integer> species2ter = new HashMap<>();
	    BufferedReader br;
	    try{
	    	// Each line of oris.txt and ters.txt is a species name, a tab and an integer position.
	    	// A later line for the same species replaces an earlier one, and these values override
	    	// the command-line positions. Either file may be absent, and a malformed line ends the
	    	// program through the catch below.
	    	if( (new File(dataFolder.getAbsolutePath()+"/oris.txt")).exists() ){
			    br = new BufferedReader( new FileReader(dataFolder.getAbsolutePath()+"/oris.txt") );
			    String line;
			    while( (line = br.readLine()) != null ){
			    	String [] data = line.split("\t");
			    	species2ori.put(data[0], Integer.parseInt(data[1]));
			    }
		    }
	    	if( (new File(dataFolder.getAbsolutePath()+"/ters.txt")).exists() ){
			    br = new BufferedReader( new FileReader(dataFolder.getAbsolutePath()+"/ters.txt") );
			    String line;
			    while( (line = br.readLine()) != null ){
			    	String [] data = line.split("\t");
			    	species2ter.put(data[0], Integer.parseInt(data[1]));
			    }
		    }
	    } catch(Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	    // A .fna file counts only when a .gff with the same base name lies next to it; because
	    // this is a HashSet, the processing order is unspecified.
	    HashSet<File> validFiles = new HashSet<>();
	    for( int i = 0; i < files.length; i++ ){
	    	if( files[i].getName().endsWith(".fna") ){  	    	
		    	// Cutting the last four characters strips ".fna" before ".gff" is appended, so
		    	// /data/abc.fna gives /data/abc.gff.
		    	File gffFile = new File(files[i].getAbsolutePath().substring(0, files[i].getAbsolutePath().length()-4)+".gff");
		    	species = files[i].getName().substring(0, files[i].getName().length()-4);
		    	if( gffFile.exists() )
		    		validFiles.add(files[i]);	    		
	    	}
	    }
	    System.out.println("valid files: "+validFiles.size());
	    
	    for( Iterator<File> iterF = validFiles.iterator(); iterF.hasNext(); ){
	    	File file = iterF.next();
	    	System.out.println(file.getAbsolutePath().substring(0, file.getAbsolutePath().length()-4)+".gff");
	    	
		    try{
				File gffFile = new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().length()-4)+".gff");
				File seqFile = file;
				// The option paths are read again for every genome, so all genomes share the same
				// motif, symbol, coding and subset files.
				folder = new File(clValues.getGeneOutputFolderName());
				motifFile = new File(clValues.getMotifFileName());
				symbolFile = new File(clValues.getSymbolFile());
				codingFile = new File(clValues.getCodingFile());
				subsetFile = clValues.getMotifRegionFile() == null ? null : new File(clValues.getMotifRegionFile());
		
				if (gffFile == null) {
					System.err.println("no gff file specified");
					System.exit(1);
				}
				if (seqFile == null) {
					System.err.println("no genome sequence file specified");
					System.exit(1);
				}
				if (folder == null) {
					System.err.println("no output folder specified");
					System.exit(1);
				}
				if (motifFile == null) {
					System.err.println("no motif file specified");
					System.exit(1);
				} 
				if (symbolFile == null) {
					System.err.println("symbol file specified");
					System.exit(1);
				} 
				if (codingFile == null) {
					System.err.println("no coding file specified");
					System.exit(1);
				}
				 
				
				// A cores value that is not a number throws NumberFormatException, which the outer
				// handler catches before exiting.
				if( clValues.getCores() != null )
					nThreads = Integer.parseInt(clValues.getCores());
								
				
				species = file.getName().substring(0, file.getName().length()-4);
				
				// Positions from oris.txt and ters.txt replace the command-line values only for
				// the species listed there; a position that is still null here triggers the skew
				// estimate below.
				oriPos = clValues.getOriPosition();
				terPos = clValues.getTerPosition();
				if( species2ori.get(species) != null )
					oriPos = ""+species2ori.get(species);
				if( species2ter.get(species) != null )
					terPos = ""+species2ter.get(species);
				
				// suffix names this genome's output files, global_data_<suffix>.txt and
				// oriTer_<suffix>.txt, in the output folder.
				String suffix;
				if(species != null)
					suffix = species;
				else {
					suffix = seqFile.getName().substring(seqFile.getName().lastIndexOf("/")+1, seqFile.getName().length()-4);
					species = suffix;
				}
				
				// One writer per genome, handed to every thread; main closes it only after all
				// threads have ended.
				BufferedWriter bwrExpMot = new BufferedWriter( new FileWriter(folder.getAbsolutePath()+"/global_data_"+suffix+".txt") );
				// localOut and motifPosOut both point at the output folder and are passed to every
				// thread.
				File localOut = folder;
				File motifPosOut = folder;
				
				// The symbol file's header line is skipped. Each further line is tab-separated:
				// column 0 holds one or more symbols, column 1 the nucleotides they stand for and
				// column 3 their reverse-complement character. Every symbol in column 0 maps to
				// all characters of column 1; when column 3 has several characters, the repeated
				// put keeps the last one. Column 2 is not read, but each line needs at least four
				// columns.
				br = new BufferedReader( new FileReader(symbolFile) );
				HashMap<Character, char []> symbol2Nuc = new HashMap<Character, char[]>();
				HashMap<Character, Character> symbol2RC = new HashMap<>();
				br.readLine();
				String line;
				while( (line = br.readLine()) != null ){
					String [] data = line.split("\t");
					for( int i = 0; i < data[0].length(); i++ ){
						for( int j = 0; j < data[1].length(); j++ )
							symbol2Nuc.put(data[0].charAt(i), data[1].toCharArray());
						for( int j = 0; j < data[3].length(); j++ )
							symbol2RC.put(data[0].charAt(i), data[3].charAt(j));
					}	
				}
				br.close();
				// symbols follows HashMap key order, so its order is unspecified.
				char [] symbols = new char[symbol2Nuc.keySet().size()];
				Iterator<Character> iterC = symbol2Nuc.keySet().iterator();
				int index = 0;
				while( iterC.hasNext() )
					symbols[index++] = iterC.next();
				
				char [] alpha = {'A', 'C', 'G', 'T'};
				
				// Each coding-file line is a codon, a tab and an amino-acid string, with no
				// header; aa2triplets is the inverse and groups synonymous codons. A codon listed
				// twice keeps only its last amino acid in triplet2aa but stays in the groups of
				// both amino acids in aa2triplets.
				HashMap<String, String> triplet2aa = new HashMap<>();
				HashMap<String, HashSet<String>> aa2triplets = new HashMap<>();
				br = new BufferedReader( new FileReader(codingFile) );
				while( (line = br.readLine()) != null ){
					String [] data = line.split("\t");
					triplet2aa.put(data[0], data[1]);
					HashSet<String> triplets = aa2triplets.get(data[1]);
					if( triplets == null ){
						triplets = new HashSet<>();
						aa2triplets.put(data[1], triplets);
					}
					triplets.add(data[0]);
				}
				br.close();

								
				// in and vals are parallel arrays: row k holds a codon's characters and vals[k]
				// its amino acid, in HashMap order.
				char [][] in = new char[triplet2aa.keySet().size()][3];
				String [] vals = new String[triplet2aa.keySet().size()];
				Iterator<String> iterS = triplet2aa.keySet().iterator();
				int ind = 0;
				while( iterS.hasNext() ){
					String triplet = iterS.next();
					in[ind] = triplet.toCharArray();
					vals[ind] = triplet2aa.get(triplet);
					ind++;
				}


				// Only the first line is skipped as a FASTA header, and all remaining lines are
				// concatenated and upper-cased, so the file is expected to hold a single record.
				br = new BufferedReader( new FileReader(seqFile) );
				StringBuffer seq = new StringBuffer();
				br.readLine();
				while( (line = br.readLine()) != null )
					seq.append(line);
				br.close();
				String genomeSeq = seq.toString().toUpperCase();

				
				
				// Without a given origin or terminus, the GC skew predicts it.
				int [] oriTer = oriPos == null || terPos == null ? findOriTer(genomeSeq, symbol2RC) : null;
				// oriTer is read only when a position is missing, which is exactly when it was
				// computed.
				int oriBases;
				if( oriPos == null )
					oriBases = oriTer[0];
				else
					oriBases = Integer.parseInt(oriPos);
				
				int terBases;
				if( terPos == null )
					terBases = oriTer[1];
				else
					terBases = Integer.parseInt(terPos);

				
				// Records the origin and terminus actually used, separated by a tab.
				BufferedWriter bwrOriTer = new BufferedWriter( new FileWriter(folder.getAbsolutePath()+"/oriTer_"+suffix+".txt") );
				
				bwrOriTer.write(oriBases+"\t"+terBases);
				bwrOriTer.newLine();
				bwrOriTer.flush();
				bwrOriTer.close();



				// first pass: count the valid coding sequences
				br = new BufferedReader( new FileReader(gffFile) );
				while( (line = br.readLine()).startsWith("#") );
				
				// data is reused by both passes and holds the tab-split columns of the current GFF
				// line.
				String [] data;
				int nGenes = 0;
				// The line left by the header-skipping loop is already a feature line, so a
				// do-while handles it before reading on. The continue for out-of-range features
				// jumps to the loop condition, which still reads the next line.
				do{
					data = line.split("\t");
					if( data.length >= 9 && data[2].equals("CDS") ){
						// GFF coordinates are 1-based and inclusive; subtracting 1 gives a 0-based
						// inclusive span, so columns 101 and 400 become start 100 and stop 399, a
						// 300-base span.
						int start = Integer.parseInt(data[3])-1;
						int stop = Integer.parseInt(data[4])-1;
						if( start >= genomeSeq.length() || stop >= genomeSeq.length() )
							continue;
						int strand = data[6].equals("+") ? 1 : -1;
						String geneSeq;
						if( strand == 1 )
							geneSeq = genomeSeq.substring(start, stop+1);
						else
							geneSeq = reverseComplement( genomeSeq.substring(start, stop+1), symbol2RC );

						// When the span does not end in a stop codon, it is widened by three bases
						// downstream, but only if that stays inside the genome. A forward gene
						// moves stop up by 3, and a reverse gene moves start down by 3 before its
						// reverse complement is read again; a forward CDS 100..399 becomes
						// 100..402.
						if( !geneSeq.endsWith("TAA") && !geneSeq.endsWith("TAG") && !geneSeq.endsWith("TGA") ){
							if( strand == 1 && stop+3 < genomeSeq.length() ){
								stop+=3;
								geneSeq = genomeSeq.substring(start, stop+1);
							} else if ( strand == -1 && start-3 >= 0 ) {
								start-=3;
								geneSeq = reverseComplement( genomeSeq.substring(start, stop+1), symbol2RC );
							}
						}	
						// Only spans that pass isCDS are counted, and this count sizes the arrays
						// filled by the second pass.
						if( isCDS(geneSeq, triplet2aa) )
							nGenes++;

					}
				} while( (line = br.readLine()) != null );
				br.close();

				// second pass: collect positions, names and functions of the coding sequences
				br = new BufferedReader( new FileReader(gffFile) );
				while( (line = br.readLine()).startsWith("#") );
				// The second pass applies the same bounds, stop-codon widening and isCDS test as
				// the first, so it fills exactly nGenes rows. The genePos columns are the 0-based
				// start, the 0-based inclusive stop after widening, the strand (+1 or -1), and the
				// replichore, which is filled in further down.
				int [][] genePos = new int[nGenes][4];
				String [] geneNames = new String[nGenes];
				String [] geneNamesFamiliar = new String[nGenes];
				String [] geneFunction = new String[nGenes];
				// nGenes is reset here and reused as the fill index.
				nGenes = 0;
				// geneID and nameFam hold the attributes of the most recent "gene" line, so each
				// following CDS can compare its Parent with that ID.
				String geneID = "";
				String nameFam = "";
				do{
					data = line.split("\t");
					if( data.length >= 9 && data[2].equals("gene") ){
						// A trailing ';' makes every attribute value, including the last, end at a
						// ';'; for example "ID=g1;Name=n1" yields the ID g1 and the name n1.
						if( !data[8].endsWith(";") )
							data[8] += ";";
						geneID = data[8].substring(data[8].indexOf("ID=")+3);
						geneID = geneID.substring(0, geneID.indexOf(';'));
						nameFam = data[8].substring(data[8].indexOf("Name=")+5);
						nameFam = nameFam.substring(0, nameFam.indexOf(';'));
					}
					// CDS lines whose coordinates fall outside the genome are skipped, as in the
					// first pass.
					if( data.length >= 9 && data[2].equals("CDS") && 
							Integer.parseInt(data[3])-1 < genomeSeq.length() && Integer.parseInt(data[4])-1 < genomeSeq.length() ){						
						if( !data[8].endsWith(";") )
							data[8] += ";";
						// The Parent, Note and Name values are each cut out between "key=" and the
						// next ';'.
						String parent =  data[8].substring(data[8].indexOf("Parent=")+7);
						parent = parent.substring(0, parent.indexOf(';'));
						String func = data[8].substring(data[8].indexOf("Note=")+5);
						func = func.substring(0, func.indexOf(';'));
						String name =  data[8].substring(data[8].indexOf("Name=")+5);
						name = name.substring(0, name.indexOf(';'));
						int start = Integer.parseInt(data[3])-1;
						int stop = Integer.parseInt(data[4])-1;
						int strand = data[6].equals("+") ? 1 : -1;
						String geneSeq;
						if( strand == 1 )
							geneSeq = genomeSeq.substring(start, stop+1);
						else
							geneSeq = reverseComplement( genomeSeq.substring(start, stop+1), symbol2RC );
						if( !geneSeq.endsWith("TAA") && !geneSeq.endsWith("TAG") && !geneSeq.endsWith("TGA") ){
							if( strand == 1 && stop+3 < genomeSeq.length() ){
								stop+=3;
								geneSeq = genomeSeq.substring(start, stop+1);
							} else if ( strand == -1 && start-3 >= 0 ) {
								start-=3;
								geneSeq = reverseComplement( genomeSeq.substring(start, stop+1), symbol2RC );
							}
						}							
						// Rejected spans are reported and leave no row, just as the first pass did
						// not count them.
						if( isCDS(geneSeq, triplet2aa) ){
							genePos[nGenes][0] = start;
							genePos[nGenes][1] = stop;
							genePos[nGenes][2] = strand;
							geneNames[nGenes] = name;
							geneFunction[nGenes] = func;
							// The familiar name comes from the enclosing gene line only when this
							// CDS points to it through Parent; otherwise an empty string is
							// stored.
							if( parent.equals(geneID) )
								geneNamesFamiliar[nGenes] = nameFam;
							else
								geneNamesFamiliar[nGenes] = "";
							nGenes++;
						} else {
							System.out.println("Not a valid cds '"+name+"'. Please check if the gff file belongs to the provided fasta file.");							
						}
					}
				} while( (line = br.readLine()) != null );
				br.close();

				// Both the CDS name and the familiar name, lower-cased, map to the gene's row.
				// With duplicate names the later row wins, and the empty familiar name also ends
				// up mapped to some row.
				HashMap<String, Integer> geneName2index = new HashMap<>();
				for( int i = 0; i < genePos.length; i++ ){
					geneName2index.put(geneNames[i].toLowerCase(), i);
					geneName2index.put(geneNamesFamiliar[i].toLowerCase(), i);
				}
				int [] subset;
				// Without a subset file every gene index is used, in order. With one, each line is
				// looked up case-insensitively under either name: unknown lines are ignored, a
				// gene named twice is kept once, and the resulting order follows HashSet
				// iteration.
				if( subsetFile == null ){
					subset = new int[genePos.length];
					for( int i = 0; i< subset.length; i++ )
						subset[i] = i;
				} else {
					HashSet<Integer> subsetTmp = new HashSet<>();
					br = new BufferedReader( new FileReader(subsetFile) );
					Integer id;
					while( (line = br.readLine()) != null )
						if( (id = geneName2index.get(line.toLowerCase())) != null )
							subsetTmp.add(id);
					br.close();
					index = 0;
					subset = new int[subsetTmp.size()];
					Iterator<Integer> iterI = subsetTmp.iterator();
					while( iterI.hasNext() )
						subset[index++] = iterI.next();
					
					br = new BufferedReader( new FileReader(subsetFile) );
					index = 0;
					while( (line = br.readLine()) != null )
						if( geneName2index.get(line) != null )
							index++;
					br.close();
				}
				
				
				
				// replichore of each gene: 1 between ori and ter, -1 otherwise
				for( int i = 0; i < genePos.length; i++ ){
					// Each gene goes to a replichore by its midpoint, computed with integer
					// division. With ori 100 and ter 2000, midpoint 500 gives 1 and midpoint 50
					// gives -1. With ori 3000 and ter 1000 the +1 side wraps past the sequence
					// end: midpoints 3500 and 500 give 1, and 2000 gives -1.
					int pos = (genePos[i][0]+genePos[i][1])/2;
					if( oriBases < terBases ){
						if( pos < oriBases || pos >= terBases )
							genePos[i][3] = -1;
						else
							genePos[i][3] = 1;
					} else {
						if( pos < terBases || pos >= oriBases )
							genePos[i][3] = 1;
						else
							genePos[i][3] = -1;
					}
				}

		
				
				int [][] annotatedGene;
				
				// annotatedGene has one slot per genome base, holding the indices of all genes
				// that cover that base; bases outside genes stay null. Each overlapping gene grows
				// the slot by one entry, so the indices appear in increasing order.
				annotatedGene = new int[ genomeSeq.length() ][];
				for( int i = 0; i < genePos.length; i++ )
					for( int j = genePos[i][0]; j <= genePos[i][1]; j++  ){
						if( annotatedGene[j] == null )
							annotatedGene[j] = new int[1];
						else {
							int [] tmp = new int[annotatedGene[j].length+1];
							System.arraycopy(annotatedGene[j], 0, tmp, 0, annotatedGene[j].length);
							annotatedGene[j] = tmp;
						}
						annotatedGene[j][annotatedGene[j].length-1] = i;
					}
				
							
				
				// tripletFreq[l] and freqs[l] hold frequencies of words of length l+1, with 4, 16
				// and 64 slots respectively.
				@SuppressWarnings("unchecked")
				HashMap<String, Double> [] tripletFreq = new HashMap[3];
				HashMap<String, Double> aaFreq = new HashMap<>();
				double [][] freqs = new double[3][];
				for( int i = 0; i < freqs.length; i++){
					tripletFreq[i] = new HashMap<>();
					freqs[i] = new double[ (int) Math.pow(4, i+1) ];
				}
				
				// Nucleotides are coded A=0, C=1, G=2, T=3, so a word's slot is its base-4 value;
				// ATG gives 0*16+3*4+2 = 14.
				char [] nucleotides = new char[]{'A', 'C', 'G', 'T'};
				HashMap<Character, Integer> symbol2number = new HashMap<>();
				for( int i = 0; i < nucleotides.length; i++ )
					symbol2number.put(nucleotides[i], i);
				
				// count mono-, di- and trinucleotides in the coding frames
				for( int i = 0; i < genePos.length; i++ ){
					// Reverse-strand genes are read as their reverse complement, so every count is
					// taken in the gene's own reading direction.
					String geneSeq =  genomeSeq.substring(genePos[i][0], genePos[i][1]+1);
					if( genePos[i][2] == -1 )
						geneSeq = reverseComplement(geneSeq, symbol2RC);
					
					// Words of length l are taken without overlap, stepping by l from the gene
					// start, so trinucleotides are codons and dinucleotides start at even offsets.
					// A word containing any character other than A, C, G or T is skipped.
					for( int l = tripletFreq.length; l >= 1; l-- )
						for( int j = 0; j < geneSeq.length()-l+1; j+=l ){
							String triplet = geneSeq.substring(j, j+l);
							int numbers = 0;
							boolean valid = true;
							for( int k = 0; k < triplet.length(); k++ ){
								if( symbol2number.get(triplet.charAt(k)) == null ){
									valid = false;
									break;
								}
								numbers *= 4;
								numbers += symbol2number.get(triplet.charAt(k));
							}
							if( valid )
								freqs[l-1][numbers]++;
						}
				}
				// Each length's counts are divided by their total, and each slot is decoded back
				// into its word: slot 14 of length 3 gives G, then T, then A prepended, that is
				// "ATG". When no word was counted the total is 0 and every frequency becomes NaN.
				for( int l = 0; l < freqs.length; l++ ){
					int totalCount = 0;
					for( int i = 0; i < freqs[l].length; i++ )
						totalCount += freqs[l][i];
					for( int i = 0; i < freqs[l].length; i++ ){
						freqs[l][i] /= totalCount;
						int numbers = i;
						String nMer = "";
						for( int j = 0; j <= l; j++){
							nMer = nucleotides[numbers%4] + nMer;
							numbers /= 4;
						}						
						tripletFreq[l].put(nMer, freqs[l][i]);
					}
				}
				
				// An amino acid's frequency is the sum of its codons' trinucleotide frequencies.
				// Every codon in the coding file must be an ACGT triplet, since only those keys
				// exist in tripletFreq[2]; any other key returns null, and unboxing it throws.
				for( iterS = aa2triplets.keySet().iterator(); iterS.hasNext(); ){
					String aa = iterS.next();
					double freq = 0;
					for( Iterator<String> iterS1 = aa2triplets.get(aa).iterator(); iterS1.hasNext(); ){
						freq += tripletFreq[2].get(iterS1.next());
					}
					aaFreq.put(aa, freq);
				}
				
				
				// concatenate all translated genes, separated by '$'
				StringBuffer protSeqTmp = new StringBuffer();
				String protein;
				
				
				// protSeqPos holds each gene's first and last offset in protSeq. Proteins are
				// separated by a single '$', so each start is the previous end plus 2; proteins of
				// length 100 and 50 occupy 0..99 and 101..150.
				int [][] protSeqPos = new int[genePos.length][2];
				int length = 0;
				
				// The first gene is handled outside the loop so that '$' appears only between
				// proteins; at least one gene must exist here.
				if(  genePos[0][2] == 1 ){
					protein = translate( genomeSeq.substring(genePos[0][0], genePos[0][1]+1), triplet2aa );
					protSeqTmp.append(protein);
				} else {
					protein = translate( reverseComplement(genomeSeq.substring(genePos[0][0], genePos[0][1]+1), symbol2RC), triplet2aa );
					protSeqTmp.append(protein);
				}
				protSeqPos[0][0] = length;
				protSeqPos[0][1] = length+protein.length()-1;
				length += protein.length()+1;
				
				for( int i = 1; i < genePos.length; i++ ){
					protSeqTmp.append("$");
					if(  genePos[i][2] == 1 ){
						protein = translate( genomeSeq.substring(genePos[i][0], genePos[i][1]+1), triplet2aa );
						protSeqTmp.append(protein);
					} else {
						protein = translate( reverseComplement(genomeSeq.substring(genePos[i][0], genePos[i][1]+1), symbol2RC), triplet2aa );
						protSeqTmp.append(protein);
					}
					protSeqPos[i][0] = length;
					protSeqPos[i][1] = length+protein.length()-1;
					length += protein.length()+1;					
				}
				
				String protSeq = protSeqTmp.toString();
				// annotatedProt maps every offset of protSeq to the gene indices covering it and
				// leaves the '$' separators null; findGeneLinear reads it later to turn a
				// suffix-tree hit back into a gene.
				int [][] annotatedProt = new int[ protSeq.length() ][];
				for( int i = 0; i < protSeqPos.length; i++ )
					for( int j = protSeqPos[i][0]; j <= protSeqPos[i][1]; j++  ){
						if( annotatedProt[j] == null )
							annotatedProt[j] = new int[1];
						else {
							int [] tmp = new int[annotatedProt[j].length+1];
							System.arraycopy(annotatedProt[j], 0, tmp, 0, annotatedProt[j].length);
							annotatedProt[j] = tmp;
						}
						annotatedProt[j][annotatedProt[j].length-1] = i;
					}

				System.out.print("build tree...");
				// One suffix tree over all proteins is built per genome and passed to every
				// thread.
				Suffixtree protTree = new Suffixtree(protSeq);
				System.out.println("done!");
				
	
				// The lock goes to every thread of this genome together with the shared writer.
				Lock lock = new ReentrantLock();
				br = new BufferedReader( new FileReader(motifFile) );
				LinkedList<String[]> motifList = new LinkedList<>();
				// Each motif line is upper-cased and split at commas into one motif set.
				while( (line = br.readLine()) != null )
					motifList.add(line.toUpperCase().split(","));
				br.close();
				System.out.println(motifList.size());
				// The inner polling loop drains the iterator, so for a non-empty motif list this
				// body runs once.
				for( Iterator<String []> iterM = motifList.iterator(); iterM.hasNext(); ){
					AnalyseMotifThreadComplementServer [] threads = new AnalyseMotifThreadComplementServer[nThreads];
					// Starts up to nThreads threads; when there are fewer motifs, the remaining
					// slots stay null.
					for( int i = 0; i < nThreads && iterM.hasNext(); i++ ){
						String [] mot = iterM.next();
						System.out.println(mot[0]);
						threads[i] = new AnalyseMotifThreadComplementServer(lock, geneNames, geneNamesFamiliar, geneFunction, genePos, alpha, aa2triplets, triplet2aa, symbol2Nuc, tripletFreq[2],
								protTree, annotatedProt, protSeqPos, localOut, motifPosOut, genomeSeq, mot, genomeSeq.length(), oriBases, terBases, 
								species, bwrExpMot, symbol2RC, subset, nWindows, windowSizeIncrement, windowStepSize, showOri);
						threads[i].start();
						System.gc();
					}
					// restart finished threads with the next motifs
					while( iterM.hasNext() ){
						for( int i = 0; i < nThreads; i++ )
							if( !threads[i].isAlive() && iterM.hasNext() ){
								String [] mot = iterM.next();
								System.out.println(mot[0]);
								threads[i] = new AnalyseMotifThreadComplementServer(lock, geneNames, geneNamesFamiliar, geneFunction, genePos, alpha, aa2triplets, triplet2aa, symbol2Nuc, tripletFreq[2],
										protTree, annotatedProt, protSeqPos, localOut, motifPosOut, genomeSeq, mot, genomeSeq.length(), oriBases, terBases, 
										species, bwrExpMot, symbol2RC, subset, nWindows, windowSizeIncrement, windowStepSize, showOri);
								threads[i].start();
								System.gc();
							}
						
						Thread.sleep(1000);
					}
			
					// Polls once a second until no thread is alive, skipping null slots. Only then
					// is the shared writer flushed and closed, so no thread can still be writing
					// to it.
					while(true){
						Thread.sleep(1000);
						boolean finished = true;
						for( int i = 0; i < nThreads; i++ )
							if(  threads[i] != null && threads[i].isAlive() ){
								finished = false;
								break;
							}
						if( finished ){
							bwrExpMot.flush();
							bwrExpMot.close();
							break;	
						}
					}
					
					
				}	
	
			} catch (Exception e) {
				System.out.println("error: " + file.getName());
				e.printStackTrace();
				System.exit(1);
			}
	    }
	}


	/**
	 * Returns the gene indices stored for a position of a per-position annotation such as
	 * annotatedProt, or null where no gene covers it; pos must lie inside the array.
	 */
	public static int [] findGeneLinear( int[][] genomeAnnotation, int pos ){
		return genomeAnnotation[pos];
	}
	
	/**
	 * Runs a binary search over genes ordered by start for one that contains pos, then collects
	 * the neighbours on both sides that also contain it. For genes [0,99], [50,199] and [300,399]
	 * and pos 60, pivot 1 matches, index 2 does not and index 0 does, giving [1, 0]. A miss
	 * returns an empty list. The result is complete only when the genes covering pos sit next to
	 * each other in the array.
	 */
	public static LinkedList<Integer> findGene( int [][] genePos, int pos ) {
		LinkedList<Integer> ids = new LinkedList<Integer>();
		int first = 0;
		int last = genePos.length - 1;
		// The first pivot is (last-first)/2, which is the midpoint because first starts at 0.
		int pivot = (last - first) / 2;

		while (first <= last) {
			if (pos >= genePos[pivot][0] && pos <= genePos[pivot][1]) {
				ids.add(pivot);
				for (int i = pivot + 1; i < genePos.length && pos >= genePos[i][0] && pos <= genePos[i][1]; i++)
					ids.add(i);
				for (int i = pivot - 1; i >= 0 && pos >= genePos[i][0] && pos <= genePos[i][1]; i--)
					ids.add(i);
				return ids;
			} else if (pos < genePos[pivot][0])
				last = pivot - 1;
			else if (pos > genePos[pivot][1])
				first = pivot + 1;
			pivot = (last + first) / 2;
		}
		return ids;
	}


		
	/**
	 * Maps each motif character to its nucleotide options from the symbol table; a character with
	 * no entry leaves a null row.
	 */
	public static char[][] resolveDegenerateMotif( String motif, HashMap<Character, char[]> symbol2Nuc){
		
		char [][] res = new char[motif.length()][];
		for( int i = 0; i < res.length; i++ )
			res[i] = symbol2Nuc.get(motif.charAt(i));
		return res;
		 
	}


	
	/**
	 * Writes each character's complement at the mirrored index. With A↔T and C↔G in the table,
	 * "ATGC" gives "GCAT". Any character without an entry throws a RuntimeException that names it.
	 */
	public static String reverseComplement( String seq, HashMap<Character, Character> symbol2RC ){
		char [] rc = new char[seq.length()];
		
		for(int i = 0; i < seq.length(); i++ ){
			if( !symbol2RC.containsKey(seq.charAt(i)))
				throw new RuntimeException("No reverse complement character available for '"+seq.charAt(i)+"'");			
			rc[seq.length()-i-1] = symbol2RC.get(seq.charAt(i));
		}
		return new String(rc);
	}

	
	
	/**
	 * Expands each motif into every concrete nucleotide sequence, padded with N so that the motif
	 * starts at each of the three codon phases, and indexes the results in three ways.
	 * potMotifSeq2motifSeqPos receives the motif's centre offset inside each expansion and inside
	 * its reverse complement. pepSeq2motifPosProb receives, for each translated peptide, how often
	 * each centre offset occurs, normalised at the end. The returned map groups sequences by
	 * peptide, with forward expansions in slot 0 and reverse complements in slot 1.
	 */
	public static HashMap<String, HashSet<String>[] > motifCodingSequence( String [] motifSet, HashMap<Character, char []> symbol2Nuc, HashMap<String, String> triplet2aa,
			HashMap<String, HashMap<Double, Double>[]> pepSeq2motifPosProb, HashMap<String, HashMap<String, HashSet<Double>[]>> potMotifSeq2motifSeqPos, 
			HashMap<Character, Character> symbol2RC){
		
		// Starts empty on every call, so a peptide met for the first time gets a fresh
		// distribution that replaces any entry pepSeq2motifPosProb already held for it.
		HashMap<String, HashSet<String>[] > aaSeq2TripletSeqs = new HashMap<>();
		
		// each motif is padded with N so that it is covered in all three reading frames
		for( int m = 0; m < motifSet.length; m++ ){
			final String motif = motifSet[m];
					
			// For a length divisible by 3 the three variants are the motif itself, N+motif+NN and
			// NN+motif+N; all are multiples of 3 long, with the motif starting at offset 0, 1 and
			// 2. Each N multiplies the number of expansions by the size of its option set.
			if( motif.length()%3 == 0 ){
				char [][] motifOptions = resolveDegenerateMotif(motif, symbol2Nuc);
				String [] motifs = getAllMotifSequences(motifOptions);
				
				for( int i = 0; i < motifs.length; i++ ){
					String rc = reverseComplement(motifs[i], symbol2RC);
					
					HashMap<String, HashSet<Double>[] > motif2pos = potMotifSeq2motifSeqPos.get(motifs[i]);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(motifs[i], motif2pos);						
					}
					HashSet<Double>[] pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					// motifPos0 is the motif centre within the expansion; with no leading padding
					// it is (length-1)/2, which is 2.5 for a 6-base motif.
					double motifPos0 = (motif.length()-1)/2.0;
					pos[0].add(motifPos0);
					
					
					
					motif2pos = potMotifSeq2motifSeqPos.get(rc);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(rc, motif2pos);						
					}
					pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					// motifPos1 is the same centre measured in the reverse complement, that is the
					// total length minus 1 minus the forward centre; without padding the two are
					// equal.
					double motifPos1 = motifOptions.length-1-(motif.length()-1)/2.0;
					pos[1].add(motifPos1);
					
					
					
					// translate covers whole codons only, and every expansion and reverse
					// complement in this method is a multiple of 3 long.
					String aaSeq = translate(motifs[i], triplet2aa);
				
					
					HashSet<String> [] tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					HashMap<Double, Double> [] distr = pepSeq2motifPosProb.get(aaSeq);

					// The two maps gain a peptide key together, so a missing triplet set means
					// this call has not yet made a distribution for the peptide.
					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[0].add(motifs[i]);					
					Double prob = distr[0].get(motifPos0);
					if( prob == null ){
						prob = new Double(0);
						distr[0].put(motifPos0, prob);
					}
					// Counts one occurrence of this centre offset for the peptide; the
					// normalisation at the end turns these counts into fractions.
					distr[0].put(motifPos0, prob + 1);	

					
					aaSeq = translate(rc, triplet2aa);
				
					
					tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					distr = pepSeq2motifPosProb.get(aaSeq);

					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[1].add(rc);					
					prob = distr[1].get(motifPos1);
					if( prob == null ){
						prob = new Double(0);
						distr[1].put(motifPos1, prob);
					}
					distr[1].put(motifPos1, prob + 1);	
					
				}
						
					
				// One leading N moves the centre by 1. For a 6-base motif the expansion is 9 long:
				// the forward centre is 3.5 and the reverse centre is 9-1-2.5-1 = 4.5, which is
				// where offset 3.5 lands after reversal (8 - 3.5).
				motifOptions = resolveDegenerateMotif("N"+motif+"NN", symbol2Nuc);
				motifs = getAllMotifSequences(motifOptions);
				
				for( int i = 0; i < motifs.length; i++ ){
					String rc = reverseComplement(motifs[i], symbol2RC);

					HashMap<String, HashSet<Double>[] > motif2pos = potMotifSeq2motifSeqPos.get(motifs[i]);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(motifs[i], motif2pos);						
					}
					HashSet<Double>[] pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					double motifPos0 = (motif.length()-1)/2.0+1;
					pos[0].add(motifPos0);
					
					
					
					motif2pos = potMotifSeq2motifSeqPos.get(rc);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(rc, motif2pos);						
					}
					pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					double motifPos1 = motifOptions.length-1-(motif.length()-1)/2.0-1;
					pos[1].add(motifPos1);
					
					String aaSeq = translate(motifs[i], triplet2aa);
				
					
					HashSet<String> [] tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					HashMap<Double, Double> [] distr = pepSeq2motifPosProb.get(aaSeq);

					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[0].add(motifs[i]);					
					Double prob = distr[0].get(motifPos0);
					if( prob == null ){
						prob = new Double(0);
						distr[0].put(motifPos0, prob);
					}
					distr[0].put(motifPos0, prob + 1);	

					
					aaSeq = translate(rc, triplet2aa);
				
					
					tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					distr = pepSeq2motifPosProb.get(aaSeq);

					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[1].add(rc);					
					prob = distr[1].get(motifPos1);
					if( prob == null ){
						prob = new Double(0);
						distr[1].put(motifPos1, prob);
					}
					distr[1].put(motifPos1, prob + 1);	
					
				}
				
				// Two leading N shift the forward centre up by 2 and the reverse centre down by 2;
				// for a 6-base motif they are 4.5 and 3.5.
				motifOptions = resolveDegenerateMotif("NN"+motif+"N", symbol2Nuc);
				motifs = getAllMotifSequences(motifOptions);
				
				for( int i = 0; i < motifs.length; i++ ){
					String rc = reverseComplement(motifs[i], symbol2RC);
					
					HashMap<String, HashSet<Double>[] > motif2pos = potMotifSeq2motifSeqPos.get(motifs[i]);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(motifs[i], motif2pos);						
					}
					HashSet<Double>[] pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					double motifPos0 = (motif.length()-1)/2.0+2;
					pos[0].add(motifPos0);
					
					
					
					motif2pos = potMotifSeq2motifSeqPos.get(rc);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(rc, motif2pos);						
					}
					pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					double motifPos1 = motifOptions.length-1-(motif.length()-1)/2.0-2;
					pos[1].add(motifPos1);
					
					
					String aaSeq = translate(motifs[i], triplet2aa);
				
					
					HashSet<String> [] tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					HashMap<Double, Double> [] distr = pepSeq2motifPosProb.get(aaSeq);

					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[0].add(motifs[i]);					
					Double prob = distr[0].get(motifPos0);
					if( prob == null ){
						prob = new Double(0);
						distr[0].put(motifPos0, prob);
					}
					distr[0].put(motifPos0, prob + 1);	

					
					aaSeq = translate(rc, triplet2aa);
					tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					distr = pepSeq2motifPosProb.get(aaSeq);

					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[1].add(rc);					
					prob = distr[1].get(motifPos1);
					if( prob == null ){
						prob = new Double(0);
						distr[1].put(motifPos1, prob);
					}
					distr[1].put(motifPos1, prob + 1);	
					
				}
								
			} else if( motif.length()%3 == 1 ){
				char [][] motifOptions = resolveDegenerateMotif(motif+"NN", symbol2Nuc);
				String [] motifs = getAllMotifSequences(motifOptions);
				
				for( int i = 0; i < motifs.length; i++ ){
					String rc = reverseComplement(motifs[i], symbol2RC);
					
					HashMap<String, HashSet<Double>[] > motif2pos = potMotifSeq2motifSeqPos.get(motifs[i]);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(motifs[i], motif2pos);						
					}
					HashSet<Double>[] pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					double motifPos0 = (motif.length()-1)/2.0;
					pos[0].add(motifPos0);
					
					
					
					motif2pos = potMotifSeq2motifSeqPos.get(rc);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(rc, motif2pos);						
					}
					pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					// Here motifOptions has length+2 entries, so for a 4-base motif the reverse
					// centre is 6-1-1.5 = 3.5.
					double motifPos1 = motifOptions.length-1-(motif.length()-1)/2.0;
					pos[1].add(motifPos1);
					
					
					String aaSeq = translate(motifs[i], triplet2aa);
				
					
					HashSet<String> [] tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					HashMap<Double, Double> [] distr = pepSeq2motifPosProb.get(aaSeq);

					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[0].add(motifs[i]);					
					Double prob = distr[0].get(motifPos0);
					if( prob == null ){
						prob = new Double(0);
						distr[0].put(motifPos0, prob);
					}
					distr[0].put(motifPos0, prob + 1);	

					
					aaSeq = translate(rc, triplet2aa);
				
					
					tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					distr = pepSeq2motifPosProb.get(aaSeq);

					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[1].add(rc);					
					prob = distr[1].get(motifPos1);
					if( prob == null ){
						prob = new Double(0);
						distr[1].put(motifPos1, prob);
					}
					distr[1].put(motifPos1, prob + 1);	

				}
				
				motifOptions = resolveDegenerateMotif("N"+motif+"N", symbol2Nuc);
				motifs = getAllMotifSequences(motifOptions);
				
				for( int i = 0; i < motifs.length; i++ ){
					String rc = reverseComplement(motifs[i], symbol2RC);

					HashMap<String, HashSet<Double>[] > motif2pos = potMotifSeq2motifSeqPos.get(motifs[i]);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(motifs[i], motif2pos);						
					}
					HashSet<Double>[] pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					double motifPos0 = (motif.length()-1)/2.0+1;
					pos[0].add(motifPos0);
					
					
					
					motif2pos = potMotifSeq2motifSeqPos.get(rc);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(rc, motif2pos);						
					}
					pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					double motifPos1 = motifOptions.length-1-(motif.length()-1)/2.0-1;
					pos[1].add(motifPos1);
					
					String aaSeq = translate(motifs[i], triplet2aa);
				
					
					HashSet<String> [] tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					HashMap<Double, Double> [] distr = pepSeq2motifPosProb.get(aaSeq);

					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[0].add(motifs[i]);					
					Double prob = distr[0].get(motifPos0);
					if( prob == null ){
						prob = new Double(0);
						distr[0].put(motifPos0, prob);
					}
					distr[0].put(motifPos0, prob + 1);	

					
					aaSeq = translate(rc, triplet2aa);
				
					
					tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					distr = pepSeq2motifPosProb.get(aaSeq);

					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[1].add(rc);					
					prob = distr[1].get(motifPos1);
					if( prob == null ){
						prob = new Double(0);
						distr[1].put(motifPos1, prob);
					}
					distr[1].put(motifPos1, prob + 1);	
					
				}
				
				motifOptions = resolveDegenerateMotif("NN"+motif, symbol2Nuc);
				motifs = getAllMotifSequences(motifOptions);
				
				for( int i = 0; i < motifs.length; i++ ){
					String rc = reverseComplement(motifs[i], symbol2RC);
					
					HashMap<String, HashSet<Double>[] > motif2pos = potMotifSeq2motifSeqPos.get(motifs[i]);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(motifs[i], motif2pos);						
					}
					HashSet<Double>[] pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					double motifPos0 = (motif.length()-1)/2.0+2;
					pos[0].add(motifPos0);
					
					
					
					motif2pos = potMotifSeq2motifSeqPos.get(rc);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(rc, motif2pos);						
					}
					pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					double motifPos1 = motifOptions.length-1-(motif.length()-1)/2.0-2;
					pos[1].add(motifPos1);
					
					
					String aaSeq = translate(motifs[i], triplet2aa);
				
					
					HashSet<String> [] tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					HashMap<Double, Double> [] distr = pepSeq2motifPosProb.get(aaSeq);

					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[0].add(motifs[i]);					
					Double prob = distr[0].get(motifPos0);
					if( prob == null ){
						prob = new Double(0);
						distr[0].put(motifPos0, prob);
					}
					distr[0].put(motifPos0, prob + 1);	

					
					aaSeq = translate(rc, triplet2aa);
				
					
					tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					distr = pepSeq2motifPosProb.get(aaSeq);

					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[1].add(rc);					
					prob = distr[1].get(motifPos1);
					if( prob == null ){
						prob = new Double(0);
						distr[1].put(motifPos1, prob);
					}
					distr[1].put(motifPos1, prob + 1);	
					
				}
				
				
			}  else if( motif.length()%3 == 2 ){
				char [][] motifOptions = resolveDegenerateMotif(motif+"N", symbol2Nuc);
				String [] motifs = getAllMotifSequences(motifOptions);
				
				for( int i = 0; i < motifs.length; i++ ){
					String rc = reverseComplement(motifs[i], symbol2RC);

					HashMap<String, HashSet<Double>[] > motif2pos = potMotifSeq2motifSeqPos.get(motifs[i]);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(motifs[i], motif2pos);						
					}
					HashSet<Double>[] pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					double motifPos0 = (motif.length()-1)/2.0;
					pos[0].add(motifPos0);
					
					
					
					motif2pos = potMotifSeq2motifSeqPos.get(rc);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(rc, motif2pos);						
					}
					pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					double motifPos1 = motifOptions.length-1-(motif.length()-1)/2.0;
					pos[1].add(motifPos1);
					
					
					String aaSeq = translate(motifs[i], triplet2aa);
				
					
					HashSet<String> [] tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					HashMap<Double, Double> [] distr = pepSeq2motifPosProb.get(aaSeq);

					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[0].add(motifs[i]);					
					Double prob = distr[0].get(motifPos0);
					if( prob == null ){
						prob = new Double(0);
						distr[0].put(motifPos0, prob);
					}
					distr[0].put(motifPos0, prob + 1);	

					
					aaSeq = translate(rc, triplet2aa);
				
					
					tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					distr = pepSeq2motifPosProb.get(aaSeq);

					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[1].add(rc);					
					prob = distr[1].get(motifPos1);
					if( prob == null ){
						prob = new Double(0);
						distr[1].put(motifPos1, prob);
					}
					distr[1].put(motifPos1, prob + 1);	

				}
						
				motifOptions = resolveDegenerateMotif("N"+motif, symbol2Nuc);
				motifs = getAllMotifSequences(motifOptions);
				
				for( int i = 0; i < motifs.length; i++ ){
					String rc = reverseComplement(motifs[i], symbol2RC);
					HashMap<String, HashSet<Double>[] > motif2pos = potMotifSeq2motifSeqPos.get(motifs[i]);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(motifs[i], motif2pos);						
					}
					HashSet<Double>[] pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					double motifPos0 = (motif.length()-1)/2.0+1;
					pos[0].add(motifPos0);
					
					
					
					motif2pos = potMotifSeq2motifSeqPos.get(rc);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(rc, motif2pos);						
					}
					pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					double motifPos1 = motifOptions.length-1-(motif.length()-1)/2.0-1;
					pos[1].add(motifPos1);
					
					String aaSeq = translate(motifs[i], triplet2aa);
				
					
					HashSet<String> [] tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					HashMap<Double, Double> [] distr = pepSeq2motifPosProb.get(aaSeq);

					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[0].add(motifs[i]);					
					Double prob = distr[0].get(motifPos0);
					if( prob == null ){
						prob = new Double(0);
						distr[0].put(motifPos0, prob);
					}
					distr[0].put(motifPos0, prob + 1);	

					
					aaSeq = translate(rc, triplet2aa);
				
					
					tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					distr = pepSeq2motifPosProb.get(aaSeq);

					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[1].add(rc);					
					prob = distr[1].get(motifPos1);
					if( prob == null ){
						prob = new Double(0);
						distr[1].put(motifPos1, prob);
					}
					distr[1].put(motifPos1, prob + 1);	
					
				}
				
				// Two N on each side put the motif at codon offset 2 while keeping the total a
				// multiple of 3; for 5 bases the reverse centre is 9-1-2-2 = 4.
				motifOptions = resolveDegenerateMotif("NN"+motif+"NN", symbol2Nuc);
				motifs = getAllMotifSequences(motifOptions);
				
				for( int i = 0; i < motifs.length; i++ ){
					String rc = reverseComplement(motifs[i], symbol2RC);
					
					HashMap<String, HashSet<Double>[] > motif2pos = potMotifSeq2motifSeqPos.get(motifs[i]);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(motifs[i], motif2pos);						
					}
					HashSet<Double>[] pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					double motifPos0 = (motif.length()-1)/2.0+2;
					pos[0].add(motifPos0);
					
					
					
					motif2pos = potMotifSeq2motifSeqPos.get(rc);
					if( motif2pos == null ){
						motif2pos = new HashMap<>();
						potMotifSeq2motifSeqPos.put(rc, motif2pos);						
					}
					pos = motif2pos.get(motif);
					if( pos == null ){
						pos = new HashSet [2];
						pos[0] = new HashSet<>();
						pos[1] = new HashSet<>();
						motif2pos.put(motif, pos);
					}		
					double motifPos1 = motifOptions.length-1-(motif.length()-1)/2.0-2;
					pos[1].add(motifPos1);
					
					
					String aaSeq = translate(motifs[i], triplet2aa);
				
					
					HashSet<String> [] tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					HashMap<Double, Double> [] distr = pepSeq2motifPosProb.get(aaSeq);

					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[0].add(motifs[i]);					
					Double prob = distr[0].get(motifPos0);
					if( prob == null ){
						prob = new Double(0);
						distr[0].put(motifPos0, prob);
					}
					distr[0].put(motifPos0, prob + 1);	

					
					aaSeq = translate(rc, triplet2aa);
				
					
					tripletSeqs = aaSeq2TripletSeqs.get(aaSeq);					
					distr = pepSeq2motifPosProb.get(aaSeq);

					if( tripletSeqs == null ){
						distr = new HashMap[2];
						distr[0] = new HashMap<>();
						distr[1] = new HashMap<>();
						pepSeq2motifPosProb.put(aaSeq, distr);
						tripletSeqs = new HashSet[2];
						tripletSeqs[0] = new HashSet<>();
						tripletSeqs[1] = new HashSet<>();
						aaSeq2TripletSeqs.put(aaSeq, tripletSeqs);
					}															
					tripletSeqs[1].add(rc);					
					prob = distr[1].get(motifPos1);
					if( prob == null ){
						prob = new Double(0);
						distr[1].put(motifPos1, prob);
					}
					distr[1].put(motifPos1, prob + 1);	
					
				}
				
			}
		}
		
		// normalise the motif position counts to probabilities
		for( Iterator<HashMap<Double, Double>[]> iterD = pepSeq2motifPosProb.values().iterator(); iterD.hasNext(); ){
			// Each direction is normalised on its own, so slot 0 and slot 1 each sum to 1 when
			// non-empty; counts {2.5: 3, 3.5: 1} become {2.5: 0.75, 3.5: 0.25}. Replacing values
			// while iterating the key set is allowed because the map's structure does not change.
			HashMap<Double, Double> [] distr = iterD.next();
			double sum = 0;
			for( Iterator<Double> iterD2 = distr[0].keySet().iterator(); iterD2.hasNext();  )
				sum += distr[0].get(iterD2.next());
			for( Iterator<Double> iterD2 = distr[0].keySet().iterator(); iterD2.hasNext();  ){
				Double prob = iterD2.next();
				distr[0].put(prob, distr[0].get(prob)/sum);
			}
			
			sum = 0;
			for( Iterator<Double> iterD2 = distr[1].keySet().iterator(); iterD2.hasNext();  )
				sum += distr[1].get(iterD2.next());
			for( Iterator<Double> iterD2 = distr[1].keySet().iterator(); iterD2.hasNext();  ){
				Double prob = iterD2.next();
				distr[1].put(prob, distr[1].get(prob)/sum);
			}
		}
		
		return aaSeq2TripletSeqs;
	}
	
	
		
	
	/**
	 * Returns the Cartesian product of the per-position options, sized by multiplying the option
	 * counts; [[A], [C, G]] gives "AC" and "AG". A position with no options gives an empty array,
	 * and a null row throws.
	 */
	public static String [] getAllMotifSequences( char [][] motifOptions ){
		
		int nMotifs = 1;
		for( int i = 0; i < motifOptions.length; i++ )
			nMotifs *= motifOptions[i].length;		
		String [] res = new String[nMotifs];
		getAllMotifSequences(motifOptions, new char[motifOptions.length], res, 0, 0);
		return res;
	}
	
	/**
	 * Fills prefix depth-first and stores each complete sequence at the next free index, which it
	 * returns, so results appear in the order of the option indices.
	 */
	private static int getAllMotifSequences( char [][] motifOptions, char[] prefix, String [] res, int pos, int index ){
		if( pos == motifOptions.length ){
			res[index] = new String(prefix);
			return index+1;
		}
		for( int i = 0; i < motifOptions[pos].length; i++ ){
			prefix[pos] = motifOptions[pos][i];
			index = getAllMotifSequences(motifOptions, prefix, res, pos+1, index);
		}
		return index;
		
	}

	
	
	/**
	 * Translates whole codons from the first base and ignores one or two trailing bases. An
	 * unknown codon yields null from the map, which StringBuffer appends as the text "null".
	 */
	public static String translate( String seq, HashMap<String, String> triplet2aa){
		StringBuffer res = new StringBuffer();
		for( int i = 3; i <= seq.length(); i += 3  )
			res.append(triplet2aa.get(seq.substring(i-3, i)));
		return res.toString();
	}
	
	/**
	 * Uses the normal approximation for a sum of independent hits: the mean is the sum of the
	 * probabilities and the variance the sum of p(1-p). With probabilities 0.5 and 0.5 and nMotifs
	 * 2, the mean is 1, the sd about 0.707 and the z-score about 1.41. Only slot 2 is filled;
	 * all-zero probabilities give variance 0 and an infinite or NaN z-score.
	 */
	public static double [] computeMotifConfidence(int nMotifs, double [] peptide2motifProb, int index){
		
		double m = 0, s = 0; 
		for( int j = 0; j < peptide2motifProb.length; j++ ){
			m += peptide2motifProb[j];
			s += peptide2motifProb[j]*(1-peptide2motifProb[j]);
		}
		s = Math.sqrt(s);
		double zScore = (nMotifs - m)/s;
		double [] res = new double[]{0,0,zScore};
		return res;

	}
	
	/**
	 * Applies the same approximation per window over nSteps circular windows. Gene id covers
	 * windows geneToWindow[id][0] through [1] inclusive, wrapping at nSteps, so with 10 windows
	 * the pair 8 and 1 means windows 8, 9, 0 and 1. Each of the gene's position probabilities and
	 * its observed count is added to every window it covers, and only genes in subset contribute.
	 */
	public static double [] computeMotifConfidenceWindow(int[] nMotifs, double[][] probs, int[][] geneToWindow, int[] subset, int nSteps) {
		double[] m = new double[nSteps];
		double[] s = new double[nSteps];
		int [] nWindowMotifs = new int[nSteps];
		
		for( int i = 0; i < subset.length; i++ ){
			int id = subset[i];
			for( int k = 0; k < probs[id].length; k++ ){
				for( int j = geneToWindow[id][0]; j != geneToWindow[id][1]; j=(j+1)%nSteps ){
					m[j] += probs[id][k];
					s[j] += probs[id][k]*(1-probs[id][k]);
				}
				m[geneToWindow[id][1]] += probs[id][k];
				s[geneToWindow[id][1]] += probs[id][k]*(1-probs[id][k]);
			}
			for( int j = geneToWindow[id][0]; j != geneToWindow[id][1]; j=(j+1)%nSteps )
				nWindowMotifs[j] += nMotifs[id];
			nWindowMotifs[geneToWindow[id][1]] += nMotifs[id];
		}


		double[] zScores = new double[nSteps];
		for (int n = 0; n < nSteps; n++) {
			// A window that no gene covers has mean and variance 0, so its z-score is NaN.
			zScores[n] = (nWindowMotifs[n] - m[n]) / Math.sqrt(s[n]);
		}
		return zScores;
	}
	
	/**
	 * Pools the observed counts and position probabilities of the genes in subset into one z-score
	 * in slot 2; slots 0 and 1 stay 0.
	 */
	public static double [] computeMotifConfidenceSubset(int[] nMotifs, double[][] probs, int[] subset) {
		
		double m = 0, s = 0;
		int nMotifSubset = 0;
		for( int i = 0; i < subset.length; i++ ){
			int id = subset[i];
			nMotifSubset += nMotifs[id];
			for( int k = 0; k < probs[id].length; k++ ){
				m += probs[id][k];
				s += probs[id][k]*(1-probs[id][k]);
			}		
		}
		// An empty subset gives 0/0, so the z-score is NaN.
		double [] zScores = {0,0,(nMotifSubset - m)/Math.sqrt(s)};
		return zScores;

	}
	
	
	/**
	 * Simulates `repeats` random sequences of seqLength positions. Each position is a hit with
	 * probability motifProb, and the z-score of nMotifs is taken against the simulated counts. The
	 * simulated counts are written into occs[index]. The returned slots 0 and 1 are fractions of
	 * runs above and below nMotifs.
	 */
	public static double [] computeMotifConfidenceMarkov(int nMotifs, double motifProb, double [] random, int [][] occs, int index, int seqLength){
		
		int nBelow = 0 ,nAbove = 0, occ = 0;
		
		int repeats = occs[index].length;

		// random[0] holds the current read position in the random array
		for( int i = 0; i < repeats; i++ ){
			occ = 0;
			for( int j = 0; j < seqLength; j++ ){
				if( random[(int) random[0]] < motifProb )
					occ++;
				// The cursor cycles through indices 1 to length-1; with a 5-slot array it goes 1,
				// 2, 3, 4, 1.
				random[0] = random[0]%(random.length-1)+1;
			}
			occs[index][i] = occ;
			if( occ < nMotifs )
				nBelow++;
			if( occ > nMotifs )
				nAbove++;
		}

		
		double mean = 0;
		double sd = 0;
		for( int i = 0; i < repeats; i++ )		
			mean += occs[index][i];
		// Uses the sample standard deviation with repeats-1; if all simulated counts are equal, sd
		// is 0 and the z-score is infinite or NaN.
		mean /= repeats;
		for( int i = 0; i < repeats; i++ )
			sd += (occs[index][i]-mean)*(occs[index][i]-mean);
		sd /= repeats-1;
		sd = Math.sqrt(sd);
		
		double zScore = (nMotifs - mean)/sd;

		
		// Slot 0 is the share of simulated counts above nMotifs and slot 1 the share below; ties
		// count in neither.
		double [] res = new double[]{(double) nAbove/repeats, (double) nBelow/repeats, zScore};
		return res;

	}
	
	/**
	 * Counts, for each word of a '$'-separated text of fixed-length words, how many peptide hits
	 * fall in that word, once for each length in seqLengths. A hit at offset p belongs to word
	 * p/(w+1) at position p%(w+1), where w is suffixTreeWordLength; with w 100, offset 305 is word
	 * 3, position 0. A hit is counted for every length greater than its position, and always when
	 * its position is w-1.
	 */
	public static HashMap<Integer, int[]> computeMotifPeptideCounts( String [] peptides, Suffixtree tree, int[] seqLengths, int suffixTreeWordLength){
		// seqLengths is sorted in place, so the caller's array is reordered.
		Arrays.sort(seqLengths);
		// Each row has room for 10000 words; a text with more words would index past the row.
		int [][] counts = new int[seqLengths.length][10000];

		for( int i = 0; i < peptides.length; i++ ){
			int [] pos = tree.getPositions(peptides[i]);
			if( pos == null )
				continue;
			for( int j = 0; j < pos.length; j++ ){
				int posInProt = pos[j]%(suffixTreeWordLength+1);
				for( int k = seqLengths.length-1; k >= 0; k-- ){
					if( posInProt != suffixTreeWordLength-1 && posInProt >= seqLengths[k] )
						break;
					counts[k][pos[j]/(suffixTreeWordLength+1)]++;
				}
			}
		}
		HashMap<Integer, int[]> resMap = new HashMap<>();
		for( int k = 0; k < seqLengths.length; k++ ){
			// Sorting each row drops which word a count came from and leaves the distribution of
			// per-word counts for that length.
			Arrays.sort(counts[k]);
			resMap.put(seqLengths[k], counts[k]);
		}
			

		return resMap;
	}


	
	/**
	 * Builds a suffix tree over nRepeats random words of seqLength amino acids, each followed by
	 * '$', the layout of fixed-length words plus a separator that computeMotifPeptideCounts
	 * decodes.
	 */
	private static Suffixtree computeRandSeqSuffixtree( HashMap<String, Double> aaFreq, int seqLength, int nRepeats ){
		

		String [] aas = new String[aaFreq.size()];
		Iterator<String> iterS = aaFreq.keySet().iterator();
		int index = 0;
		while( iterS.hasNext() ){
			aas[index++] = iterS.next();
		}

		// draw amino acids by rejection sampling according to their frequencies
		StringBuffer randSeq = new StringBuffer(nRepeats*(seqLength+1));
		for( int i = 0; i < nRepeats; i++ ){
			for( int j = 0; j < seqLength; j++ ){
				// An amino acid is drawn uniformly and accepted with probability equal to its
				// frequency, so accepted letters follow the frequencies up to normalisation; if
				// every frequency is 0 the loop never ends.
				while( true ){
					String aa = aas[(int) (Math.random()*aas.length)];
					if( Math.random() < aaFreq.get(aa) ){
						randSeq.append(aa);
						break;						
					}
				}
			}
			randSeq.append("$");	
		}
		
		return new Suffixtree(randSeq.toString());
	
	}
	
	/**
	 * Weighs each nucleotide sequence by the product of its codon frequencies, then returns the
	 * forward-set weight and the reverse-set weight as fractions of the weight of nucSeqsAll. A
	 * sequence of codons with frequencies 0.02 and 0.01 weighs 0.0002. Every sequence must consist
	 * of whole codons present in tripletFreqs; an empty nucSeqsAll gives infinite or NaN results.
	 */
	public static double [] computePeptide2MotifFreq( String pep, String queries, HashSet<String> [] nucSeqsPos, HashSet<String> nucSeqsAll,
			HashMap<String, HashSet<String>> aa2Triplets, HashMap<String, Double> tripletFreqs ){
		double resPosFor = 0;
		double resPosRev = 0;
		double resAll = 0;
		for( Iterator<String> iterS = nucSeqsPos[0].iterator(); iterS.hasNext(); ){
			String seq = iterS.next();
			double seqProb = 1;
			for( int i = 0; i < seq.length(); i += 3 )
				seqProb *= tripletFreqs.get(seq.substring(i, i+3));
			resPosFor += seqProb;
		}
		for( Iterator<String> iterS = nucSeqsPos[1].iterator(); iterS.hasNext(); ){
			String seq = iterS.next();
			double seqProb = 1;
			for( int i = 0; i < seq.length(); i += 3 )
				seqProb *= tripletFreqs.get(seq.substring(i, i+3));
			resPosRev += seqProb;
		}
		for( Iterator<String> iterS = nucSeqsAll.iterator(); iterS.hasNext(); ){
			String seq = iterS.next();
			double seqProb = 1;
			for( int i = 0; i < seq.length(); i += 3 )
				seqProb *= tripletFreqs.get(seq.substring(i, i+3));
			resAll += seqProb;
		}
		double [] res = new double[2];
		res[0] = resPosFor/resAll;
		res[1] = resPosRev/resAll;
		return res;
	}
	
	/**
	 * Back-translates a peptide into all codon strings recursively, one amino acid per level,
	 * looking each one up as a one-character string; the result size is the product of the codon
	 * counts. If the table maps M to ATG and K to AAA and AAG, "MK" gives ATGAAA and ATGAAG. An
	 * amino acid without codons throws.
	 */
	public static HashSet<String> getAllNucSeqsOfAaSeq( String peptide, HashMap<String, HashSet<String>> aa2triplets, String prefix, int pos ){
		HashSet<String> res = new HashSet<>();
		if( pos == peptide.length() ){
			res.add(prefix);
			return res;
		}
		for( Iterator<String> iterS = aa2triplets.get(""+peptide.charAt(pos)).iterator(); iterS.hasNext(); )
			res.addAll(getAllNucSeqsOfAaSeq(peptide, aa2triplets, prefix+iterS.next(), pos+1));
		return res;
	}
	
	/**
	 * Duplicates among the reverse complements collapse into one entry of the set.
	 */
	public static HashSet<String> getAllRevComplNucSeqs( HashSet<String> nucSeqsOfAaSeq, HashMap<Character, Character> symbol2RC ){
		HashSet<String> res = new HashSet<>();
		for( Iterator<String> iterS = nucSeqsOfAaSeq.iterator(); iterS.hasNext(); )
			res.add(reverseComplement(iterS.next(), symbol2RC));
		return res;
	}
	
	/**
	 * Builds a histogram of where the motif first occurs in each sequence, with 3 slots per amino
	 * acid, divided by the set size. Every sequence must contain the motif, because indexOf
	 * returns -1 otherwise and the array index throws; an empty set leaves every slot NaN.
	 */
	public static double [] getNucSeqPositionFreqInPeptide( HashSet<String> allNucSeqsContainingMotif, String peptide, String motif ){
		double [] res = new double[peptide.length()*3];
		for( Iterator<String> iterS = allNucSeqsContainingMotif.iterator(); iterS.hasNext(); ){
			String seq = iterS.next();
			res[seq.indexOf(motif)]++;
		}
		for( int i = 0; i < res.length; i++ )
			res[i] /= allNucSeqsContainingMotif.size();
		return res;
	}
	

	/**
	 * Accepts a span only if every base is A, C, G or T in either case, the length is a multiple
	 * of 3, the first codon is ATG, GTG, TTG, CTG or ATT, the last is TAA, TAG or TGA, and the
	 * translation has no '*' before its last amino acid. The codon checks compare upper case only,
	 * so a lower-case span fails them, and an empty span throws at substring.
	 */
	public static boolean isCDS( String nucSeq, HashMap<String, String> triplet2aa ){

		for( int i = 0; i < nucSeq.length(); i++ )
			if( nucSeq.charAt(i) != 'A' && nucSeq.charAt(i) != 'a' && nucSeq.charAt(i) != 'C' && nucSeq.charAt(i) != 'c' &&
					nucSeq.charAt(i) != 'G' && nucSeq.charAt(i) != 'g' && nucSeq.charAt(i) != 'T' && nucSeq.charAt(i) != 't' )
				return false;
		
		
		if( nucSeq.length()%3 != 0 )
			return false;
		
		String seq = nucSeq.substring(0, 3);
		if( !(seq.equals("ATG") || seq.equals("GTG") || seq.equals("TTG") || seq.equals("CTG") || seq.equals("ATT")) )
			return false;
		
		seq = nucSeq.substring(nucSeq.length()-3, nucSeq.length());
		if( !(seq.equals("TAA") || seq.equals("TAG") || seq.equals("TGA")) )
			return false;

		
		// The '*' test relies on the coding file marking stop codons with '*'.
		String protein = translate( nucSeq, triplet2aa );
		if( protein.substring(0, protein.length()-1).contains("*") ) 
			return false;
	
		return true;
		
	}
	
	
	/**
	 * Measures how strongly the gaps between consecutive real positions gather on a few residues
	 * modulo modulo, using the sum of squared residue counts. Positions 0, 3, 6 and 10 with modulo
	 * 3 give gaps 3, 3 and 4, residues 0, 0 and 1, counts [2, 1, 0] and a sum of 5. The same
	 * statistic over 10000 random draws from positions yields the shares below and above the real
	 * value and a z-score.
	 */
	public static double [] computeRegularSpacingConfidence(int[] positions, int[] realPositions, int modulo, double[] random) {
		
		int[] randPos = new int[realPositions.length];
		int sosq = 0;
		// realPositions is sorted in place, and the draws below reorder positions.
		Arrays.sort(realPositions);
		int[] counts = new int[modulo];
		for (int j = 1; j < realPositions.length; j++)
			counts[(realPositions[j] - realPositions[j - 1]) % modulo]++;
		for (int i = 0; i < counts.length; i++)
			sosq += counts[i] * counts[i];
		
		int realSosq = sosq;
		

		int resUp = 0, resDown = 0;
		int [] sosqs = new int[10000];
		for (int i = 0; i < sosqs.length; i++) {
			int last = positions.length;
			// Partial Fisher–Yates shuffle: each pick is uniform over the first last entries and
			// is then swapped behind them, so a single draw has no repeats. positions needs at
			// least as many entries as realPositions.
			for (int j = 0; j < realPositions.length; j++) {
				int index = (int) (random[(int) random[0]] * last);
				randPos[j] = positions[index];
				last--;
				int tmp = positions[index];
				positions[index] = positions[last];
				positions[last] = tmp;
				random[0] = random[0]%(random.length-1)+1;
			}
			Arrays.sort(randPos);
			for (int j = 0; j < counts.length; j++)
				counts[j] = 0;
			for (int j = 1; j < randPos.length; j++)
				counts[(randPos[j] - randPos[j - 1]) % modulo]++;
			sosq = 0; 
			for (int j = 0; j < counts.length; j++)
				sosq += counts[j] * counts[j];
			sosqs[i] = sosq;
			
			if (sosq < realSosq)
				resUp++;
			if (sosq > realSosq)
				resDown++;
		}
		

		double mean = 0;
		double sd = 0;
		for (int i = 0; i < sosqs.length; i++)
			mean += sosqs[i];
		mean /= sosqs.length;
		for (int i = 0; i < sosqs.length; i++)
			sd += (sosqs[i] - mean) * (sosqs[i] - mean);
		// n-1 for the samples.
		sd /= sosqs.length-1;
		sd = Math.sqrt(sd);
		double zScore = (realSosq - mean) / sd;
		
		// Slot 0 holds the share of random sums below the real one and slot 1 the share above it.
		double [] resArray = {resUp/(double)sosqs.length, resDown/(double)sosqs.length, zScore};
		
		return resArray;  
	}
	

	
	
	/**
	 * Estimates origin and terminus from the purine skew, treating the sequence as circular. A
	 * 100000-base window scores +1 for A or G, -1 for C or T and 0 for any other character, and
	 * its average is stored at the window centre, wrapping around the end. The sequence must be at
	 * least one window long, or charAt throws.
	 */
	public static int [] findOriTer(String seq, HashMap<Character, Character> symbol2RC){
		
		double [] contentGA = new double[seq.length()];
		int window = 100000;
		
		// sliding window purine skew
		int skew = 0;
		for( int i = 0; i < window; i++ )
			switch( seq.charAt(i) ){
				case 'A': skew++; break;
				case 'C' : skew--; break;
				case 'G': skew++; break;
				case 'T' : skew--; break;
			}
		for( int i = window; i < seq.length(); i++ ){
			switch( seq.charAt(i) ){
				case 'A': skew++; break;
				case 'C' : skew--; break;
				case 'G': skew++; break;
				case 'T' : skew--; break;
			}
			switch( seq.charAt(i-window) ){
				case 'A': skew--; break;
				case 'C' : skew++; break;
				case 'G': skew--; break;
				case 'T' : skew++; break;
			}
			// The value goes to index i - window/2, the centre of the window ending at i; the loop
			// after this one completes the windows that wrap past the end.
			contentGA[(i-window/2)%seq.length()] = (double) skew/window;
		}
		for( int i = 0; i < window; i++ ){
			switch( seq.charAt(i) ){
				case 'A': skew++; break;
				case 'C' : skew--; break;
				case 'G': skew++; break;
				case 'T' : skew--; break;
			}
			switch( seq.charAt(seq.length()-window+i) ){
				case 'A': skew--; break;
				case 'C' : skew++; break;
				case 'G': skew--; break;
				case 'T' : skew++; break;
			}
			contentGA[(i-window/2+seq.length())%seq.length()] = (double) skew/window;
		}
		
		// balance is, over a window of 100000 skew values, (positive - negative)/(positive +
		// negative), stored at the window centre. A window with no non-zero skew gives NaN, which
		// fails every comparison below.
		double [] balance = new double[contentGA.length];
		int [] res = new int[2];
		


		int strand = 0;
		int oriC = 0;
		int ter = 0;

		
		int pos = 0;
		int neg = 0;
		

		// Fills in the counts for the first window; balance values start at the next step.
		for( int i = 0; i < window; i++ ){
			if( contentGA[i] > 0 )
				pos++;
			else if( contentGA[i] < 0 )
				neg++;
		}
		
		for( int i = window; i < contentGA.length; i++ ){
			if( contentGA[i] > 0 )
				pos++;
			else if( contentGA[i] < 0 )
				neg++;
			
			if( contentGA[i-window] > 0 )
				pos--;
			else if( contentGA[i-window] < 0 )
				neg--;

			balance[i-window/2] = (double) (pos-neg)/(pos+neg);			
		}
		
		for( int i = 0; i < window; i++ ){
			if( contentGA[i] > 0 )
				pos++;
			else if( contentGA[i] < 0 )
				neg++;
			
			if( contentGA[contentGA.length-window+i] > 0 )
				pos--;
			else if( contentGA[contentGA.length-window+i] < 0 )
				neg--;
			balance[(i-window/2+contentGA.length)%contentGA.length] = (double) (pos-neg)/(pos+neg);

		}
		
		// Going around the circle twice catches a switch that spans the sequence end. A balance of
		// at least 0.9 arms +1, and the next negative balance becomes the terminus; a balance of
		// at most -0.9 arms -1, and the next positive balance becomes the origin. Later switches
		// overwrite earlier ones, and a position never found stays 0.
		for( int i = 0; i < contentGA.length*2; i++ ){
			if( balance[i%contentGA.length] >= 0.9 )
				strand = 1;
			else if( balance[i%contentGA.length] <= -0.9 )
				strand = -1;
			
			if(strand == 1 && balance[i%contentGA.length] < 0 ){
				res[1] = i%contentGA.length;
				strand = 0;
			}
			
			if(strand == -1 && balance[i%contentGA.length] > 0 ){
				res[0] = i%contentGA.length;
				strand = 0;
			}

		}
		
				
		
		// A fixed pattern and its reverse complement are searched with getBestFitPositions, and
		// each non-null result adds its length minus 1 to count. Only when that total is 1 does
		// entry 1 of the hit replace the skew-based terminus.
		Suffixtree tree = new Suffixtree(seq);
		int [] terPos1 = tree.getBestFitPositions("GGTGCGCATAATGTATATTATGTTAAAT",5);
		int count = 0;
		if( terPos1 != null  )
			count += terPos1.length-1;
		int [] terPos2 = tree.getBestFitPositions(reverseComplement("GGTGCGCATAATGTATATTATGTTAAAT",symbol2RC),5);
		if( terPos2 != null )
			count += terPos2.length-1;
		if( count == 1 ){
			if( terPos1 != null )
				res[1] = terPos1[1];
			if( terPos2 != null )
				res[1] = terPos2[1];
		}
		
		return res;

	}
	
	/**
	 * For each peptide hit in the protein text, rebuilds the underlying nucleotide window and
	 * checks it against the forward set (slot 0) and the reverse-complement set (slot 1) of motif
	 * sequences. Hits on '$' separators have no gene and are skipped. The result is coding/all,
	 * template/all and 2*both/(coding+template), each 0 when its divisor is 0 or when pos is null.
	 */
	public static double [] computePeptide2MotifFreq2(HashSet<String> [] aaMotifNucSeqs, HashMap<Character, Character> symbol2RC,
			int [][] genePos, int [][] protSeqPos, int [][] annotatedProt, int [] pos, String sequence, String pep){
		
		double [] motifProb = new double[3];
		if( pos != null ){

			int countCoding = 0;
			int countAll = 0;
			int countTemplate = 0;
			int countBoth = 0;

			for( int i = 0; i < pos.length; i++ ){
				// Only the first gene index covering the hit is used, even where several genes
				// overlap.
				int [] ids = findGeneLinear(annotatedProt, pos[i]); 
				if( ids != null ){
					
					// For a forward gene the window starts (hit - protein start)*3 bases past the
					// gene start. With gene start 1000, protein start 200, hit 205 and a 4-residue
					// peptide, it covers bases 1015 to 1026.
					if( genePos[ids[0]][2] == 1 ){
						String potMotifSeq = sequence.substring( genePos[ids[0]][0]+(pos[i]-protSeqPos[ids[0]][0])*3, 
								genePos[ids[0]][0]+(pos[i]-protSeqPos[ids[0]][0])*3+pep.length()*3 );

						if( aaMotifNucSeqs[0].contains(potMotifSeq) && aaMotifNucSeqs[1].contains(potMotifSeq) ){
							countBoth++;

						}
						if( aaMotifNucSeqs[0].contains(potMotifSeq) ){
							countCoding++;
						}
						if( aaMotifNucSeqs[1].contains(potMotifSeq) ){
							countTemplate++;
						}
					
						
					} else {
						
						
						// For a reverse gene the window is counted back from the gene stop and
						// then reverse-complemented. With stop 5000, hit offset 5 and 4 residues,
						// it covers 4974..4985 before reversal.
						String potMotifSeq = reverseComplement(sequence.substring(
								genePos[ids[0]][1]-(pos[i]-protSeqPos[ids[0]][0])*3-pep.length()*3+1, 
								genePos[ids[0]][1]-(pos[i]-protSeqPos[ids[0]][0])*3+1), symbol2RC );
						
						if( aaMotifNucSeqs[0].contains(potMotifSeq) && aaMotifNucSeqs[1].contains(potMotifSeq) ){
							countBoth++;
						}
						if( aaMotifNucSeqs[0].contains(potMotifSeq) ){
							countCoding++;
						}
						if( aaMotifNucSeqs[1].contains(potMotifSeq) ){
							countTemplate++;
						}
							
					}
					countAll++;
				}
			}
			
			if( countAll > 0 ){
				motifProb[0] = (double) countCoding/countAll;
				motifProb[1] = (double) countTemplate/countAll;
			} else {
				motifProb[0] = 0;
				motifProb[1] = 0;
			}
			// For example, 3 coding, 1 template and 1 both give 2*1/4 = 0.5.
			if( countCoding+countTemplate > 0 )
				motifProb[2] = 2*(double) countBoth/(countCoding+countTemplate);
			else
				motifProb[2] = 0;
		} else {
			motifProb[0] = 0;
			motifProb[1] = 0;
			motifProb[2] = 0;
		}
		
		return motifProb;
	}
	

	/**
	 * Markov estimate of the motif's frequency from counts of length order+1 words, divided by
	 * counts of the length order words where neighbouring ones overlap. Each count is divided by
	 * sequenceLength-order.
	 */
	public static double computeProbMarkov( String motif, Suffixtree nucTree, int order, int sequenceLength) {
		// With order 1 and motif ACG this is count(AC)/(N-1) * count(CG)/(N-1) / (count(C)/(N-1)),
		// where N is sequenceLength. An order of at least the motif length leaves 1, and a zero
		// count in the divisor gives an infinite or NaN result.
		double prob = 1;
		for( int i = 0; i < motif.length()-order; i++ )
			prob *= nucTree.count(motif.substring(i, i+order+1))/(double) (sequenceLength-order);
		for( int i = 1; i < motif.length()-order; i++ )
			prob /= nucTree.count(motif.substring(i, i+order))/(double)(sequenceLength-order);
		return prob;
	}
	

	/**
	 * Compares how evenly motif occurrences are spaced in a gene against random draws from
	 * candidate positions weighted by potMotifProb. It returns the fraction of 10000 draws in
	 * which the sample's rank sum of nearest-neighbour gap differences is below the random one.
	 * Fewer than 3 motifs returns 0, because dist2 needs at least two gaps. motifPos is sorted in
	 * place. The real and first random positions and gaps are appended to dists.txt in the
	 * working folder.
	 */
	public static double computeMotifDistanceConfidence( int [] motifPos, int [] potMotifPos, double [] potMotifProb, double [] random, double [][] distHist, double [][][] potDistHist,
			LinkedList<double []> spaces, int geneIndex, int geneLength, String geneName){
		
		if( motifPos.length < 3 )
			return 0;
		Arrays.sort(motifPos);

		// The gaps between sorted motif positions are sorted. dist2 then takes, for each gap, the
		// smaller distance to a neighbouring gap value, with the two end values using their only
		// neighbour; gaps 3, 5 and 9 give 2 and 4.
		int [] dist = new int[motifPos.length-1];
		for( int i = 1; i < motifPos.length; i++ )
			dist[i-1] = motifPos[i] - motifPos[i-1];
								
		Arrays.sort(dist);
		
		int [] dist2 = new int[dist.length-1];
		dist2[0] = dist[1]-dist[0];
		for( int i = 1; i < dist.length-1; i++ )
			dist2[i] = Math.min(dist[i]-dist[i-1],dist[i+1]-dist[i]);
		dist2[dist2.length-1] = dist[dist.length-1]-dist[dist.length-2];
		
		
		// Each row opens the file in append mode and closes it again, so earlier content is kept
		// across calls.
		try {
			BufferedWriter bwr = new BufferedWriter(new FileWriter(
					"dists.txt", true));

			bwr.write("real pos\t"+geneName);
			for (int i = 0; i < motifPos.length; i++)
				bwr.write("\t"+motifPos[i]);
			bwr.newLine();
			bwr.flush();
			bwr.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		try {
			BufferedWriter bwr = new BufferedWriter(new FileWriter(
					"dists.txt", true));

			bwr.write("real dist\t"+geneName);
			for (int i = 0; i < dist.length; i++)
				bwr.write("\t"+dist[i]);
			bwr.newLine();
			bwr.flush();
			bwr.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		Arrays.sort(dist2);
		int [] dist2Sample = new int[dist2.length];
		System.arraycopy(dist2, 0, dist2Sample, 0, dist2.length);
		
		try {
			BufferedWriter bwr = new BufferedWriter(new FileWriter(
					"dists.txt", true));

			bwr.write("real dist2\t"+geneName);
			for (int i = 0; i < dist2.length; i++)
				bwr.write("\t"+dist2[i]);
			bwr.newLine();
			bwr.flush();
			bwr.close();
		} catch (Exception e) {
			System.exit(1);
			e.printStackTrace();
		}
		
		// soq weights the smaller dist2 values more heavily: the i-th smallest value is multiplied
		// by the length minus i.
		double soq = 0;
		for( int i = 0; i < dist2.length; i++ )
			soq += (dist2.length-i)*dist2[i];
		
		
		// Only last is reset between repeats, not indices; accepted entries are moved behind last,
		// so each repeat draws without replacement.
		int [] indices = new int[potMotifPos.length];	
		for( int i = 0; i < indices.length; i++ )
			indices[i] = i;

		
		int repeats = 10000;
		double [] soqRand = new double[repeats];
		
		
		int [] positions = new int[motifPos.length];
		int ranksumSample;
		int ranksumRandom;
		
		int sampleSmallerRandom = 0;
		for( int n = 0; n < repeats; n++ ){
			for( int j = 0; j < positions.length; j++ )
				positions[j] = 0;

			// draw random positions without replacement, weighted by their motif probability
			int count = 0;
			int last = indices.length;
			while( count < motifPos.length ){
				// Each attempt picks a remaining candidate uniformly and keeps it with probability
				// potMotifProb, moving the cursor forward twice. There must be at least
				// motifPos.length candidates with positive probability, or the loop never ends.
				int index = (int) (random[(int) random[0]]*last);
				random[0] = random[0]%(random.length-1)+1;
				if( random[(int) random[0]] < potMotifProb[indices[index]] ){
					last--;
					positions[count] = potMotifPos[indices[index]];
					count++;
					int tmp = indices[index];
					indices[index] = indices[last];
					indices[last] = tmp;
				}
				random[0] = random[0]%(random.length-1)+1;
			} 
			Arrays.sort(positions);
			for( int i = 1; i < motifPos.length; i++ ){
				dist[i-1] = positions[i] - positions[i-1];
				// A gap larger than geneLength is only reported.
				if( dist[i-1] > geneLength )
					System.out.println("distance larger than gene length: "+dist[i-1]+" > "+geneLength);

			}
			Arrays.sort(dist);
			if( n == 0 ){
				try {
					BufferedWriter bwr = new BufferedWriter(new FileWriter(
							"dists.txt", true));
		
					bwr.write("rand pos\t"+geneName);
					for (int i = 0; i < positions.length; i++)
						bwr.write("\t"+positions[i]);
					bwr.newLine();
					bwr.flush();
					bwr.close();
				} catch (Exception e) {
					e.printStackTrace();
					System.exit(1);
				}
				try {
					BufferedWriter bwr = new BufferedWriter(new FileWriter(
							"dists.txt", true));
		
					bwr.write("rand dist\t"+geneName);
					for (int i = 0; i < dist.length; i++)
						bwr.write("\t"+dist[i]);
					bwr.newLine();
					bwr.flush();
					bwr.close();
				} catch (Exception e) {
					e.printStackTrace();
					System.exit(1);
				}
			}
			dist2[0] = dist[1]-dist[0];
			for( int i = 1; i < dist.length-1; i++ )
				dist2[i] = Math.min(dist[i]-dist[i-1],dist[i+1]-dist[i]);
			dist2[dist2.length-1] = dist[dist.length-1]-dist[dist.length-2];
			Arrays.sort(dist2);
			
			
			ranksumSample = 0;
			ranksumRandom = 0;

			// rank sums of sample and random distances, ties broken at random
			int x = 0;
			int y = 0;
			int rank = 0;
			// Merging the two sorted arrays hands out ranks 0, 1, 2 and so on in ascending order,
			// and a coin flip decides which side takes the next rank on equal values. Leftover
			// values then take the remaining ranks, so a smaller sample rank sum means the
			// sample's values sit lower.
			while( x < dist2Sample.length && y < dist2.length ){
				if( dist2Sample[x] < dist2[y]){
					ranksumSample += rank;
					x++;
					rank++;
				} else if( dist2Sample[x] > dist2[y]){
					ranksumRandom += rank;
					y++;
					rank++;
				} else {
					if( Math.random() < 0.5 ){
						ranksumSample += rank;
						x++;
						rank++;
					} else {
						ranksumRandom += rank;
						y++;
						rank++;
					}
										
				}
			}
			if( x < dist2Sample.length ){
				for(; x < dist2Sample.length; x++ ){
					ranksumSample += rank;
					rank++;
				}
			} else if( y < dist2Sample.length ){
				for(; y < dist2Sample.length;  ){
					ranksumRandom += rank;
					y++;
					rank++;
				}
			}
			
			// The returned value is the share of repeats in which the sample rank sum is smaller.
			if( ranksumSample < ranksumRandom ){
				sampleSmallerRandom++;
			}
			if( n == 0 ){
				try {
					BufferedWriter bwr = new BufferedWriter(new FileWriter(
							"dists.txt", true));
		
					bwr.write("rand dist2\t"+dist2[0]);
					for (int i = 1; i < dist2.length; i++)
						bwr.write("\t"+dist2[i]);
					bwr.newLine();
					bwr.flush();
					bwr.close();
				} catch (Exception e) {
					e.printStackTrace();
					System.exit(1);
				}
			}
			
			for( int i = 0; i < dist2.length; i++ )
				soqRand[n] += (dist2.length-i)*dist2[i];

		}

		double mean = 0;
		double sd = 0;
		for( int i = 0; i < repeats; i++ )		
			mean += soqRand[i];
		mean /= repeats;
		for( int i = 0; i < repeats; i++ )
			sd += (soqRand[i]-mean)*(soqRand[i]-mean);
		sd /= repeats-1;
		sd = Math.sqrt(sd);
		
		double zScore = (soq - mean)/sd;

		return (double) sampleSmallerRandom/repeats;

	}
	
	
	/**
	 * Writes four rows for the sorted sample: positions, then property columns 0, 1 and 2
	 * (orientation, replichore, strand). It then writes four rows for each of 10000 weighted
	 * random draws from potMotifPos, printed in the order of the index array Sort.mergesort
	 * returns. Each block of rows is written under the lock, so callers sharing bwrMotifPos do not
	 * interleave within a block. An empty motifPos writes nothing.
	 */
	public static void exportMotifPositions( BufferedWriter bwrMotifPos, int [] motifPos, int [] potMotifPos, double [] potMotifProb, 
			int [][] motifProperties, int[][] potMotifProperties, double [] random, String geneName, String motif, Lock lock){
		
		if( motifPos.length < 1 )
			return;
		Arrays.sort(motifPos);
		try{			
			lock.lock();
			bwrMotifPos.write(motif+"\t"+geneName+"\tsample\tpositions");
			for( int i = 0; i < motifPos.length; i++ )
				bwrMotifPos.write("\t"+motifPos[i]);
			bwrMotifPos.newLine();
			bwrMotifPos.write(motif+"\t"+geneName+"\tsample\torientation");
			for( int i = 0; i < motifPos.length; i++ )
				bwrMotifPos.write("\t"+motifProperties[i][0]);
			bwrMotifPos.newLine();
			bwrMotifPos.write(motif+"\t"+geneName+"\tsample\treplichore");
			for( int i = 0; i < motifPos.length; i++ )
				bwrMotifPos.write("\t"+motifProperties[i][1]);
			bwrMotifPos.newLine();
			bwrMotifPos.write(motif+"\t"+geneName+"\tsample\tstrand");
			for( int i = 0; i < motifPos.length; i++ )
				bwrMotifPos.write("\t"+motifProperties[i][2]);
			bwrMotifPos.newLine();
			lock.unlock();
		} catch( Exception e ){
			e.printStackTrace();
			System.exit(1);
		}

			
		int [] indices = new int[potMotifPos.length];	
		for( int i = 0; i < indices.length; i++ )
			indices[i] = i;
	
		
		int repeats = 10000;
		double [] soqRand = new double[repeats];
		
		int [] positions = new int[motifPos.length];
		int [][] properties = new int[motifPos.length][];
		
		int sampleSmallerRandom = 0;
		for( int n = 0; n < repeats; n++ ){

			// Uses the same weighted draw without replacement as computeMotifDistanceConfidence;
			// each accepted candidate brings its property row along.
			int count = 0;
			int last = indices.length;
			while( count < motifPos.length ){
				int index = (int) (random[(int) random[0]]*last);
				random[0] = random[0]%(random.length-1)+1;
				if( random[(int) random[0]] < potMotifProb[indices[index]] ){
					last--;
					positions[count] = potMotifPos[indices[index]];
					properties[count] = potMotifProperties[indices[index]];
					count++;
					int tmp = indices[index];
					indices[index] = indices[last];
					indices[last] = tmp;
				}
				random[0] = random[0]%(random.length-1)+1;
			} 
			int [] perm = Sort.mergesort(positions, positions.length);
			try{			
				lock.lock();
				bwrMotifPos.write(motif+"\t"+geneName+"\trandom\tpositions");
				for( int i = 0; i < positions.length; i++ )
					bwrMotifPos.write("\t"+positions[perm[i]]);
				bwrMotifPos.newLine();			

				bwrMotifPos.write(motif+"\t"+geneName+"\trandom\torientation");
				for( int i = 0; i < positions.length; i++ )
					bwrMotifPos.write("\t"+properties[perm[i]][0]);
				bwrMotifPos.newLine();
				bwrMotifPos.write(motif+"\t"+geneName+"\trandom\treplichore");
				for( int i = 0; i < positions.length; i++ )
					bwrMotifPos.write("\t"+properties[perm[i]][1]);
				bwrMotifPos.newLine();
				bwrMotifPos.write(motif+"\t"+geneName+"\trandom\tstrand");
				for( int i = 0; i < positions.length; i++ )
					bwrMotifPos.write("\t"+properties[perm[i]][2]);
				bwrMotifPos.newLine();
				lock.unlock();
			} catch( Exception e ){
				e.printStackTrace();
			}
		}		

	}
	
	
	/**
	 * Fills row n of randMotifPos and randMotifProperties with the n-th weighted random draw,
	 * sorted by position, for 10000 rows; both arrays need at least that many rows of
	 * motifPos.length entries.
	 */
	public static void getRandomPositions( int [] motifPos, int [] potMotifPos, double [] potMotifProb, 
			int[][] potMotifProperties, double [] random, String motif, int[][] randMotifPos, int [][][] randMotifProperties) {
		
		if( motifPos.length > 0 )
			return;
		
		int [] indices = new int[potMotifPos.length];	
		for( int i = 0; i < indices.length; i++ )
			indices[i] = i;
		
		int [] positions = new int[motifPos.length];
		int [][] properties = new int[motifPos.length][];
		
		int repeats = 10000;
		for( int n = 0; n < repeats; n++ ){
			int count = 0;
			int last = indices.length;
			while( count < motifPos.length ){
				int index = (int) (random[(int) random[0]]*last);
				random[0] = random[0]%(random.length-1)+1;
				if( random[(int) random[0]] < potMotifProb[indices[index]] ){
					last--;
					positions[count] = potMotifPos[indices[index]];
					properties[count] = potMotifProperties[indices[index]];
					count++;
					int tmp = indices[index];
					indices[index] = indices[last];
					indices[last] = tmp;
				}
				random[0] = random[0]%(random.length-1)+1;
			} 
			int [] perm = Sort.mergesort(positions, positions.length);

			for( int i = 0; i < positions.length; i++ ){
				randMotifPos[n][i] = positions[perm[i]];
				randMotifProperties[n][i] = properties[perm[i]];
			}
		}
	}
	
	
	/**
	 * Measures a string's drawn size by rendering it in black on a transparent image that is 2 ×
	 * font size per character wide and 2 × font size high, with the baseline on the bottom edge.
	 * For size 12 and "AB" the image is 48 by 24. The width returned is the rightmost painted
	 * column, and the height runs from the topmost painted row to the baseline, so parts below the
	 * baseline are not measured. An empty string gives width 0, which BufferedImage rejects with
	 * an exception.
	 */
	public static Dimension getDrawStringDimension(String string, Font font) {
		int width = font.getSize() * string.length() * 2;
		int height = font.getSize() * 2;

		BufferedImage img = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();

		g.setFont(font);

		g.setColor(Color.black);

		g.drawString(string, 0, height);

		int maxX = 0;
		int minY = height;

		// bounding box of all non-transparent pixels
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// The top eight bits of getRGB are the alpha value, so any pixel with non-zero
				// alpha counts as painted.
				if ((img.getRGB(x, y) >>> 24) > 0) {
					maxX = Math.max(maxX, x);
					minY = Math.min(minY, y);
				}
			}
		}

		return new Dimension( maxX, height - minY);
	}

}
