/*
 * Holds one miRNA's family ID, species ID, mature name and mature sequence, given field by field
 * or parsed from one text line.
 */
package talnoRia;

public class miRNA_info {
    String miRNA_familyID;
    String speciesID;
    String matureMiRNAname;
    String matureMiRNAseq;
    
    public miRNA_info(String _miRNA_familyID,String _speciesID,String _matureMiRNAname,String _matureMiRNAseq){
        miRNA_familyID=_miRNA_familyID;
        speciesID=_speciesID;
        matureMiRNAname=_matureMiRNAname;
        matureMiRNAseq=_matureMiRNAseq;
    }
    /**
     * Splits on runs of whitespace and takes the first four fields in order. Extra fields are
     * ignored, and fewer than four throw ArrayIndexOutOfBoundsException.
     */
    public miRNA_info(String info){
        String []fields=info.split("\\s+");
        miRNA_familyID=fields[0];
        speciesID=fields[1];
        matureMiRNAname=fields[2];
        matureMiRNAseq=fields[3];
    }
}
