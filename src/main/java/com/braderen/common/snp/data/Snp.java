package com.braderen.common.snp.data;

/**
 * The SNP a design works around: its 1-based position in the template and its mutant base.
 * Integer.MAX_VALUE marks "no SNP".
 */
public class Snp
{
    private int location = Integer.MAX_VALUE;
    private String base = "";

    public Snp()
    {
    }

    public Snp(int location, String base)
    {
        this.location = location;
        this.base = base;
    }

    public int getSNPLocation()
    {
        return location;
    }

    public String getBase()
    {
        return base;
    }
}
