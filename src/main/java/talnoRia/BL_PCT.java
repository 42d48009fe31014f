package talnoRia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

import org.forester.io.parsers.PhylogenyParser;
import org.forester.io.parsers.util.ParserUtils;
import org.forester.phylogeny.Phylogeny;
import org.forester.phylogeny.PhylogenyMethods;
import org.forester.phylogeny.PhylogenyNode;

/*
 * Parses the input file containing all candidate target sites, group by group.
 * Adds two columns to the output file: branch length and probability that the
 * site reflects conserved binding (Pct), plus a conservation flag.
 */

public class BL_PCT {

	Phylogeny trees[] = null;

	String pathToTreesParams = "targetScan_files/pct_trees_parameters";

	String PCT_data_8mer;
	String PCT_data_7mer_m8;
	String PCT_data_7mer_a1;

	String refGenome = "9606";
	String all_orgs[] = {"10090", "10116 10141", "13616", "28377", "30611",
		"31033", "37347", "42254", "69293", "7955", "8090", "8364", "9031",
		"9258", "9361", "9365", "9371", "9544", "9598", "9606", "9615",
		"9685", "9785", "9796", "9913", "9986", "99883"};


	TreeMap<String, Integer> miRNAfamily_map = new TreeMap<>();
	TreeMap<String, Integer> siteType_map = new TreeMap<>();

	TreeMap<miRNAfamily_siteType_BL, Double> familyPlusType2coeff = new TreeMap<>(new miRNAfamily_siteType_BL_cmp());

	//Used as a lookup to see if we have any PCT information for a given miRNA
	TreeMap<String, Integer> thisMiRNAhasPCT = new TreeMap<>();

	double NULL_VALUE = Double.NaN;

	String siteType3name = "8mer-1a";
	String siteType2name = "7mer-m8";
	String siteType1name = "7mer-1a";

	//Types of sites, and their branch length thresholds for conservation: 
	TreeMap<String, Double> siteTypeToConsThreshold = new TreeMap<>();

	//Where we store the files containing the miRNA families and their names
	String miRNAfile;
	String predictedTargets;
	String geneBinFile;


	TreeMap<String, Integer> refseq2bin = new TreeMap<>();
	ArrayList<String> sitesTypesThisGroup = new ArrayList<>();
	TreeMap<Integer, String> lineNum2data = new TreeMap<>();
	TreeMap<String, String> mirID2seed = new TreeMap<>();
	//Required in order to calcuate branch length-based scores
	TreeMap<String, String> siteType2speciesList = new TreeMap<>();
	BufferedWriter bw_result;

	public BL_PCT(miRNA_info miR, String _predictedTargets, String _geneBinFile, String output_PCT) {

		predictedTargets = _predictedTargets;
		geneBinFile = _geneBinFile;

		//Setup conservation threshold representing each site type:
		siteTypeToConsThreshold.put(siteType3name, 0.8);
		siteTypeToConsThreshold.put(siteType2name, 1.3);
		siteTypeToConsThreshold.put(siteType1name, 1.6);


		//Locate and store the needed PCT information:
		PCT_data_8mer = pathToTreesParams + "/8mer_PCT_parameters.txt";
		PCT_data_7mer_m8 = pathToTreesParams + "/7mer_m8_PCT_parameters.txt";
		PCT_data_7mer_a1 = pathToTreesParams + "/7mer_1a_PCT_parameters.txt";

		try {
			bw_result = new BufferedWriter(new FileWriter(output_PCT));

			/*
			 * created sorted list
			 */ 
			predictedTargets = sortPredictedTargets(predictedTargets);


			readMiRNAs(miR); //store the seed of the given miRNA into mirID2seed.
			readBLbins(); //read geneBin.txt into refseq2bin
			readAllPCTdata();

			//Read the input file one line at a time:
			BufferedReader TARGET_SITES_IN = new BufferedReader(new FileReader(predictedTargets));
			String line;
			int rec_no = 0;
			int prevGroupNum = -1;

			while ((line = TARGET_SITES_IN.readLine()) != null) {
				/*
				 Col 1: RefSeq ID
				 Col 2: miRNA family ID
				 Col 8: group number
				 Col 9: site type (e.g., 8mer-1a)
				 Col 11: group type
				 Col 12: species IDs having a site in this group
				 Col 13 (optional): species IDs having this site type in this group
				 */
				rec_no++;
				// Line 1 is the input header. It is replaced by the output header below.
				if (rec_no > 1) {
					String[] f = line.split("\t");

					int groupNum = Integer.parseInt(f[7]);
					String siteType = f[8];
					String groupSpeciesList = f[11];
					String groupSiteTypeSpeciesList = "";

					if (f.length < 13) {
						groupSiteTypeSpeciesList = "";
					} else {
						groupSiteTypeSpeciesList = f[12];
					}

					//Read the file until we get to the next group:
					if (prevGroupNum > -1 && groupNum != prevGroupNum) {
						processPreviousGroup();
					}


					lineNum2data.put(rec_no, line);
					sitesTypesThisGroup.add(siteType);

					// Prefer column 13, the species with this exact site type. Otherwise fall back
					// to all species of the group. A later row of the same site type overwrites
					// the list.
					if (!(groupSiteTypeSpeciesList.isEmpty())) {
						siteType2speciesList.put(siteType, groupSiteTypeSpeciesList);
					} else {
						siteType2speciesList.put(siteType, groupSpeciesList);
					}
					prevGroupNum = groupNum;
				} else {
					// write the first line
					bw_result.write("Gene_ID\t" +
							"miRNA_family_ID\t" +
							"species_ID\t" +
							"MSA_start\t" +
							"MSA_end\t" +
							"UTR_start\t" +
							"UTR_end\t" +
							"Group_num\t" +
							"Site_type\t" +
							"miRNA in this species\t" +
							"Group_type\t" +
							"Branch length\t" +
							"Pct\t" +
							"Conserved\n");
				} //end if record > 1
			} //End while line loop
			TARGET_SITES_IN.close();


			//We might have reached the end without starting or processing the next group 
			//(must be done since in above loop we don't proceed to new group until we've read it's first line).
			//A file with no site rows has no group to process.
			if (prevGroupNum > -1) {
				processPreviousGroup();
			}

			// close the OutputStream
			bw_result.close();


		} catch (IOException ex) {
			// An IO error is passed on to the caller.
			throw new UncheckedIOException(ex);
		}

	}

	private String sortPredictedTargets(String predictedTargets) throws IOException {
		// follow the extension of input file, create the new sorted list file name.
		String predictedTargetsSorted = predictedTargets;
		if (predictedTargets.endsWith(".txt")) {
			// "targets.txt" becomes "targets.sorted.txt", because only "txt" is cut and the dot is
			// kept. "targets.tsv" becomes "targets.tsv.sort.txt".
			predictedTargetsSorted = predictedTargetsSorted.substring(0, predictedTargetsSorted.length() - 3) + "sorted.txt";
		} else {
			predictedTargetsSorted = predictedTargetsSorted + ".sort.txt";
		}
		ArrayList<String> rows = new ArrayList<>();

		BufferedReader br = new BufferedReader(new FileReader(predictedTargets));
		// The header is kept aside so only data rows are sorted. It is written back first.
		String header = br.readLine(), line;
		while ((line = br.readLine()) != null) {
			rows.add(line);
		}
		br.close();
		Collections.sort(rows, new specific_col_comparator());

		BufferedWriter wr = new BufferedWriter(new FileWriter(predictedTargetsSorted));
		wr.write(header + "\n");
		Iterator<String> rowIterator = rows.iterator();
		while (rowIterator.hasNext()) {
			wr.write(rowIterator.next() + "\n");
		}
		wr.close();

		return predictedTargetsSorted;
	}

	/*
	 * Subroutines
	 */

	/*
	 * Read miRNAs from Java
	 */
	private void readMiRNAs(miRNA_info miR) {
		// The seed is characters 2 to 8 (7 nucleotides) of the mature sequence, upper-cased with T
		// turned into U. The sequence must have at least 8 characters, or substring throws.
		mirID2seed.put(miR.miRNA_familyID, miR.matureMiRNAseq.substring(1,8).toUpperCase().replace("T", "U"));
	}

	/*
	 * Read MiRNA_familyIDs storing the seed regions keyed by family IDs
	 */
	private void readMiRNAs() throws IOException {
		//Read information on miRNA families
		BufferedReader MIR_FAMILY_DATA;
		MIR_FAMILY_DATA = new BufferedReader(new FileReader(miRNAfile));

		String line;
		while ((line = MIR_FAMILY_DATA.readLine()) != null) {
			String[] f = line.split("\t");
			/*
			 Col 1: miRNA family ID (e.g., miR-9-1)
			 Col 2: Seed sequence (e.g., UCUUUGG)
			 */
			String mirFamID = f[0];
			String mirSeedRegion = f[1];
			mirSeedRegion = mirSeedRegion.toUpperCase().replace("T", "U");

			mirID2seed.put(mirFamID, mirSeedRegion);
		}
		MIR_FAMILY_DATA.close();
	}

	/*
	 *Read the branch length bin for each RefSeq gene 
	 */
	private void readBLbins() throws IOException {
		BufferedReader GENE2BIN;
		GENE2BIN = new BufferedReader(new FileReader(geneBinFile));

		String line;
		while ((line = GENE2BIN.readLine()) != null) {
			String[] f = line.split("\t");
			/*
			1st column: RefSeq id
			3rd column: Bin number
			*/
			refseq2bin.put(f[0], Integer.parseInt(f[2]));
		}
		GENE2BIN.close();
	}

	private void readAllPCTdata() throws IOException {
		ArrayList<String> PCT_data_files = new ArrayList<>();
		PCT_data_files.add(PCT_data_8mer);
		PCT_data_files.add(PCT_data_7mer_m8);
		PCT_data_files.add(PCT_data_7mer_a1);

		TreeMap<String, String> sbFile2SiteType = new TreeMap<>();
		sbFile2SiteType.put(PCT_data_8mer, siteType3name);
		sbFile2SiteType.put(PCT_data_7mer_m8, siteType2name);
		sbFile2SiteType.put(PCT_data_7mer_a1, siteType1name);


		Iterator<String> it = PCT_data_files.iterator();
		BufferedReader SB_DATA;

		while (it.hasNext()) {
			String sbFile = it.next();
			SB_DATA = new BufferedReader(new FileReader(sbFile));

			String siteType = sbFile2SiteType.get(sbFile);

			String line;
			int lineNum = 0;
			while ((line = SB_DATA.readLine()) != null) {
				String[] f = line.split("\t");
				if (lineNum > 0) {
					String miRNAfamily = f[0];

					thisMiRNAhasPCT.put(miRNAfamily, 1);

					for (int i = 1; i <= 4; i++) { //b0,b1,b2,b3
						// Columns 2 to 5 hold b0..b3, stored under indices 0..3 for this family
						// and site type. The first line of each file is a header.
						familyPlusType2coeff.put(new miRNAfamily_siteType_BL(miRNAfamily, siteType, i - 1), Double.parseDouble(f[i]));
					}
				}
				lineNum++;
			}
			SB_DATA.close();
		}
	}

	private void processPreviousGroup() {


		//All lines processed via this hash have the same group Num.
		//Determine whether group reported is actually what the site types of the group imply
		String recheckedGroupType = getGroupTypeAnotherWay(sitesTypesThisGroup);

		Iterator<Integer> l_it = lineNum2data.keySet().iterator();
		while (l_it.hasNext()) {
			int lineNum = l_it.next();

			double blSelected = Double.NaN;
			String groupTypeForThisSite = "";
			String consScore = "";

			String bl_8mer;
			String bl_m8;
			String bl_1a;
			String groupLine = lineNum2data.get(lineNum);
			String[] f = groupLine.split("\t");
			String refseq = f[0];

			String miRNAfamily;
			// The value looked up for Pct below is the seed, not the family ID. Keys in the PCT
			// parameter files must therefore match seeds. A row with no seed uses "UNKNOWN".
			if (mirID2seed.get(f[1]) != null) {
				miRNAfamily = mirID2seed.get(f[1]);
			} else {
				System.err.print("No seed for " + f[1] + "\n");
				miRNAfamily = "UNKNOWN";
			}

			int groupNum = Integer.parseInt(f[7]);

			String siteType = f[8];
			String groupType = f[10];
			String groupSiteTypeSpeciesList = "";



			if (f.length > 12)
				groupSiteTypeSpeciesList = f[12];

			String blAll = "";
			String pctAll = "";
			double pctMax = -1;
			double[] pct = new double[3];
			double pct_final = -1;

			if (!(groupType.equals(recheckedGroupType))) {
				groupType = recheckedGroupType;
				f[10] = recheckedGroupType;
			}
			bl_8mer = Double.toString(NULL_VALUE);
			bl_m8 = Double.toString(NULL_VALUE);
			bl_1a = Double.toString(NULL_VALUE);

			if (siteType.equals(groupType) || !(siteType.equals(siteType3name))) {
				if (!(siteType2speciesList.get(siteType) == null))
					blSelected = lookAtBranchLength(refseq, siteType2speciesList.get(siteType));
				else
					System.err.print("No list for $groupNum site type of $_\n");
				groupTypeForThisSite = siteType;

				consScore = selectConservationForThisSite(blSelected, groupTypeForThisSite);
			} else //This is an 8mer and it's type is different than the group:
			if (siteType.equals(siteType3name)) {
				//Examine the branch length for all site types since they are different:
				if (!(siteType2speciesList.get(siteType3name) == null)) {


					if (groupType.contains(siteType3name) && !(siteType2speciesList.get(siteType3name) == null))
						bl_8mer = Double.toString(lookAtBranchLength(refseq, siteType2speciesList.get(siteType3name)));
					if (groupType.contains(siteType2name) && !(siteType2speciesList.get(siteType2name) == null))
						bl_m8 = Double.toString(lookAtBranchLength(refseq, siteType2speciesList.get(siteType2name)));
					if (groupType.contains(siteType1name) && !(siteType2speciesList.get(siteType1name) == null))
						bl_1a = Double.toString(lookAtBranchLength(refseq, siteType2speciesList.get(siteType1name)));


					blAll = bl_8mer + ";" + bl_m8 + ";" + bl_1a;

					//Choose site type and branch length to represent this group:
					//Uses threshold (set above) to indicate when more conserved site type should be reported:
					String groupTypePlusBL = selectGroupTypeBLforThisSite(blAll);
					// selectGroupTypeBLforThisSite returns "type length" separated by one space.
					String[] tmp = groupTypePlusBL.split(" ");
					groupTypeForThisSite = tmp[0];
					blSelected = Double.parseDouble(tmp[1]);


					consScore = selectConservationForThisSite(blSelected, groupTypeForThisSite);
				}
			}

			//PCT


			if (thisMiRNAhasPCT.get(miRNAfamily) != null) {
				if (blAll.isEmpty()) {
					pct_final = getPCT(groupTypeForThisSite, miRNAfamily, blSelected);
				} else {

					// For site with site type 8mer-1a, 7mer-m8, 7mer-1a respectively.
					String[] blAll_array = blAll.split(";"); // 8mer-1a;7mer-m8;7mer-1a branch lengths.
					// Only site types with a positive branch length are scored. The others stay
					// NaN, and the group's Pct is the largest score, in the order
					// 8mer-1a;7mer-m8;7mer-1a.
					pct[0] = pct[1] = pct[2] = NULL_VALUE;
					if (blAll_array[0].length() > 0 && Double.parseDouble(blAll_array[0]) > 0) {
						pct[0] = getPCT(siteType3name, miRNAfamily, Double.parseDouble(blAll_array[0]));
						pctMax = pct[0];
					}
					if (blAll_array[1].length() > 0 && Double.parseDouble(blAll_array[1]) > 0) {
						pct[1] = getPCT(siteType2name, miRNAfamily, Double.parseDouble(blAll_array[1]));
						pctMax = ((pct[1] > pctMax)) ? pct[1] : pctMax;
					}
					if (blAll_array[2].length() > 0 && Double.parseDouble(blAll_array[2]) > 0) {
						pct[2] = getPCT(siteType1name, miRNAfamily, Double.parseDouble(blAll_array[2]));
						pctMax = ((pct[2] > pctMax)) ? pct[2] : pctMax;
					}

					pct_final = pctMax;
					pctAll = pct[0] + ";" + pct[1] + ";" + pct[2];
				}


			} else {
				pct[0] = NULL_VALUE;
			}

			// Column 11 becomes the chosen site type and column 12 the branch length. Input
			// columns after the 12th are dropped so the row matches the 14-column header.
			f[10] = groupTypeForThisSite;
			f[11] = printf(5, blSelected);
			String f12 = "-99999";
			// -99999 marks "no Pct". This covers pct_final still at -1 and NaN, since NaN > -1 is
			// false.
			if (pct_final > -1) f12 = printf(5, pct_final);


			try {
				bw_result.write(f[0]);
				for (int i = 1; i < Math.min(12, f.length); i++) {
					bw_result.write("\t" + f[i]);
				}
				bw_result.write("\t" + f12 + "\t" + consScore);
				bw_result.write("\n");
			} catch (IOException ex) {
				System.err.println(ex.toString());
			}
		} //End looping through the hash 

		// Per-group state is cleared after writing, so the next group starts empty.
		lineNum2data.clear();
		siteType2speciesList.clear();
		sitesTypesThisGroup.clear();

	}

	private double lookAtBranchLength(String refseq, String speciesList) {

		if (speciesList.isEmpty()) {
			System.err.print("No species list for $groupLine\n");
		}
		int refseqBin;
		double bl;
		if (!(refseq2bin.get(refseq) == null)) {
			refseqBin = refseq2bin.get(refseq);
		} else {
			System.err.print("ERROR: No bin assignment for " + refseq + " ; assigning to bin 1\n");
			// Genes with no bin are scored on the bin 1 tree.
			refseqBin = 1;
		}

		//Hash containing species list plus bin of gene in line currently
		//being examined to their branch length in that tree:
		TreeMap<String, Double> speciesPlusBin2BL = new TreeMap<>();

		//Lookup keyed by the list of orgs and the bin number
		if (!(speciesPlusBin2BL.get(speciesList + ":" + refseqBin) == null))
			bl = speciesPlusBin2BL.get(speciesList + ":" + refseqBin);
		//Single species can't have a BL
		else if (speciesList.split(" ").length == 1) {
			// A single species spans no branches, so its branch length is 0.
			speciesPlusBin2BL.put(speciesList + ":" + refseqBin, 0.0);
			bl = 0;
		} else {
			//Gene must be found in a bin in order to know which tree to calculate
			//branch length from:
			if (refseqBin > -1 || refseqBin == 0) {
				//Add branch lengths along ancestral paths to the common ancestors
				bl = getBranchLength(refseqBin, speciesList);

				//Add to the lookup table:
				speciesPlusBin2BL.put(speciesList + ":" + refseqBin, bl);
			} else
				bl = NULL_VALUE;
		}
		return bl;
	}

	private String getGroupTypeAnotherWay(ArrayList<String> sitesTypesThisGroup) {

		// Sorts the caller's list in place and joins it with "+", e.g. [8mer-1a, 7mer-m8] gives
		// "7mer-m8+8mer-1a". The list must be non-empty, because get(0) throws on an empty list.
		Collections.sort(sitesTypesThisGroup);
		String groupType = sitesTypesThisGroup.get(0);
		for (int i = 1; i < sitesTypesThisGroup.size(); i++) {
			groupType = groupType + "+" + sitesTypesThisGroup.get(i);
		}
		return groupType;
	}

	private String selectGroupTypeBLforThisSite(String blAll) {
		String blSelected;
		String groupTypeForThisSite;

		String[] BLs = blAll.split(";");
		if (!Double.isNaN(Double.parseDouble(BLs[0])) && Double.parseDouble(BLs[0]) >= siteTypeToConsThreshold.get(siteType3name)) {
			blSelected = Double.toString(Double.parseDouble(BLs[0]));
			groupTypeForThisSite = siteType3name;
		} else if (!Double.isNaN(Double.parseDouble(BLs[1])) && Double.parseDouble(BLs[1]) >= siteTypeToConsThreshold.get(siteType2name)) {
			blSelected = Double.toString(Double.parseDouble(BLs[1]));
			groupTypeForThisSite = siteType2name;
		} else if (!Double.isNaN(Double.parseDouble(BLs[2])) && Double.parseDouble(BLs[2]) >= siteTypeToConsThreshold.get(siteType1name)) {
			blSelected = Double.toString(Double.parseDouble(BLs[2]));
			groupTypeForThisSite = siteType1name;
		} else {
			blSelected = BLs[0];
			groupTypeForThisSite = siteType3name;
		}
		return groupTypeForThisSite + " " + blSelected;
	}

	private String selectConservationForThisSite(double bl, String siteType) {
		String cons = "";

		if (siteTypeToConsThreshold.get(siteType) == null) {
			System.err.print("No thresholds for siteType *" + siteType + "*\n");
		}
		// A NaN branch length fails both comparisons and yields an empty flag. A site type without
		// a threshold makes the unboxing below throw.
		if ((bl < 0) || siteType.isEmpty()) {
			System.err.print("bl = " + bl + " // siteType = " + siteType + "\n");
		} else if (bl >= siteTypeToConsThreshold.get(siteType)) {
			cons = "x";
		} else {
			cons = "";
		}

		return cons;
	}

	private double getPCT(String siteType, String MiRNA_ID, double branchLength) {
		double pct;

		// The miRNA must be in thisMiRNAhasPCT, or unboxing null throws. Callers check this first.
		// A branch length of 0 gives Pct 0, and a negative or NaN length gives NaN.
		if (thisMiRNAhasPCT.get(MiRNA_ID) > 0 && branchLength > 0) {
			pct = Double.parseDouble(calculatePCTthisBL(MiRNA_ID, siteType, branchLength));

		} else if (thisMiRNAhasPCT.get(MiRNA_ID) > 0 && branchLength == 0) {
			pct = (double) 0;
		} else {
			pct = NULL_VALUE;
		}

		return pct;
	}

	private String calculatePCTthisBL(String miRNAfamily, String siteType, double BL) {

		// x = BL
		// y = b0 + b1 / (1 + e^(-b2 * x + b3))
		double b0 = familyPlusType2coeff.get(new miRNAfamily_siteType_BL(miRNAfamily, siteType, 0));
		double b1 = familyPlusType2coeff.get(new miRNAfamily_siteType_BL(miRNAfamily, siteType, 1));
		double b2 = familyPlusType2coeff.get(new miRNAfamily_siteType_BL(miRNAfamily, siteType, 2));
		double b3 = familyPlusType2coeff.get(new miRNAfamily_siteType_BL(miRNAfamily, siteType, 3));
		// Logistic curve in branch length. With b0=0, b1=1, b2=1, b3=0 and BL=0 this gives 0 +
		// 1/(1+e^0) = 0.5, and it rises towards b0+b1 as BL grows. Negative results are clamped to
		// 0 and the value is returned with at most 4 decimals.
		double pct = b0 + b1 / (1 + Math.pow(Math.E, -b2 * BL + b3));

		if (pct < 0) {
			pct = 0;
		}
		return printf(4, pct);
	}

	private double getBranchLength(int bin, String speciesList) {

		String[] orgs = speciesList.split(" ");
		String treeFile = pathToTreesParams + "/tree_bin_" + bin + ".xml";
		int currentBin = -1;
		//Read the tree file for this bin
		if ((currentBin == -1) || bin != currentBin) {
			// Replaces trees. Only the first phylogeny in the file, trees[0], is used.
			READ_TREE(treeFile);
		}
		currentBin = bin;

		///calculate branch lengths


		TreeMap<Integer, ArrayList<Integer>> ref_ancestors = new TreeMap<>();
		TreeMap<Integer, Double> ref_cumul_dist = new TreeMap<Integer, Double>();
		// First pass walks from the reference genome's leaf up to the root. For every ancestor it
		// records the node ids on the path from the leaf and the branch length from the leaf,
		// counting only positive distances.
		PhylogenyNode place = trees[0].getNode(refGenome);
		double cumul_dist = 0;
		ArrayList<Integer> save = new ArrayList<>();
		while (place != null) {
			int id = (int) place.getId();
			save.add(id);
			//make a copy of save array and put it into ref_ancestors
			ArrayList<Integer> tmp = new ArrayList<>();
			tmp.addAll(save);
			ref_ancestors.put(id, tmp);
			ref_cumul_dist.put(id, cumul_dist);
			// Only positive distances to the parent are added on the reference path.
			if (place.getDistanceToParent() > 0) {
				cumul_dist += place.getDistanceToParent();
			}
			place = place.getParent();
		}

		TreeMap<Integer, Integer> included_nodes = new TreeMap<>();
		double total_dist = 0;
		// Each species climbs until it meets a node already counted or a reference ancestor.
		// total_dist therefore sums each branch of the tree spanning the reference and the listed
		// species once. Example: for reference R and species A meeting at X, it adds dist(R→X) +
		// dist(A→X).
		for (String org : orgs) {
			place = trees[0].getNode(org);
			cumul_dist = 0;
			save.clear();
			while (place != null) {
				int id = (int) place.getId();
				save.add(id);
				// Everything above an included node has already been added, so only this species'
				// own branches count.
				if (included_nodes.get(id) != null) { //if so then the common ancestor has already been found, break loop
					total_dist += cumul_dist;
					break;
				}
				if (ref_ancestors.get(id) != null) { //check to see if this is a common ancestor between new species and reference genome
					total_dist += ref_cumul_dist.get(id) + cumul_dist;
					// Walk the reference path from the meeting node down towards the leaf. If a
					// lower node is already included, the leaf-to-that-node stretch was counted
					// before, so its cumulative distance is subtracted.
					for (int i = ref_ancestors.get(id).size() - 1; i >= 0; i--) { //mark the reference path of this node as included
						int cur = ref_ancestors.get(id).get(i);
						if (included_nodes.get(cur) != null) { //this is a common ancestor
							total_dist -= ref_cumul_dist.get(cur);
							break;
						}
						included_nodes.put(ref_ancestors.get(id).get(i), 1);
					}
					included_nodes.put(id, 1);
					break;
				}
				included_nodes.put(id, 1);
				cumul_dist += place.getDistanceToParent();
				place = place.getParent();
			}
		}
		return total_dist;
	}

	private void READ_TREE(String treefilename) {
		File treefile = new File(treefilename);
		try {
			PhylogenyParser parser = ParserUtils.createParserDependingOnFileType(treefile, true);
			trees = PhylogenyMethods.readPhylogenies(parser, treefile);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}

	}

	private String printf(int digits_after_decimal, double d) {
		// Optional digits only, e.g. 4 gives "#.####", so 0.123456 prints as ".1235". Formatting
		// uses the default locale's symbols.
		String pattern = "#.";
		for (int i = 0; i < digits_after_decimal; i++) {
			pattern += "#";
		}
		DecimalFormat df = new DecimalFormat(pattern);
		return df.format(d);
	}
}
