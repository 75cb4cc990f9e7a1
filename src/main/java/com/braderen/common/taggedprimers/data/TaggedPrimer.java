/*
 * Extends Primer with three mutable fields, tm2, seq and name, each with its own setter and
 * getter, and adds them to the parent's text form.
 */
package com.braderen.common.taggedprimers.data;

import com.braderen.common.primer.data.Primer;

public class TaggedPrimer extends Primer {
    private float tm2;
    private String seq;
    private String name;

    public void setTm2(float tm2) {
        this.tm2 = tm2;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getTm2() {
        return tm2;
    }

    public String getSeq() {
        return seq;
    }

    public String getName() {
        return name;
    }

    /**
     * Puts "Super" before the parent's text and writes each field's label directly before its
     * value, so a tm2 of 60.5 prints as TaggedTm60.5.
     */
    @Override
    public String toString() {
        return "Super" + super.toString() + " " + "TaggedTm" + tm2 + " " + "TaggedSeq" + seq + " " + "TaggedName" + name;
    }
}
