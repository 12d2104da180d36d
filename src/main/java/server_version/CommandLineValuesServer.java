/*
 * Holds the server's command-line settings: an args4j parser given an instance fills each
 * annotated field from its short option or long alias, and the rest of the program reads the
 * values back through the getters. No field has an initializer, so any option not passed stays
 * null, and the defaults named in the usage texts are not set here. The ori, ter and cores values
 * are stored as raw Strings for callers to parse, while the window settings are Integer fields
 * that args4j converts, rejecting non-integer text while parsing.
 */
package server_version;

import org.kohsuke.args4j.Option;

/**
 * Parameterclass for server side java
 *
 */
public class CommandLineValuesServer {
	
	@Option(name = "-f", aliases="--folder", metaVar="Folder", usage = "folder containing all fasta and gff files")
	private String dataFolder;
	
	@Option(name = "-fna", aliases="--genomeSequence",  metaVar = "File", usage = "fasta file containing the genome sequence")
	private String seqFileName;

	@Option(name = "-gff", aliases="--genomeAnnotation",  metaVar = "File", usage = "gff file containing the gene annotation")
	private String gffFileName;
	
	@Option(name = "-m", aliases="--motifs", metaVar= "File", usage = "file containing the motifs separated by newline")
	private String motifFileName;
	
	@Option(name = "-ori", aliases="--oriC", metaVar="integer value", usage="oriC position in bp, default: the GC skew is used to predict the oriC position")
	private String oriPosition;
	
	@Option(name = "-ter", aliases="--terminus", metaVar="integer value", usage="ter position in bp, default: the GC skew is used to predict the ter position")
	private String terPosition;
	
	@Option(name = "-o", aliases = "--dataOutputFolder", metaVar="Folder", usage ="folder for output data")
	private String geneOutputFolderName;
	
	@Option(name = "-s", aliases = "--species", metaVar="String", usage ="name of the species, default: filename")
	private String species;
	
	/**
	 * Stored as text: this class neither checks that it is a number nor substitutes the default of
	 * 1 when it is absent.
	 */
	@Option(name = "-c", aliases = "--cores", metaVar = "integer value", usage = "number of cores to use, default: 1")
	private String cores;

	@Option(name = "-sym", aliases = "--symbols", metaVar = "File", usage = "tab delimited file with alphabet symbols and set symbols")
	private String symbolFile;

	@Option(name = "-cod", aliases = "--coding", metaVar = "File", usage = "tab delimited file with mapping of each codon to its corresponding amino acid")
	private String codingFile;

	/**
	 * The usage text is joined with + at compile time into one constant, as annotation values must
	 * be.
	 */
	@Option(name="-p", aliases="--motifPos", metaVar= "File", usage="output file with positions of motifs in each gene " +
			"and a set of random positions for each gene")
	private String motifPosFile;

	@Option(name="-l", aliases="--location", metaVar = "File", usage="test for bias in a specific region, defined by a set of genes")
	private String motifRegionFile;

	/**
	 * Integer rather than int, so an absent option gives null instead of 0 and callers can tell
	 * "not given" from zero.
	 */
	@Option(name = "-n", aliases= "--nRings", metaVar = "Integer", usage = "number of rings with different window sizes in the ring plots")
	private Integer nWindows;

	@Option(name = "-wss", aliases = "--windowStepSize", metaVar = "Integer", usage = "step in bp between neighbouring windows on the rings, default: 4000")
	private Integer windowStepSize;

	@Option(name = "-wi", aliases = "--windowSizeIncrement", metaVar = "Integer", usage = "increment of window size for the rings, smallest window starts with this value")
	private Integer windowSizeIncrement;

	/**
	 * args4j accepts any integer here; nothing in this class limits it to the 0 and 1 the usage
	 * text lists.
	 */
	@Option(name = "-so", aliases = "--showOri", metaVar = "Integer", usage = "shows or hides the position of the origin of replication, 0: hide, 1: show")
	private Integer showOri;

	// accessor methods
	public String getDataFolder(){return dataFolder;}
	public String getSymbolFile(){return symbolFile;}
	public String getCodingFile(){return codingFile;}
	public String getCores(){return cores;}
	public String getMotifRegionFile(){return motifRegionFile;}
	public String getSpecies(){return species;}
	public String getMotifFileName(){return motifFileName;}
	public String getOriPosition(){return oriPosition;}
	public String getTerPosition(){return terPosition;}
	public String getGeneOutputFolderName(){return geneOutputFolderName;}
	public String getSeqFileName(){return seqFileName;}
	public String getGffFileName(){return gffFileName;}
	public String getMotifPosFile() {return motifPosFile;}
	/**
	 * These getters return the boxed Integer, so unboxing one to int when its option was absent
	 * throws NullPointerException.
	 */
	public Integer getNWindows(){return nWindows;}
	public Integer getWindowStepSize(){return windowStepSize;}
	public Integer getWindowSizeIncrement(){return windowSizeIncrement;}
	public Integer getShowOri(){return showOri;}
}
