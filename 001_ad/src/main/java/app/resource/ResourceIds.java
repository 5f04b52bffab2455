/*
 * Groups integer resource ids into three constant holders: attribute ids, view ids, and styleable
 * arrays with the index constants that address them. Each styleable array repeats values from
 * Attr, and its matching index constants name positions in it, so reading an array at one of its
 * indices yields an attribute id. Every nested holder has a private constructor and holds only
 * static constants.
 */
package app.resource;

/** Resource ids of this package. */
public final class ResourceIds {
  private ResourceIds() {}

  /** Attribute resource ids. */
  public static final class Attr {
    /**
     * Each attribute value here reappears in one or more Styleable arrays, so changing it alone
     * leaves the arrays out of step.
     */
    public static final int attrAlpha = 2130968612;

    public static final int attrBeta = 2130968614;

    public static final int attrGamma = 2130968632;

    public static final int attrDelta = 2130968772;

    public static final int attrEpsilon = 2130969011;

    public static final int attrZeta = 2130969012;

    public static final int attrEta = 2130969413;

    public static final int attrTheta = 2130969443;

    public static final int attrIota = 2130969483;

    public static final int attrKappa = 2130969484;

    public static final int attrLambda = 2130969545;

    public static final int attrMu = 2130969546;

    public static final int attrNu = 2130969547;

    public static final int attrXi = 2130969548;

    private Attr() {}
  }

  /** View id resources. */
  public static final class Id {
    public static final int idAlpha = 2131361873;

    public static final int idBeta = 2131362113;

    public static final int idGamma = 2131362114;

    public static final int idDelta = 2131362291;

    private Id() {}
  }

  /** Styleable attribute arrays and the indices into them. */
  public static final class Styleable {
    /**
     * These two indices address firstAttrIds; for example, index 1 yields 2130968614, the same
     * value as Attr.attrBeta.
     */
    public static final int firstAttrIndex = 0;

    public static final int secondAttrIndex = 1;

    /**
     * Addresses the single entry of singleAttrIds, which equals Attr.attrGamma.
     */
    public static final int singleAttrIndex = 0;

    /**
     * The tri indices address triAttrIds; triThirdIndex 2 yields the value of Attr.attrKappa.
     */
    public static final int triFirstIndex = 0;

    public static final int triSecondIndex = 1;

    public static final int triThirdIndex = 2;

    /**
     * The seven indices address sevenAttrIds; sevenFourthIndex 3 yields 2130969545, equal to
     * Attr.attrLambda.
     */
    public static final int sevenFirstIndex = 0;

    public static final int sevenSecondIndex = 1;

    public static final int sevenThirdIndex = 2;

    public static final int sevenFourthIndex = 3;

    public static final int sevenFifthIndex = 4;

    public static final int sevenSixthIndex = 5;

    public static final int sevenSeventhIndex = 6;

    /**
     * The five indices address fiveAttrIds; fiveSecondIndex 1 also yields Attr.attrLambda's value,
     * at a different position than in sevenAttrIds.
     */
    public static final int fiveFirstIndex = 0;

    public static final int fiveSecondIndex = 1;

    public static final int fiveThirdIndex = 2;

    public static final int fiveFourthIndex = 3;

    public static final int fiveFifthIndex = 4;

    /**
     * Holds attrAlpha then attrBeta; entries in every array here are in ascending order, and
     * positions must stay matched to their index constants.
     */
    public static final int[] firstAttrIds = new int[] {
      2130968612,
      2130968614,
    };

    public static final int[] singleAttrIds = new int[] {
      2130968632,
    };

    public static final int[] triAttrIds = new int[] {
      2130969443,
      2130969483,
      2130969484,
    };

    /**
     * Its last four entries equal the last four of fiveAttrIds, so the same attribute sits at
     * position 3 here but 1 there.
     */
    public static final int[] sevenAttrIds = new int[] {
      2130968772,
      2130969011,
      2130969012,
      2130969545,
      2130969546,
      2130969547,
      2130969548,
    };

    public static final int[] fiveAttrIds = new int[] {
      2130969413,
      2130969545,
      2130969546,
      2130969547,
      2130969548,
    };

    private Styleable() {}
  }
}
