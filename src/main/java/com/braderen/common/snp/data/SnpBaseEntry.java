/*
 * Mutable holder for a base string, one chosen base character and that base's position, with a
 * bracketed toString for display.
 */
package com.braderen.common.snp.data;

public class SnpBaseEntry
{
	private String bases;
	private char snpBase;
	private int snpBasePosition;
	
	/** The bases */
	public void setBases(String bases)
	{
		this.bases = bases;
	}

	public String getBases()
	{
		// Calls toString on bases, so this throws NullPointerException if bases was never set or
		// was set to null, whereas toString appends "null" for it.
		return bases.toString();
	}
	 
	/** The snp */
	public void setSnpBase(char snp)
	{
		this.snpBase = snp;
	}

	public char getSnpBase()
	{
		return snpBase;
	}
	/** The snpBasePosition */	 
	public void setSnpBasePosition(int snpBasePosition)
	{
		this.snpBasePosition = snpBasePosition;
	}
	     
	public int getSnpBasePosition()
	{
		return snpBasePosition;
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
	
		buffer.append( "[ Bases : " ) ;
		buffer.append( bases ) ;
		buffer.append( "  SnpBase : " ) ;
		buffer.append( snpBase ) ;
		buffer.append( "  SnpBasePosition : " ) ;
		buffer.append( snpBasePosition ) ;
		buffer.append( "]" ) ;
		
		return buffer.toString() ;
	}
	
}
