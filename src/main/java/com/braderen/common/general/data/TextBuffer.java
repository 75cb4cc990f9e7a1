/*
 * Collects text and raw bytes in a growing in-memory byte stream with soft size caps, and reads
 * the content back as US-ASCII text. The append methods write whole inputs only while the stream
 * is within their cap. Past the cap they write one notice and drop later input. The warned flag is
 * shared, so whichever cap is passed first writes the only notice.
 */
package com.braderen.common.general.data;

import com.braderen.common.general.GeneralBundle;
import com.braderen.common.general.utility.GeneralUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class TextBuffer
{
	private ByteArrayOutputStream stream = null;
	// true until the size-limit notice has been written once
	private boolean warned = true;
	
	public TextBuffer()
	{
		stream = new ByteArrayOutputStream();
	}
	
	public ByteArrayOutputStream getStream(){
		return stream;
	}

	/**
	 * Shares the other buffer's stream object, so writes through either buffer appear in both; the
	 * warned flag is not shared.
	 */
	public TextBuffer(TextBuffer text)
	{
		stream = text.getStream();		
	}
	
	public TextBuffer(String text)
	{
		stream = new ByteArrayOutputStream();
		try
		{
			stream.write(text.getBytes());
		}
		catch(IOException e){e.toString();}
	}
	
	public void append(String text)
	{
		try
		{
			// The check runs before the write, so one append can push the size past 30,000,000
			// bytes, and every later append is then dropped.
			if(stream.size() <= 30000000){
				stream.write(text.getBytes());
			}else{
				if(warned){
					stream.write(new String(GeneralBundle.getValue("TOO_MANY_DATA_HINT")).getBytes());
				}
				warned = false;				
			}
		}
		catch(IOException e){e.toString();}
	}
	
	/**
	 * Turns iframe tags into HTML comment markers through GeneralUtility.replaceAllOccurrences
	 * before appending.
	 */
	public void appendFiltered(String text)
	{
		if(text.indexOf("<iframe") != -1){
			text = GeneralUtility.replaceAllOccurrences(text,"<iframe ","<!--");			
		}
		if(text.indexOf("</iframe>") != -1){
			text = GeneralUtility.replaceAllOccurrences(text,"</iframe>","-->");
		}
		append(text);
	}
	
	public void appendBytes(byte[] inBytes){
		try
		{
			if(stream.size() <= 34000000){
				stream.write(inBytes);
			}else{
				if(warned){
					stream.write(new String("<br><b>Tooo many data can't store</body></html>").getBytes());
				}
				warned = false;				
			}
		}
		catch(IOException e){e.toString();}
	}
	
	/**
	 * begin and end are byte offsets, with end exclusive. The whole buffer is copied first, and
	 * offsets outside it throw IndexOutOfBoundsException.
	 */
	public String substring(int begin, int end)
	{
		String str = "";
		try
		{
			byte[] byteArray = stream.toByteArray();
			str = new String(byteArray, begin, end - begin, "US-ASCII");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return str;
	}
	
	public int getSize()
	{
		return stream.size();
	}
	
	public void clear()
	{
		stream.reset();
	}
	
	/**
	 * Decodes the whole buffer on each call, so the cost grows with its size; returns -1 when the
	 * text is absent.
	 */
	public int indexOf2(String searchStr)
	{
		TextBuffer buff = new TextBuffer(searchStr);
		return toString().indexOf(buff.toString());
	}

	/**
	 * searchStr is the character index to start from, as in String.indexOf.
	 */
	public int indexOf3(String str,int searchStr)
	{
		TextBuffer buff = new TextBuffer(str);
		return toString().indexOf(buff.toString(),searchStr);
	}
	
	public byte[] toBytes(){
		return stream.toByteArray();
	}
	
	@Override
	public String toString(){
		String str = "";
		try{
			str = new String(stream.toByteArray(),"US-ASCII");
		}catch(UnsupportedEncodingException e){e.printStackTrace();}
		return str;
	}
	
	public static void main(String[] args){
		TextBuffer buff = new TextBuffer();
	}
}
