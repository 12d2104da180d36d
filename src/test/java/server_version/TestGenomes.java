package server_version;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: writes small random genomes with their annotation, reads the shipped tables and
 * starts the program in a child JVM, as a user would, since it calls System.exit; a run that
 * does not end within 10 minutes is stopped and gives exit -1.
 */
class TestGenomes {

	static final File SYMBOLS = new File("data/symbols.txt");
	static final File CODONS = new File("data/codons.txt");

	/**
	 * Exit code and the combined standard output and error of the child JVM.
	 */
	record Result(int exit, String output) {}

	/** Column 0 of the shipped table mapped to column column. */
	static HashMap<String, String> table(File file, boolean header, int column) throws Exception {
		HashMap<String, String> map = new HashMap<>();
		List<String> lines = Files.readAllLines(file.toPath());
		for (String line : lines.subList(header ? 1 : 0, lines.size())) {
			String[] data = line.split("\t");
			map.put(data[0], data[column]);
		}
		return map;
	}

	static String reverseComplement(String seq) {
		StringBuilder rc = new StringBuilder();
		// Only A, C, G and T are handled; any other character makes indexOf return -1 and charAt
		// throw.
		for (int i = seq.length() - 1; i >= 0; i--)
			rc.append("TGCA".charAt("ACGT".indexOf(seq.charAt(i))));
		return rc.toString();
	}

	/**
	 * Writes name.fna and name.gff into dir: random sequence, purine-rich in [skewFrom, skewTo)
	 * and pyrimidine-rich elsewhere when skewFrom >= 0, with genes on both strands separated by
	 * gaps of minGap to maxGap bases. With broken, one CDS line of 31 bases is no coding
	 * sequence. Returns the number of genes.
	 */
	static int writeGenome(File dir, String name, int length, int minGap, int maxGap, int skewFrom, int skewTo, long seed,
			boolean broken) throws Exception {
		Random random = new Random(seed);
		List<String> sense = new ArrayList<>();
		// The codon list is sorted because HashMap order is unspecified, so the genome depends
		// only on the seed.
		table(CODONS, false, 1).forEach((codon, aa) -> { if (!aa.equals("*")) sense.add(codon); });
		sense.sort(null);
		char[] genome = new char[length];
		for (int i = 0; i < length; i++) {
			double purine = skewFrom < 0 ? 0.5 : i >= skewFrom && i < skewTo ? 0.58 : 0.42;
			genome[i] = random.nextDouble() < purine ? "AG".charAt(random.nextInt(2)) : "CT".charAt(random.nextInt(2));
		}
		StringBuilder gff = new StringBuilder("##gff-version 3\n");
		int k = 0;
		for (int pos = 500; pos < length - 3000; ) {
			// Genes start at 500 and before length - 3000; the longest is 3 + 399 * 3 + 3 = 1203
			// bases, so every gene ends inside the genome.
			StringBuilder cds = new StringBuilder("ATG");
			for (int c = 100 + random.nextInt(300); c > 0; c--)
				cds.append(sense.get(random.nextInt(sense.size())));
			cds.append(new String[]{"TAA", "TAG", "TGA"}[random.nextInt(3)]);
			boolean forward = random.nextBoolean();
			String gene = forward ? cds.toString() : reverseComplement(cds.toString());
			// The gene overwrites the random bases, reverse-complemented on the minus strand.
			gene.getChars(0, gene.length(), genome, pos);
			k++;
			// GFF coordinates are 1-based and inclusive: pos 500 with 306 bases gives 501 to 806.
			String place = "\t" + (pos + 1) + "\t" + (pos + gene.length()) + "\t.\t" + (forward ? "+" : "-");
			gff.append(name + "\ttest\tgene" + place + "\t.\tID=gene" + k + ";Name=gen" + k + "\n");
			gff.append(name + "\ttest\tCDS" + place + "\t0\tID=cds" + k + ";Parent=gene" + k + ";Name=PROT_" + k + ";Note=protein " + k + "\n");
			pos += gene.length() + minGap + random.nextInt(maxGap - minGap + 1);
		}
		// Bases 531 to 561 lie inside the first gene, which always spans at least 501 to 806, but
		// 31 bases are not a whole number of codons.
		if (broken)
			gff.append(name + "\ttest\tCDS\t531\t561\t.\t+\t0\tID=bad;Parent=none;Name=BROKEN_1;Note=broken\n");
		Files.writeString(new File(dir, name + ".gff").toPath(), gff);
		StringBuilder fna = new StringBuilder(">" + name + " test genome\n");
		// FASTA lines of 70 bases, with a shorter last line.
		for (int i = 0; i < length; i += 70)
			fna.append(new String(genome, i, Math.min(70, length - i))).append('\n');
		Files.writeString(new File(dir, name + ".fna").toPath(), fna);
		return k;
	}

	static Result run(File dir, String... args) throws Exception {
		// Runs the same java and classpath headless, so the rings can be drawn without a display.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), "server_version.MotifSetAnalysisComplementBatchServer"));
		command.addAll(Arrays.asList(args));
		File log = File.createTempFile("run", ".log", dir);
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = process.waitFor(10, TimeUnit.MINUTES);
		// A run that did not end is killed and waited for, so the log is complete before it is
		// read.
		if (!ended)
			process.destroyForcibly().waitFor();
		return new Result(ended ? process.exitValue() : -1, Files.readString(log.toPath()));
	}

	/** The usual options: the shipped tables, the folder in, the motif file and the output folder. */
	static Result analyse(File in, File motifs, File out, String... more) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList("-f", in.getPath(), "-m", motifs.getPath(), "-sym", SYMBOLS.getAbsolutePath(),
				"-cod", CODONS.getAbsolutePath(), "-o", out.getPath()));
		args.addAll(Arrays.asList(more));
		// The input folder is the working directory, so files the program writes there land beside
		// the inputs.
		return run(in, args.toArray(new String[0]));
	}

	static List<String> lines(File out, String name) throws Exception {
		return Files.readAllLines(new File(out, name).toPath());
	}
}
