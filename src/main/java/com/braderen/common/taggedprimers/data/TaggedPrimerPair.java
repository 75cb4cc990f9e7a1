/*
 * Holds a sense and antisense primer pair plus a type, a selected associated pair number and a
 * list of associated pair numbers stored as Integers. Numbers are added one at a time or the whole
 * list is replaced, and retainFirst trims it in place to the lowest values. Equality and the text
 * form both depend on the inherited pair number.
 */
package com.braderen.common.taggedprimers.data;

import com.braderen.common.primer.data.Primer;
import com.braderen.common.primer.data.PrimerPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaggedPrimerPair extends BasePrimerPair {
    // PrimerPair - A pair of sense primer and antisense primer for a segment
    private static int typeCounter = 0;
    /**
     * Static initializers run in source order, so TYPE_FIRST is 1 and TYPE_SECOND is 2; each new
     * pair starts as TYPE_FIRST.
     */
    public static final int TYPE_FIRST = ++typeCounter;
    public static final int TYPE_SECOND = ++typeCounter;

    private List associatedPairs = new ArrayList();

    private int type = TYPE_FIRST;

    private int selAssociatedPPNo = 0;

    public TaggedPrimerPair(PrimerPair pp)
    {
        super(pp);
    }

    public TaggedPrimerPair(TaggedPrimer senseP, TaggedPrimer antisenseP)
    {
        super(senseP, antisenseP);
    }

    public void addAssociatedPairNo(int no) {
        associatedPairs.add(new Integer(no));
    }

    public List getAssociatedPairs() {
        return associatedPairs;
    }

    public void setAssociatedPairs(List l) {
        // Stores the given list itself, not a copy, so a later retainFirst sorts and trims the
        // caller's list.
        associatedPairs = l;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setSelAssociatedPPNo(int selAssociatedPPNo) {
        this.selAssociatedPPNo = selAssociatedPPNo;
    }

    public int getSelAssociatedPPNo() {
        return selAssociatedPPNo;
    }

    /**
     * Returns the same value for every pair, which keeps it consistent with equals; hashed
     * collections then rely on equals to compare pair numbers.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * Compares pair numbers only, and the argument is cast unchecked, so an object of another type
     * throws ClassCastException.
     */
    @Override
    public boolean equals(Object o2) {
        TaggedPrimerPair tpp2 = (TaggedPrimerPair) o2;
        if (this.getPairNumber() == tpp2.getPairNumber()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sorts ascending, then keeps values that appear among the first num entries: [7, 3, 5] with
     * num 2 becomes [3, 5]. Because retainAll matches by value, every copy of a kept value
     * survives, and an empty list is left unchanged.
     */
    public void retainFirst(int num) {
        Collections.sort(associatedPairs);
        List oldList = new ArrayList();
        oldList.addAll(associatedPairs);

        int length = associatedPairs.size();
        if (length > 0) {
            associatedPairs.retainAll(oldList.subList(0, Math.min(num, length)));
        }
    }

    @Override
    public String toString() {
        Primer adPrimerStats = getSensePrimer();
        Primer adPrimerStats2 = getAntisensePrimer();

        String s = "PrimerPairNo " + getPairNumber()
                + " SensPos " + adPrimerStats.getPosition()
                + " AntiSPos " + adPrimerStats2.getPosition()
                + " itsType " + type
                + " itsSelAssociatedPPNo " + selAssociatedPPNo
                + " itsAssociatedPrimerPairsList " + associatedPairs;
        return s;
    }
}
